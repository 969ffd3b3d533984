/*
 * Lists the database types the tools support, each with an int of detail bit flags. Only ORACLE
 * sets flags: both stream bits, which makes 1 | 2 = 3; every other constant goes through the
 * no-argument constructor and gets 0.
 */
package com.tibco.pvm.im.db.tools.util;

public enum DbType {
    /**
     * MySQL
     */
    MYSQL,

    /**
     * SQL Server
     */
    SQLSERVER,

    /**
     * Oracle
     */
    ORACLE(DbType.DETAIL_STREAM_BLOB | DbType.DETAIL_STREAM_CLOB),

    /**
     * HSQLDB
     */
    HSQLDB,

    /**
     * PostgreSQL
     */
    POSTGRESQL,

    /**
     * DB2
     */
    DB2,

    /**
     * MariaDB
     */
    MARIADB;

    /**
     * Bit values meant to be tested with a mask, for example (getDetails() & DETAIL_STREAM_CLOB)
     * != 0.
     */
    public static final int DETAIL_STREAM_BLOB = 1;
    public static final int DETAIL_STREAM_CLOB = 2;

    private final int m_details;

    private DbType() {
        this(0);
    }

    private DbType(int details) {
        m_details = details;
    }

    public int getDetails() {
        return m_details;
    }
}
