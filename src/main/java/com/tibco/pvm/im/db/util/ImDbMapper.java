package com.tibco.pvm.im.db.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * ImDbMapper is a mapper interface between DB query and objects of type &lt;K&gt,&lt;V&gt
 */
public interface ImDbMapper<K, V> {
    /**
     * These are the values passed as dbOp. They differ from ImDbMultiKeyMapper, where 3 is
     * OP_MULTI_DELETE and OP_UPDATE is 4. ImDbStoreUtil.batchExec passes map.get(key) as the
     * value, so setQueryParams receives null for keys absent from the map.
     */
    static final int OP_READ = 0;
    static final int OP_INSERT = 1;
    static final int OP_DELETE = 2;
    static final int OP_UPDATE = 3;

    /**
     * Called for an operation (OP_READ, OP_INSERT, OP_DELETE or OP_UPDATE) by ImDbStoreUtil
     * @param dbOp                      identifies operation
     * @return                          corresponding query
     */
    String getQuery(int dbOp);

    /**
     * Called by ImDbStoreUtil to populate values for a query to be run on a key and a value
     * @param query                     query to be run
     * @param dbOp                      identifies operation
     * @param key                       key to query for
     * @param value                     value to query for
     * @throws SQLException             Exception from the database
     */
    void setQueryParams(PreparedStatement query, int dbOp, K key, V value) throws SQLException;

    /**
     * Called by ImDbStoreUtil for OP_READ to populate a map &lt;K,V&gt; from query result set
     * @param map                       map to be populated
     * @param rs                        result from a read query
     * @throws SQLException             Exception from the database
     */
    void addToMap(Map<K, V> map, ResultSet rs) throws SQLException;
}
