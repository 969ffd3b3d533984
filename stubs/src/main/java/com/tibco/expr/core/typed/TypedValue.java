// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.typed;

import com.tibco.expr.core.datatype.DataType;

/**
 * A value together with its data type.
 */
public interface TypedValue {

    DataType getDataType();

    Object getValue();
}
