package com.tibco.pvm.im.db.util;

import com.tibco.pvm.im.shared.util.map.ImMultiKeyMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ImDbStoreUtil is a collection of static utility methods to handle typical database operations
 */
public class ImDbStoreUtil {

    /**
     * Only static methods; not meant to be instantiated.
     */
    private ImDbStoreUtil(){}

    /**
     * Provides for database time using database query.
     * @param con                           a database connection
     * @param timestampQuery                database function to get current time
     * @return                              Date time from server
     * @throws SQLException                 Exception from the database
     */
    public static Date getDbTimestamp(Connection con, String timestampQuery) throws SQLException {
        // Returns null when the query yields no row; only the first column of the first row is
        // read, as a timestamp.
        PreparedStatement query = null;
        ResultSet rs = null;
        try {
            query = con.prepareStatement(timestampQuery);
            rs = query.executeQuery();
            Date date = null;
            if (rs.next()) {
                date = rs.getTimestamp(1);
            }
            return date;
        } finally {
            // Close failures are swallowed so they never replace an exception thrown from the try
            // block; the result set is closed before its statement.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Provides for populating a local map from database query.
     * @param con                           a database connection
     * @param mapper                        ImDbMapper between Query and Objects
     * @param map                           map to be populated
     * @param <K>                           key type
     * @param <V>                           value type
     * @throws SQLException                 Exception from the database
     */
    public static <K, V> void populateMap(Connection con, ImDbMapper<K, V> mapper, Map<K, V> map) throws SQLException {
        //populate the map from the database
        PreparedStatement query = null;
        // Rows are added to whatever the map already holds; the map is not cleared first, and
        // addToMap is called once per row.
        ResultSet rs = null;
        try {
            query = con.prepareStatement(mapper.getQuery(ImDbMapper.OP_READ));
            rs = query.executeQuery();
            while (rs.next()) {
                mapper.addToMap(map, rs);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Provides for a batch-update of entries in the database
     * @param con                           a database connection
     * @param dbOp                          one of ImDbMapper.* operations
     * @param dbMapper                      ImDbMapper between Query and Objects
     * @param map                           map containing the entries to be deleted, inserted or updated
     * @param keyList                       keys for updated, delete or insert
     * @param <K>                           key type
     * @param <V>                           value type
     * @throws SQLException                 Exception from the database
     */
    public static <K, V> void batchExec(Connection con, int dbOp, ImDbMapper<K, V> dbMapper, Map<K, V> map, List<K> keyList) throws SQLException {
        //delete, insert, update in a batch
        PreparedStatement query = null;
        // All keys go into one batch on one statement. An empty keyList still prepares the
        // statement and calls executeBatch with nothing queued.
        try {
            query = con.prepareStatement(dbMapper.getQuery(dbOp));
            for (K key : keyList) {
                // Keys absent from map pass a null value to setQueryParams.
                dbMapper.setQueryParams(query, dbOp, key, map.get(key));
                query.addBatch();
            }
            query.executeBatch();
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Provides for populating a local multi-key map from database query.
     * @param con                           a database connection
     * @param mapper                        ImDbMultiKeyMapper between Query and Objects
     * @param map                           map to be populated
     * @param <KP>                          primary key type
     * @param <KS>                          secondary key type
     * @param <V>                           value type
     * @throws SQLException                 Exception from the database
     */
    public static <KP, KS, V> void populateMultiKeyMap(Connection con, ImDbMultiKeyMapper<KP, KS, V> mapper, Map<KP, Map<KS, V>> map) throws SQLException {
        //populate the map from the database
        PreparedStatement query = null;
        // Same contract as populateMap: existing entries stay, and the mapper decides how each row
        // is placed under its primary and secondary keys.
        ResultSet rs = null;
        try {
            query = con.prepareStatement(mapper.getQuery(ImDbMultiKeyMapper.OP_READ));
            rs = query.executeQuery();
            while (rs.next()) {
                mapper.addToMap(map, rs);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Provides for a batch-update of entries in a multi-key database table
     * @param con                           a database connection
     * @param dbOp                          one of ImDbMultiKeyMapper.* operations
     * @param dbMapper                      ImDbMultiKeyMapper between Query and Objects
     * @param map                           map containing the entries to be deleted, inserted or updated
     * @param keyList                       keys for updated, delete or insert
     * @param <KP>                          primary key type
     * @param <KS>                          secondary key type
     * @param <V>                           value type
     * @throws SQLException                 Exception from the database
     */
    public static <KP, KS, V> void batchExec(Connection con, int dbOp, ImDbMultiKeyMapper<KP, KS, V> dbMapper, Map<KP, Map<KS, V>> map, List<ImMultiKeyMap.Key<KP, KS>> keyList) throws SQLException {
        //delete, insert, update in a batch
        PreparedStatement query = null;
        try {
            query = con.prepareStatement(dbMapper.getQuery(dbOp));
            for (ImMultiKeyMap.Key<KP, KS> key : keyList) {
                Map<KS, V> sMap = map.get(key.primary);
                // The value stays null when the primary key has no inner map or the key has no
                // secondary part, so a key with only a primary still reaches setQueryParams.
                V value = null;
                if (sMap != null && key.secondary != null) {
                    value = sMap.get(key.secondary);
                }
                dbMapper.setQueryParams(query, dbOp, key.primary, key.secondary, value);
                query.addBatch();
            }
            // Every key becomes one batch entry; nothing runs until this call.
            query.executeBatch();
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
