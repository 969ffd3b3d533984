// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import javax.xml.namespace.QName;
import org.genxdm.exceptions.AtomCastException;
import org.genxdm.xs.types.NativeType;

/**
 * Makes, reads and casts atomic values of type A.
 */
public interface AtomBridge<A> {
    A compile(String lexical, NativeType type) throws AtomCastException;
    byte[] getBase64Binary(A atom);
    byte getByte(A atom);
    int getDayOfMonth(A atom);
    BigDecimal getDecimal(A atom);
    double getDouble(A atom);
    BigDecimal getDurationTotalSeconds(A atom);
    float getFloat(A atom);
    BigDecimal getFractionalSecondPart(A atom);
    int getGmtOffset(A atom);
    byte[] getHexBinary(A atom);
    int getHourOfDay(A atom);
    int getInt(A atom);
    BigInteger getInteger(A atom);
    long getLong(A atom);
    int getMinute(A atom);
    int getMonth(A atom);
    QName getNotation(A atom);
    QName getQName(A atom);
    short getShort(A atom);
    short getUnsignedByte(A atom);
    long getUnsignedInt(A atom);
    int getUnsignedShort(A atom);
    int getYear(A atom);
    int getIntegralSecondPart(A atom);
    A unwrapAtom(Iterable<? extends A> atoms) throws AtomCastException;
    A atom(Object value);
    A createBoolean(boolean value);
    A createDateTime(int year, int month, int day, int hour, int minute, int second, int millis, BigDecimal fraction, int tz);
    A createString(String value);
    boolean getBoolean(A atom);
    String getC14NForm(Object atom);
    String getC14NString(List<? extends A> atoms);
    QName getDataType(Object atom);
    NativeType getNativeType(A atom);
    boolean isAtom(Object item);
    List<A> wrapAtom(Object atom);
    A castAs(A atom, QName type, Object castingContext);
}
