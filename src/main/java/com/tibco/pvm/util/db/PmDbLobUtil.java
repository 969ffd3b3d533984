package com.tibco.pvm.util.db;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * Static LOB helpers: objects travel in BLOBs as Java serialization (PmObjectOutputStream /
 * PmObjectInputStream), text in CLOBs. A SQL NULL LOB reads back as null.
 */
public class PmDbLobUtil {

    private PmDbLobUtil() {
        // no need to instantiate this utility class
    }

    public static Object getBlobAsObject(PmContext context, Blob blob) {
        return getBlobAsObject(context, null, blob);
    }

    /**
     * The owner is handed to the PmObjectInputStream, so objects read from the blob can reach it.
     * A failed deserialization, or a blob that cannot be read, throws PmSystemException 100351.
     */
    public static Object getBlobAsObject(PmContext context, PmObject owner, Blob blob) {
        if (blob == null)
            return null;
        try {
            return PmSerializationUtil.getObjectValue(context, owner, blob.getBinaryStream());
        } catch (SQLException ex) {
            throw new PmSystemException(100351, null, ex);
        }
    }

    public static byte[] getBlobAsBytes(Blob blob) throws SQLException {
        if (blob == null)
            return null;
        return blob.getBytes(1, (int) blob.length());
    }

    /**
     * A failed serialization, or a blob that cannot be made, throws PmSystemException 100350.
     */
    public static Blob createBlob(PmContext context, Object value) {
        try {
            return new SerialBlob(PmSerializationUtil.getBytesValue(context, value));
        } catch (SQLException ex) {
            throw new PmSystemException(100350, null, ex);
        }
    }

    /**
     * A null blob binds SQL NULL. Databases whose type has the DETAIL_STREAM_BLOB flag get a
     * stream; all others get the Blob itself, which the driver stores in the column's LOB type
     * (a large object on PostgreSQL).
     */
    public static void setBlob(PreparedStatement query, int index, Blob blob, PmDbType dbType) throws SQLException {
        if (blob == null)
            query.setNull(index, Types.BLOB);
        else if ((dbType.getDetails() & PmDbType.DETAIL_STREAM_BLOB) != 0)
            query.setBinaryStream(index, blob.getBinaryStream(), (int) blob.length());
        else
            query.setBlob(index, blob);
    }

    public static Clob createClob(String value) throws SQLException {
        return new SerialClob(value.toCharArray());
    }

    /**
     * A null clob binds SQL NULL. Databases whose type has the DETAIL_STREAM_CLOB flag get a
     * reader; all others get the Clob itself, which the driver stores in the column's LOB type.
     */
    public static void setClob(PreparedStatement query, int index, Clob clob, PmDbType dbType) throws SQLException {
        if (clob == null)
            query.setNull(index, Types.CLOB);
        else if ((dbType.getDetails() & PmDbType.DETAIL_STREAM_CLOB) != 0)
            query.setCharacterStream(index, clob.getCharacterStream(), (int) clob.length());
        else
            query.setClob(index, clob);
    }

    public static String getClobAsString(Clob clob) throws SQLException {
        if (clob == null)
            return null;
        return clob.getSubString(1, (int) clob.length());
    }
}
