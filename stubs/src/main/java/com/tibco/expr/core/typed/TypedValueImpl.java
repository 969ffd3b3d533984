// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.typed;

import com.tibco.expr.core.datatype.DataType;

/**
 * Immutable pair of a data type and a value.
 */
public class TypedValueImpl implements TypedValue {

    private final DataType type;
    private final Object value;

    public TypedValueImpl(DataType type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public DataType getDataType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
