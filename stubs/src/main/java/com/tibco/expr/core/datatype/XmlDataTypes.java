// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;

import javax.xml.namespace.QName;

/**
 * The built-in data types of the "XML" type system: XML Schema simple types, plus LIST, the
 * generic list pseudo-type (compound). Ids 9101-9112 stay clear of the engine's own ids
 * (9500-9600, 9999), of the "JAVA" built-ins (9001-9012) and of generated ids (10000 up).
 */
public enum XmlDataTypes implements XmlDataType {
    BOOLEAN(9101, "boolean"),
    BYTE(9102, "byte"),
    SHORT(9103, "short"),
    INTEGER(9104, "integer"),
    LONG(9105, "long"),
    FLOAT(9106, "float"),
    DOUBLE(9107, "double"),
    DECIMAL(9108, "decimal"),
    STRING(9109, "string"),
    DATE_TIME(9110, "dateTime"),
    QNAME(9111, "QName"),
    LIST(9112, "list", true);

    static final String TYPE_SYSTEM_NAME = "XML";

    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    private final int id;
    private final TypeName<String> typeName;
    private final boolean isCompound;

    XmlDataTypes(int id, String localName) {
        this(id, localName, false);
    }

    XmlDataTypes(int id, String localName, boolean isCompound) {
        this.id = id;
        this.typeName = new TypeNameImpl<String>(XSD_NAMESPACE, localName);
        this.isCompound = isCompound;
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

    @Override
    public QName getName() {
        return new QName(XSD_NAMESPACE, typeName.getLocalName());
    }

    @Override
    public boolean isElement() {
        return false;
    }
}
