/*
 * Counterpart of ImDbMapper for rows keyed by a primary and a secondary key. Its operation codes
 * differ from ImDbMapper's from OP_MULTI_DELETE on, so OP_UPDATE is 4 here, not 3.
 */
package com.tibco.pvm.im.db.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public interface ImDbMultiKeyMapper<KP, KS, V> {
    static final int OP_READ = 0;
    static final int OP_INSERT = 1;
    static final int OP_DELETE = 2;
    static final int OP_MULTI_DELETE = 3;
    static final int OP_UPDATE = 4;

    String getQuery(int dbOp);
    void addToMap(Map<KP, Map<KS, V>> map, ResultSet rs) throws SQLException;
    void setQueryParams(PreparedStatement query, int dbOp, KP primaryKey, KS secondaryKey, V value) throws SQLException;
}
