// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;

/**
 * A data type made at run time (registered or read back from the store). Ids are unique across
 * the data type registry, so any two data types with the same id are equal.
 */
public class DataTypeImpl implements DataType {

    private final int id;
    private final String typeSystemName;
    private final TypeName<String> typeName;
    private final boolean isCompound;

    public DataTypeImpl(int id, String typeSystemName, TypeName<String> typeName, boolean isCompound) {
        this.id = id;
        this.typeSystemName = typeSystemName;
        this.typeName = typeName;
        this.isCompound = isCompound;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTypeSystemName() {
        return typeSystemName;
    }

    @Override
    public TypeName<String> getTypeName() {
        return typeName;
    }

    @Override
    public boolean isCompound() {
        return isCompound;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DataType) && ((DataType) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("DataType[%s-%s:%s]", typeSystemName, typeName.getSpace(), typeName.getLocalName());
    }
}
