// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;

/**
 * The built-in data types of the "JAVA" type system, each named after the Java class of its
 * values. Ids 9001-9012 stay clear of the engine's own ids (9500-9600, 9999), of the "XML"
 * built-ins (9101-9112) and of generated ids (10000 up).
 */
public enum JavaDataTypes implements DataType {
    BOOLEAN(9001, "java.lang", "Boolean"),
    BYTE(9002, "java.lang", "Byte"),
    SHORT(9003, "java.lang", "Short"),
    INTEGER(9004, "java.lang", "Integer"),
    LONG(9005, "java.lang", "Long"),
    FLOAT(9006, "java.lang", "Float"),
    DOUBLE(9007, "java.lang", "Double"),
    STRING(9008, "java.lang", "String"),
    DATE(9009, "java.util", "Date"),
    BYTE_ARRAY(9010, "java.lang", "byte[]"),
    SERIALIZABLE(9011, "java.io", "Serializable"),
    LIST(9012, "java.util", "List", true);

    private static final String TYPE_SYSTEM_NAME = "JAVA";

    private final int id;
    private final TypeName<String> typeName;
    private final boolean isCompound;

    JavaDataTypes(int id, String space, String localName) {
        this(id, space, localName, false);
    }

    JavaDataTypes(int id, String space, String localName, boolean isCompound) {
        this.id = id;
        this.typeName = new TypeNameImpl<String>(space, localName);
        this.isCompound = isCompound;
    }

    /**
     * The constant with the same id as the given type (which may be a copy read back from the
     * store), or null if it is not a built-in Java type.
     */
    public static JavaDataTypes toTypeEnum(DataType t) {
        for (JavaDataTypes type : values()) {
            if (type.id == t.getId()) {
                return type;
            }
        }
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTypeSystemName() {
        return TYPE_SYSTEM_NAME;
    }

    @Override
    public TypeName<String> getTypeName() {
        return typeName;
    }

    @Override
    public boolean isCompound() {
        return isCompound;
    }
}
