// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.typed;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;

/**
 * A scope of typed values that also tells the declared data type of a variable.
 */
public interface TypedScope extends Scope<TypedValue> {

    DataType getDataType(String name);
}
