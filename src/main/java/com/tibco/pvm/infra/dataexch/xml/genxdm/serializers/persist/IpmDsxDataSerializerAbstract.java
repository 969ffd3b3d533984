package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.data.serializer.persist.PmDbQueryable;
import com.tibco.pvm.api.data.serializer.persist.PmDbSerializer;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;
import com.tibco.pvm.infra.dataexch.xml.serializers.persist.util.IpmxDateUtility;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.genxdm.xs.types.NativeType;

/**
 * Stores XML data values in database transfer columns and reads them back. serialize turns a value
 * into text with the data environment's serializer. When the configured query field is not STRING,
 * it also converts atomic values into a Double, Long or XMLGregorianCalendar. It then writes that
 * typed column plus the text and records a one-byte kind marker in the serialization details.
 * deserialize and getRawValue read that marker to decide where the text lives: the string column,
 * a blob, or nowhere for empty text. getDataEnv picks the data environment from the parent object,
 * and the in-memory serializers use it as well.
 */
public abstract class IpmDsxDataSerializerAbstract<N, A>
        implements
        PmDbQueryable,
        PmDbSerializer<PmDbTransfer> {

    /**
     * Booleans are stored in the long column as 1 for true and 0 for false.
     */
    private static final Long LONG_TRUE = Long.valueOf(1);
    private static final Long LONG_FALSE = Long.valueOf(0);

    /**
     * Strings longer than this many characters go to a blob instead of the string column; a string
     * of exactly 512 characters still fits inline.
     */
    private static final int INLINE_STRING_LIMIT = 512;

    /**
     * Decides whether atomic values get a typed column: STRING keeps every atomic value as text,
     * and any other value enables conversion in toDbValue.
     */
    private final DbField queryField;

    public DbField getQueryField() {
        return queryField;
    }

    /**
     * Kind markers written to the serialization details. deserialize and getRawValue switch on
     * them, so rows already stored depend on these byte values staying fixed.
     */
    private static final byte SERIAL_STRING = 0;
    private static final byte SERIAL_STRING_LOB = 1;
    private static final byte SERIAL_DOCUMENT = 2;
    private static final byte SERIAL_DOCUMENT_LOB = 3;
    private static final byte SERIAL_LONG = 4;
    private static final byte SERIAL_DOUBLE = 5;
    private static final byte SERIAL_DATE = 6;
    private static final byte SERIAL_GREGORIAN_ZONED = 7;
    private static final byte SERIAL_EMPTY = 8;

    public IpmDsxDataSerializerAbstract() {
        this.queryField = DbField.STRING;
    }

    public IpmDsxDataSerializerAbstract(DbField indexedValue) {
        this.queryField = indexedValue;
    }


    @Override
    public void serialize(PmContext context, PmObject parent, PmDbTransfer transfer, Object value) {
        // Null is recorded as a null transfer; deserialize and getRawValue check isValueNull first
        // and return null.
        if (value == null) {
            transfer.setValueNull();
        } else {
            PmxGenxDataEnv dataEnv = getDataEnv(context, parent);
            IpmxGenxSerializerImpl<N, A> ser = (IpmxGenxSerializerImpl<N, A>) dataEnv.getSerializer(value);
            if (ser == null) {
                ser = (IpmxGenxSerializerImpl<N, A>) dataEnv.getDefaultSerializer();
            }

            String serValue = ser.serialize((XmlDataType) transfer.getDataType(context), value);
            Object dbValue = null;

            // Only atomic types are converted; complex content such as documents always stays as
            // text.
            if (dataEnv.isAtomicType((XmlDataType) transfer.getDataType(context))) {
                dbValue = toDbValue(ser.getNativeType(((XmlDataType) transfer.getDataType(context)).getName()),
                        serValue);
            } else {
                dbValue = serValue;
            }

            // Numeric and date kinds store both the typed value, usable for queries, and the text,
            // which deserialize reads back to rebuild the exact value.
            if (dbValue instanceof Double) {
                transfer.setDoubleValue((Double) dbValue);
                transfer.setStringValue(serValue);
                transfer.setSerializationDetails(SERIAL_DOUBLE);
            } else if (dbValue instanceof Long) {
                transfer.setLongValue((Long) dbValue);
                transfer.setStringValue(serValue);
                transfer.setSerializationDetails(SERIAL_LONG);
            } else if (dbValue instanceof XMLGregorianCalendar) {
                transfer.setDateValue(toDate((XMLGregorianCalendar) dbValue));
                // The value is marked zoned only when the native type is gregorian and the parsed
                // value carries a timezone; otherwise it is marked as a plain date.
                if (ser.getNativeType(((XmlDataType) transfer.getDataType(context)).getName()).isGregorian()
                        && ((XMLGregorianCalendar) dbValue).getTimezone() != DatatypeConstants.FIELD_UNDEFINED) {
                    transfer.setSerializationDetails(SERIAL_GREGORIAN_ZONED);
                } else {
                    transfer.setSerializationDetails(SERIAL_DATE);
                }
                transfer.setStringValue(serValue);
            } else if (dbValue instanceof String) {
                String str = (String) dbValue;
                // Marker precedence: long text becomes STRING_LOB and empty text becomes EMPTY,
                // but a document node overrides both with DOCUMENT or DOCUMENT_LOB by length. For
                // example, a 600-character document node is stored as a blob marked DOCUMENT_LOB.
                byte serField = (str.length() > INLINE_STRING_LIMIT) ? SERIAL_STRING_LOB : SERIAL_STRING;
                if (str.isEmpty()) {
                    serField = SERIAL_EMPTY;
                }
                if (ser.isNode(value)) {
                    if (ser.isDocumentNode((N) value)) {
                        serField = (str.length() > INLINE_STRING_LIMIT) ? SERIAL_DOCUMENT_LOB : SERIAL_DOCUMENT;
                    }
                }

                // This uses the same 512 limit as the marker, so every LOB marker matches blob
                // storage and every other marker matches the string column.
                if (str.length() > INLINE_STRING_LIMIT) {
                    Blob blob = PmDbLobUtil.createBlob(context, str);
                    transfer.setBlobValue(blob);
                } else {
                    transfer.setStringValue(str);
                }
                transfer.setSerializationDetails(serField);
            } else {
                // Any other converted type is rejected with error 106012, naming the data type.
                throw new PmxException(106012, new Object[]{transfer.getDataType(context)}, null);
            }
        }
    }

    // Converts a serialized atomic value to the type stored in the indexed column
    private Object toDbValue(NativeType nativeType, String base64Value) {
        // With a STRING query field the text is returned unchanged whatever the native type, so
        // serialize always takes its String branch.
        if (queryField.equals(DbField.STRING)) {
            return base64Value;
        }
        // DECIMAL and INTEGER are tested before the general numeric branch, so they get bounded
        // conversion instead of a direct Long.valueOf, which throws on fractional or out-of-range
        // text.
        if (nativeType.equals(NativeType.DECIMAL)) {
            BigDecimal bd = new BigDecimal(base64Value);
            // Decimals become Double only strictly between -Double.MAX_VALUE and Double.MAX_VALUE;
            // larger magnitudes fail the bounds and stay strings.
            if (bd.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) < 0
                    && bd.compareTo(BigDecimal.valueOf(-Double.MAX_VALUE)) > 0) {
                return Double.valueOf(bd.doubleValue());
            } else {
                return base64Value;
            }

        } else if (nativeType.equals(NativeType.DOUBLE)
                || nativeType.equals(NativeType.FLOAT)) {

            // Text that Double.valueOf cannot parse throws NumberFormatException, which propagates
            // to the caller.
            return Double.valueOf(base64Value);

        } else if (nativeType.equals(NativeType.INTEGER)) {
            BigInteger bi = new BigInteger(base64Value);
            // The comparisons are strict: "42" becomes 42L, but text equal to Long.MAX_VALUE or
            // Long.MIN_VALUE, or beyond them, stays a string and is stored in the string column.
            if (bi.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0
                    && bi.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) > 0) {
                return Long.valueOf(bi.longValue());
            } else {
                return base64Value;
            }
        } else if (nativeType.isNumeric()) {
            // Remaining numeric native types are parsed directly as Long.
            return Long.valueOf(base64Value);

        } else if (nativeType.isA(NativeType.BOOLEAN)) {
            // Boolean.valueOf returns the shared TRUE instance only for "true" ignoring case, so
            // that text maps to 1 and any other text maps to 0.
            return Boolean.valueOf(base64Value) == Boolean.TRUE ? LONG_TRUE : LONG_FALSE;
        } else if (nativeType.isGregorian()) {
            try {
                // The text is parsed in its lexical form. Malformed text makes
                // newXMLGregorianCalendar throw IllegalArgumentException, which is not caught
                // here, while a factory setup failure becomes error 106003.
                DatatypeFactory dtFactory = DatatypeFactory.newInstance();
                return dtFactory.newXMLGregorianCalendar(base64Value);
            } catch (DatatypeConfigurationException ex) {
                throw new PmxException(106003, new Object[]{base64Value}, ex);
            }

        } else {
            return base64Value;
        }
    }

    @Override
    public Object deserialize(PmContext context, PmObject parent, PmDbTransfer transfer) {
        // Get the data from the transfer
        Object ret = null;
        // The text is taken from the blob for LOB markers and is empty for EMPTY. Otherwise it
        // comes from the string column, which numeric and date kinds also filled during serialize.
        if (!transfer.isValueNull()) {
            byte serField = transfer.getSerializationDetails();
            String base64Value = null;
            switch (serField) {
                case (SERIAL_STRING_LOB):
                case (SERIAL_DOCUMENT_LOB):
                    Blob blob = transfer.getBlobValue();
                    base64Value = (String) PmDbLobUtil.getBlobAsObject(context, blob);
                    break;
                case (SERIAL_EMPTY):
                    base64Value = "";
                    break;
                default:
                    base64Value = transfer.getStringValue();
            }

            PmxGenxDataEnv dataEnv = getDataEnv(context, parent);
            // The default serializer is always used, since the stored row does not record which
            // serializer wrote it.
            PmxSerializer<N> ser = dataEnv.getDefaultSerializer();

            XmlDataType dataType = (XmlDataType) transfer.getDataType(context);
            ret = ser.deserialize(dataType, base64Value);

            // Only values stored with a STRING or STRING_LOB marker are unwrapped to their
            // document element; DOCUMENT markers return the parsed node as is, matching what was
            // stored.
            if ((dataEnv.isNode(ret) != null) && ((serField == SERIAL_STRING) || (serField == SERIAL_STRING_LOB))) {
                ret = ser.getDocumentElement((N) ret);
            }
        }
        return ret;
    }

    private final Date toDate(XMLGregorianCalendar gCal) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Fields a partial value leaves undefined keep the cleared 1970-01-01T00:00:00.000.
        int year = fieldOr(gCal.getYear(), 1970);
        // Calendar months are zero-based while XML months start at 1, so, for example, month 3
        // becomes 2.
        int month = fieldOr(gCal.getMonth(), 1) - 1;
        int day = fieldOr(gCal.getDay(), 1);
        int hour = fieldOr(gCal.getHour(), 0);
        int minute = fieldOr(gCal.getMinute(), 0);
        int second = fieldOr(gCal.getSecond(), 0);
        int millis = fieldOr(gCal.getMillisecond(), 0);
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        if (gCal.getTimezone() != DatatypeConstants.FIELD_UNDEFINED) {
            // The XML timezone is given in minutes; for example, +330 becomes 19,800,000 ms, used
            // as the raw offset of a fixed zone with no daylight rules. Without a timezone, the
            // calendar keeps the default zone from getInstance.
            int tzOffset = gCal.getTimezone() * 60 * 1000;
            String id = IpmxDateUtility.getTimeZoneString(tzOffset, true);
            TimeZone tz = new SimpleTimeZone(tzOffset, id);
            cal.setTimeZone(tz);
        }

        return cal.getTime();
    }

    private static int fieldOr(int value, int undefinedValue) {
        return value == DatatypeConstants.FIELD_UNDEFINED ? undefinedValue : value;
    }

    /**
     * Query values are stored unencoded, so the encode and decode methods below pass values
     * through unchanged.
     */
    public boolean isQueryFieldEncoded() {
        return false;
    }

    public Object encodeQueryFieldValue(Object queryValue) {
        return queryValue;
    }

    public Object decodeQueryFieldValue(Object encodedQueryValue) {
        return encodedQueryValue;
    }

    /**
     * Returns the stored column value rather than a parsed XML value: the long or double for
     * numeric kinds, the blob content for LOB kinds, and the string column otherwise. Date kinds
     * are the exception and go through deserialize, giving the parsed XML value rather than the
     * Date column.
     */
    public Object getRawValue(PmContext context, PmObject parent, PmDbTransfer transfer) {
        if (!transfer.isValueNull()) {
            byte serField = transfer.getSerializationDetails();
            Object ret = null;
            switch (serField) {
                case (SERIAL_STRING_LOB):
                case (SERIAL_DOCUMENT_LOB):
                    Blob blob = transfer.getBlobValue();
                    ret = PmDbLobUtil.getBlobAsObject(context, blob);
                    break;
                case (SERIAL_LONG):
                    ret = transfer.getLongValue();
                    break;
                case (SERIAL_DOUBLE):
                    ret = transfer.getDoubleValue();
                    break;
                case (SERIAL_GREGORIAN_ZONED):
                case (SERIAL_DATE):
                    ret = deserialize(context, parent, transfer);
                    break;
                default:
                    ret = transfer.getStringValue();
            }
            return ret;
        }
        return null;
    }

    //
    //	Data environment access
    //

    /**
     * Return the data environment associated with a parent object
     */
    public static PmxGenxDataEnv getDataEnv(PmContext context, PmObject parent) {
        PmxDataEnv dataEnv = null;
        // A null parent uses the system environment. Otherwise work unit, module and application
        // are tested in that order, so an object of several of these types gets the first match.
        // Any other parent fails with error 106010, carrying its URI.
        if (parent == null) {
            dataEnv = PmxDataEnvManager.getSystemDataEnv(context);
        } else if (parent instanceof PmWorkUnit) {
            dataEnv = PmxDataEnvManager.getDataEnv(context, (PmWorkUnit) parent);
        } else if (parent instanceof PmModule) {
            dataEnv = PmxDataEnvManager.getModuleDataEnv(context, (PmModule) parent);
        } else if (parent instanceof PmApplication) {
            dataEnv = PmxDataEnvManager.getApplicationDataEnv(context, (PmApplication) parent);
        } else {
            throw new PmxException(106010, new Object[]{parent.getId().getURI()}, null);
        }
        // Callers rely on the genxdm environment type; the cast fails with ClassCastException for
        // any other implementation.
        return (PmxGenxDataEnv) dataEnv;
    }
}
