// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

import javax.xml.namespace.QName;

/**
 * The built-in XML Schema types, with their derivation.
 */
public enum NativeType {
    ANY_SIMPLE_TYPE("anySimpleType", null),
    ANY_ATOMIC_TYPE("anyAtomicType", ANY_SIMPLE_TYPE),
    UNTYPED_ATOMIC("untypedAtomic", ANY_ATOMIC_TYPE),
    STRING("string", ANY_ATOMIC_TYPE),
    BOOLEAN("boolean", ANY_ATOMIC_TYPE),
    DECIMAL("decimal", ANY_ATOMIC_TYPE),
    INTEGER("integer", DECIMAL),
    LONG("long", INTEGER),
    INT("int", LONG),
    SHORT("short", INT),
    BYTE("byte", SHORT),
    UNSIGNED_INT("unsignedInt", LONG),
    UNSIGNED_SHORT("unsignedShort", UNSIGNED_INT),
    UNSIGNED_BYTE("unsignedByte", UNSIGNED_SHORT),
    FLOAT("float", ANY_ATOMIC_TYPE),
    DOUBLE("double", ANY_ATOMIC_TYPE),
    DATE("date", ANY_ATOMIC_TYPE),
    DATETIME("dateTime", ANY_ATOMIC_TYPE),
    TIME("time", ANY_ATOMIC_TYPE),
    GYEARMONTH("gYearMonth", ANY_ATOMIC_TYPE),
    GYEAR("gYear", ANY_ATOMIC_TYPE),
    GMONTHDAY("gMonthDay", ANY_ATOMIC_TYPE),
    GDAY("gDay", ANY_ATOMIC_TYPE),
    GMONTH("gMonth", ANY_ATOMIC_TYPE),
    DURATION("duration", ANY_ATOMIC_TYPE),
    BASE64_BINARY("base64Binary", ANY_ATOMIC_TYPE),
    HEX_BINARY("hexBinary", ANY_ATOMIC_TYPE),
    QNAME("QName", ANY_ATOMIC_TYPE),
    NOTATION("NOTATION", ANY_ATOMIC_TYPE);

    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private final String localName;
    private final NativeType base;

    NativeType(String localName, NativeType base) { this.localName = localName; this.base = base; }

    /** True when this type is other or derives from it. */
    public boolean isA(NativeType other) {
        for (NativeType t = this; t != null; t = t.base) if (t == other) return true;
        return false;
    }
    public boolean isGregorian() {
        switch (this) { case DATE: case DATETIME: case TIME: case GYEARMONTH: case GYEAR: case GMONTHDAY: case GDAY: case GMONTH: return true; default: return false; }
    }
    public boolean isNumeric() { return isA(DECIMAL) || this == FLOAT || this == DOUBLE; }
    public boolean isInteger() { return isA(INTEGER); }
    public boolean isInt() { return isA(INT); }
    public QName toQName() {
        // xs:untypedAtomic and xs:anyAtomicType live in the XML Schema namespace in XPath 2.0.
        return new QName(XS, localName, "xs");
    }
    public String getLocalName() { return localName; }
    /** The built-in type of this XML Schema local name, or null. */
    public static NativeType fromLocalName(String name) {
        for (NativeType t : values()) if (t.localName.equals(name)) return t;
        return null;
    }
}
