/*
 * Maps an expression-language DataType whose name lies in the java.lang or java.util namespace to
 * a built-in XML Schema data type, using only the local part of the type name; every other type,
 * and every unrecognised local name, falls back to STRING.
 */
package com.tibco.pvm.dataexch.xml.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.datatype.XmlDataTypes;

/**
 * The Java type to XML schema type mapping for the common types.
 */
public class PmxJavaXsdTypeMapper {

    /**
     * Compared case-insensitively with the type name's namespace, as is JAVA_UTIL_NAMESPACE; it is
     * a Java package name rather than a URI.
     */
    public static final String JAVA_NAME_SPACE = "java.lang";
    
    public static final String JAVA_UTIL_NAMESPACE = "java.util";

    public static final String XML_NAME_SPACE = "http://www.w3.org/2001/XMLSchema";

    private PmxJavaXsdTypeMapper() {
        // Not instantiable.
    }
    
    /**
     * Returns the XmlDataType corresponding to the DataType for common expr
     * built-in datatypes
     * 
     * @param type the Java data type
     * @return the matching XML data type, STRING if there is no specific match
     */
    public static XmlDataType getXmlDataType(DataType type) {
        XmlDataType xmlDataType = null;
        // The namespace must be a non-null String, because both the cast and the later
        // equalsIgnoreCase call rely on it.
        String nspace = (String) type.getTypeName().getSpace();
        String localName = type.getTypeName().getLocalName();
        // Both namespaces share one table, and names are matched ignoring case, so java.lang
        // "Long" gives LONG and java.util "Date" gives DATE_TIME, while java.lang "Character"
        // finds no entry and gives STRING.
        if (nspace.equalsIgnoreCase(JAVA_NAME_SPACE) || nspace.equalsIgnoreCase(JAVA_UTIL_NAMESPACE)) {
            if ("byte".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.BYTE;
            }
            else if ("short".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.SHORT;
            }
            else if ("integer".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.INTEGER;
            }
            else if ("long".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.LONG;
            }
            else if ("float".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.FLOAT;
            }
            else if ("double".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.DOUBLE;
            }
            else if ("boolean".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.BOOLEAN;
            }
            else if ("date".equalsIgnoreCase(localName) || "calendar".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.DATE_TIME;
            }
            else if ("biginteger".equalsIgnoreCase(localName)) {
                // BigInteger maps to the same XML type as Integer, while BigDecimal gets DECIMAL.
                xmlDataType = XmlDataTypes.INTEGER;
            }
            else if ("bigdecimal".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.DECIMAL;
            }
            else if ("qname".equalsIgnoreCase(localName)) {
                xmlDataType = XmlDataTypes.QNAME;
            }
            else {
                xmlDataType = XmlDataTypes.STRING;
            }
        }
        else {
            xmlDataType = XmlDataTypes.STRING;
        }
        return xmlDataType;
    }

}
