// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.atoms;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.type.SchemaType;
import org.genxdm.exceptions.AtomCastException;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.types.NativeType;

/**
 * Atoms as Saxon XdmAtomicValue: made from lexical forms by Saxon, read through javax.xml.datatype.
 */
public final class SaxonAtomBridge implements AtomBridge<XdmAtomicValue> {
    public static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final Processor PROCESSOR = new Processor(false);
    private static final ItemTypeFactory TYPES = new ItemTypeFactory(PROCESSOR);
    private static final DatatypeFactory DTF;
    static {
        try { DTF = DatatypeFactory.newInstance(); } catch (DatatypeConfigurationException e) { throw new ExceptionInInitializerError(e); }
    }
    public static final SaxonAtomBridge INSTANCE = new SaxonAtomBridge();

    private static ItemType itemType(String xsLocalName) throws AtomCastException {
        if ("anyAtomicType".equals(xsLocalName) || "anySimpleType".equals(xsLocalName)) xsLocalName = "untypedAtomic";
        try {
            return TYPES.getAtomicType(new net.sf.saxon.s9api.QName(XS, xsLocalName));
        } catch (SaxonApiException e) {
            throw new AtomCastException("unknown atomic type xs:" + xsLocalName, e);
        }
    }

    /** Makes an atom of the built-in type xs:localName from a lexical form. */
    public XdmAtomicValue compile(String lexical, String xsLocalName) throws AtomCastException {
        try {
            return new XdmAtomicValue(lexical, itemType(xsLocalName));
        } catch (SaxonApiException e) {
            throw new AtomCastException("'" + lexical + "' is not a valid xs:" + xsLocalName + ": " + e.getMessage(), e);
        }
    }

    @Override public XdmAtomicValue compile(String lexical, NativeType type) throws AtomCastException {
        return compile(lexical, type == null ? "untypedAtomic" : type.getLocalName());
    }

    private static String lex(XdmAtomicValue a) { return a.getStringValue(); }
    private static XMLGregorianCalendar cal(XdmAtomicValue a) { return DTF.newXMLGregorianCalendar(lex(a).trim()); }
    private static int undefinedToZero(int v) { return v == DatatypeConstants.FIELD_UNDEFINED ? 0 : v; }

    @Override public byte[] getBase64Binary(XdmAtomicValue a) { return Base64.getMimeDecoder().decode(lex(a).trim()); }
    @Override public byte getByte(XdmAtomicValue a) { return Byte.parseByte(lex(a).trim()); }
    @Override public int getDayOfMonth(XdmAtomicValue a) { return undefinedToZero(cal(a).getDay()); }
    @Override public BigDecimal getDecimal(XdmAtomicValue a) { return new BigDecimal(lex(a).trim()); }
    @Override public double getDouble(XdmAtomicValue a) {
        String s = lex(a).trim();
        if ("INF".equals(s)) return Double.POSITIVE_INFINITY;
        if ("-INF".equals(s)) return Double.NEGATIVE_INFINITY;
        return Double.parseDouble(s);
    }
    @Override public BigDecimal getDurationTotalSeconds(XdmAtomicValue a) {
        Duration d = DTF.newDuration(lex(a).trim());
        BigDecimal months = BigDecimal.valueOf((long) d.getYears() * 12 + d.getMonths());
        BigDecimal secs = BigDecimal.valueOf(((long) d.getDays() * 24 + d.getHours()) * 3600L + d.getMinutes() * 60L);
        Number s = d.getField(DatatypeConstants.SECONDS);
        if (s != null) secs = secs.add(new BigDecimal(s.toString()));
        // months have no fixed length in seconds; a month counts as 30 days here
        secs = secs.add(months.multiply(BigDecimal.valueOf(30L * 24 * 3600)));
        return d.getSign() < 0 ? secs.negate() : secs;
    }
    @Override public float getFloat(XdmAtomicValue a) { return (float) getDouble(a); }
    @Override public BigDecimal getFractionalSecondPart(XdmAtomicValue a) { return cal(a).getFractionalSecond(); }
    @Override public int getGmtOffset(XdmAtomicValue a) { return cal(a).getTimezone(); }
    @Override public byte[] getHexBinary(XdmAtomicValue a) {
        String s = lex(a).trim();
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
    @Override public int getHourOfDay(XdmAtomicValue a) { return undefinedToZero(cal(a).getHour()); }
    @Override public int getInt(XdmAtomicValue a) { return Integer.parseInt(lex(a).trim()); }
    @Override public BigInteger getInteger(XdmAtomicValue a) { return new BigInteger(lex(a).trim()); }
    @Override public long getLong(XdmAtomicValue a) { return Long.parseLong(lex(a).trim()); }
    @Override public int getMinute(XdmAtomicValue a) { return undefinedToZero(cal(a).getMinute()); }
    @Override public int getMonth(XdmAtomicValue a) { return undefinedToZero(cal(a).getMonth()); }
    @Override public QName getNotation(XdmAtomicValue a) { return getQName(a); }
    @Override public QName getQName(XdmAtomicValue a) {
        net.sf.saxon.s9api.QName q = a.getQNameValue();
        if (q == null) return null;
        StructuredQName s = q.getStructuredQName();
        return new QName(s.getURI(), s.getLocalPart(), s.getPrefix());
    }
    @Override public short getShort(XdmAtomicValue a) { return Short.parseShort(lex(a).trim()); }
    @Override public short getUnsignedByte(XdmAtomicValue a) { return Short.parseShort(lex(a).trim()); }
    @Override public long getUnsignedInt(XdmAtomicValue a) { return Long.parseLong(lex(a).trim()); }
    @Override public int getUnsignedShort(XdmAtomicValue a) { return Integer.parseInt(lex(a).trim()); }
    @Override public int getYear(XdmAtomicValue a) { return undefinedToZero(cal(a).getYear()); }
    @Override public int getIntegralSecondPart(XdmAtomicValue a) { return undefinedToZero(cal(a).getSecond()); }

    @Override public XdmAtomicValue unwrapAtom(Iterable<? extends XdmAtomicValue> atoms) throws AtomCastException {
        if (atoms == null) return null;
        Iterator<? extends XdmAtomicValue> it = atoms.iterator();
        if (!it.hasNext()) return null;
        XdmAtomicValue first = it.next();
        if (it.hasNext()) throw new AtomCastException("a sequence of more than one atom is not a single atom");
        return first;
    }

    @Override public XdmAtomicValue atom(Object v) {
        if (v == null) return null;
        if (v instanceof XdmAtomicValue) return (XdmAtomicValue) v;
        try {
            if (v instanceof String) return new XdmAtomicValue((String) v);
            if (v instanceof Boolean) return new XdmAtomicValue((Boolean) v);
            if (v instanceof Integer) return compile(v.toString(), NativeType.INT);
            if (v instanceof Long) return compile(v.toString(), NativeType.LONG);
            if (v instanceof Short) return compile(v.toString(), NativeType.SHORT);
            if (v instanceof Byte) return compile(v.toString(), NativeType.BYTE);
            if (v instanceof BigInteger) return compile(v.toString(), NativeType.INTEGER);
            if (v instanceof BigDecimal) return new XdmAtomicValue((BigDecimal) v);
            if (v instanceof Double) return new XdmAtomicValue((Double) v);
            if (v instanceof Float) return new XdmAtomicValue((Float) v);
            if (v instanceof XMLGregorianCalendar) {
                XMLGregorianCalendar c = (XMLGregorianCalendar) v;
                return compile(c.toXMLFormat(), c.getXMLSchemaType().getLocalPart());
            }
            if (v instanceof Duration) return compile(v.toString(), NativeType.DURATION);
            if (v instanceof byte[]) return compile(Base64.getEncoder().encodeToString((byte[]) v), NativeType.BASE64_BINARY);
            if (v instanceof QName) {
                QName q = (QName) v;
                return new XdmAtomicValue(new net.sf.saxon.s9api.QName(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()));
            }
            if (v instanceof java.net.URI) return new XdmAtomicValue((java.net.URI) v);
            if (v instanceof java.util.Date) {
                java.util.GregorianCalendar g = new java.util.GregorianCalendar();
                g.setTime((java.util.Date) v);
                return compile(DTF.newXMLGregorianCalendar(g).toXMLFormat(), NativeType.DATETIME);
            }
        } catch (AtomCastException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return new XdmAtomicValue(v.toString());
    }

    @Override public XdmAtomicValue createBoolean(boolean value) { return new XdmAtomicValue(value); }
    @Override public XdmAtomicValue createDateTime(int year, int month, int day, int hour, int minute, int second, int millis, BigDecimal fraction, int tz) {
        BigDecimal frac = BigDecimal.valueOf(millis, 3);
        if (fraction != null) frac = frac.add(fraction);
        XMLGregorianCalendar c = DTF.newXMLGregorianCalendar(BigInteger.valueOf(year), month, day, hour, minute, second,
                frac.signum() == 0 ? null : frac, tz);
        try {
            return compile(c.toXMLFormat(), NativeType.DATETIME);
        } catch (AtomCastException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    @Override public XdmAtomicValue createString(String value) { return new XdmAtomicValue(value == null ? "" : value); }
    @Override public boolean getBoolean(XdmAtomicValue a) {
        String s = lex(a).trim();
        return "true".equals(s) || "1".equals(s);
    }
    @Override public String getC14NForm(Object atom) {
        if (atom == null) return null;
        if (atom instanceof XdmAtomicValue) return ((XdmAtomicValue) atom).getStringValue();
        return atom(atom).getStringValue();
    }
    @Override public String getC14NString(List<? extends XdmAtomicValue> atoms) {
        StringBuilder sb = new StringBuilder();
        if (atoms != null) for (XdmAtomicValue a : atoms) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(getC14NForm(a));
        }
        return sb.toString();
    }
    @Override public QName getDataType(Object atom) {
        if (!(atom instanceof XdmAtomicValue)) return atom == null ? null : getDataType(atom(atom));
        StructuredQName n = ((XdmAtomicValue) atom).getUnderlyingValue().getItemType().getStructuredQName();
        return n == null ? NativeType.UNTYPED_ATOMIC.toQName() : new QName(n.getURI(), n.getLocalPart(), XS.equals(n.getURI()) ? "xs" : n.getPrefix());
    }
    @Override public NativeType getNativeType(XdmAtomicValue a) {
        if (a == null) return null;
        SchemaType t = a.getUnderlyingValue().getItemType();
        while (t != null) {
            StructuredQName n = t.getStructuredQName();
            if (n != null && XS.equals(n.getURI())) {
                NativeType nt = NativeType.fromLocalName(n.getLocalPart());
                if (nt != null) return nt;
                if ("anyURI".equals(n.getLocalPart())) return NativeType.STRING;
            }
            t = t.getBaseType();
        }
        return NativeType.UNTYPED_ATOMIC;
    }
    @Override public boolean isAtom(Object item) { return item instanceof XdmAtomicValue; }
    @Override public List<XdmAtomicValue> wrapAtom(Object atom) {
        if (atom == null) return Collections.emptyList();
        List<XdmAtomicValue> out = new ArrayList<>(1);
        out.add(atom(atom));
        return out;
    }
    @Override public XdmAtomicValue castAs(XdmAtomicValue atom, QName type, Object castingContext) {
        if (atom == null || type == null) return atom;
        String local = type.getLocalPart();
        if (!XS.equals(type.getNamespaceURI())) throw new IllegalArgumentException("cannot cast to non built-in type " + type);
        String lexical = atom.getStringValue();
        try {
            NativeType target = NativeType.fromLocalName(local);
            NativeType source = getNativeType(atom);
            if (target != null && target.isInteger() && source != null && source.isNumeric() && !source.isInteger())
                lexical = new BigDecimal(lexical.trim()).setScale(0, RoundingMode.DOWN).toBigInteger().toString();
            if (target == NativeType.BOOLEAN && source != null && source.isNumeric())
                lexical = getDouble(atom) != 0 && !Double.isNaN(getDouble(atom)) ? "true" : "false";
            return compile(lexical, local);
        } catch (AtomCastException | NumberFormatException e) {
            throw new IllegalArgumentException("cannot cast '" + lexical + "' to " + type + ": " + e.getMessage(), e);
        }
    }
}
