// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.Type;

/**
 * A data type, named by a namespace string. A compound type (a list) holds values of a subtype.
 */
public interface DataType extends Type<String> {

    boolean isCompound();
}
