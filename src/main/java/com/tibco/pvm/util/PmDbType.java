/*
 * Enumerates database kinds, each with a DETAIL_STREAM bit mask read through getDetails.
 */
package com.tibco.pvm.util;

public enum PmDbType
{
    MYSQL(0),
    SQLSERVER(0),
    /**
     * 3 is 0X1 | 0X2, so both stream bits are set; the other entries set neither.
     */
    ORACLE(3),
    HSQLDB(0),
    POSTGRESQL(0),
    DB2(0),
    MARIADB(0);

    public static final int DETAIL_STREAM_BLOB = 0X1;
    public static final int DETAIL_STREAM_CLOB = 0X2;

    private final int m_details;

    private PmDbType(int details)
    {
        m_details = details;
    }

    public int getDetails()
    {
        return m_details;
    }
}
