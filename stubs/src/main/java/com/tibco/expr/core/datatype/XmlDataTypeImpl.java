// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;

import javax.xml.namespace.QName;

/**
 * An XML data type made at run time; its type system is always "XML".
 */
public class XmlDataTypeImpl extends DataTypeImpl implements XmlDataType {

    private final boolean isElement;

    public XmlDataTypeImpl(int id, TypeName<String> typeName, boolean isCompound, boolean isElement) {
        super(id, XmlDataTypes.TYPE_SYSTEM_NAME, typeName, isCompound);
        this.isElement = isElement;
    }

    @Override
    public QName getName() {
        return new QName(getTypeName().getSpace(), getTypeName().getLocalName());
    }

    @Override
    public boolean isElement() {
        return isElement;
    }
}
