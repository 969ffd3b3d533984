/*
 * Records and reads two pieces of installation metadata: a system identity row in PE_SYSTEM and a
 * schema version row in PE_DB_SCHEMA. The constructor takes the atomic runner and builds the four
 * statements once. Each public method wraps its JDBC work in an anonymous IpmDbBlock whose run
 * delegates to a helper, then hands that block to the runner. The create methods only insert, and
 * the getters return only the first row read.
 */
package com.tibco.pvm.im.db.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class ImDbSysInfoService {
    /**
     * These are the positions in the array built by buildQueries. They must stay distinct and
     * below its length of 4.
     */
    private static final int INSERT_SYSTEM_QUERY_INDEX = 0;
    private static final int SELECT_SYSTEM_QUERY_INDEX = 1;
    private static final int INSERT_SCHEMA_QUERY_INDEX = 2;
    private static final int SELECT_SCHEMA_QUERY_INDEX = 3;

    final private IpmDbBlockRunner runner;
    final private String[] queries;

    public ImDbSysInfoService(final IpmDbBlockRunnerManager runnerManager){
        this.runner = runnerManager.getAtomicRunner();
        this.queries = buildQueries(runner.getDbType());
    }

    /**
     * Rejects an empty or whitespace-only name but lets null through to the insert. A fresh random
     * UUID is generated on every call, so each inserted row gets its own identifier.
     */
    public void create(final PmContext context, final String name, final int version) {
        if(name != null && name.trim().isEmpty()){
            throw new IllegalArgumentException("'name' cannot be empty String");
        }

        IpmDbBlock runnable = new IpmDbBlock<Void>() {
            public Void insertSystemInfo(Connection conn, PmContext context) throws SQLException {
                PreparedStatement query = null;
                try{
                    query = conn.prepareStatement(queries[INSERT_SYSTEM_QUERY_INDEX]);
                    query.setString(1, UUID.randomUUID().toString());
                    query.setString(2, name);
                    query.setInt(3, version);
                    query.executeUpdate();
                }finally{
                    if (query != null) {
                        try{
                            query.close();
                        }catch(Exception e) {}
                    }
                }
                return null;
            }
            @Override
            public Void run (Connection connection, PmContext context) throws SQLException {
                return insertSystemInfo(connection, context);
            }
        };
        runner.run(context, runnable);
    }

    /**
     * Returns the first PE_SYSTEM row as uuid, name and version, or null when the table has no
     * rows. The select has no order by clause, so which row comes first is up to the database.
     */
    public ImSystemInfo getPmSystemInfo(final PmContext context) {
        IpmDbBlock runnable = new IpmDbBlock<ImSystemInfo>() {
            public ImSystemInfo querySystemInfo(Connection conn, PmContext context) throws SQLException{
                ImSystemInfo systemInfo = null;
                PreparedStatement query = null;
                ResultSet rs = null;
                try{
                    query = conn.prepareStatement(queries[SELECT_SYSTEM_QUERY_INDEX]);
                    rs = query.executeQuery();
                    if(rs.next()){
                        // Column positions 1 to 3 follow the select list UUID, SM_NAME,
                        // SM_VERSION, so any change to that query's column order must be mirrored
                        // here.
                        systemInfo = new ImSystemInfo(rs.getString(1),
                                rs.getString(2),
                                rs.getInt(3));
                    }
                }finally{
                    if (rs != null) {
                        try{
                            rs.close();
                        }catch(Exception e) {}
                    }
                    if (query != null) {
                        try{
                            query.close();
                        }catch(Exception e) {}
                    }
                }
                return systemInfo;
            }
            @Override
            public ImSystemInfo run (Connection connection, PmContext context) throws SQLException {
                return querySystemInfo(connection, context);
            }
        };
        return (ImSystemInfo)runner.run(context, runnable);
    }

    /**
     * Same check as in create: a whitespace-only version is rejected and null is passed on. Only
     * VERSION is inserted, so TIME_STAMP gets whatever the table supplies for an omitted column.
     */
    public void createSchemaVersion(final PmContext context, final String version) {
        if(version != null && version.trim().isEmpty()){
            throw new IllegalArgumentException("'version' cannot be empty String");
        }

        IpmDbBlock runnable = new IpmDbBlock<Void>() {
            public Void insertSchemaVersion(Connection conn, PmContext context) throws SQLException {
                PreparedStatement query = null;
                try{
                    query = conn.prepareStatement(queries[INSERT_SCHEMA_QUERY_INDEX]);
                    query.setString(1, version);
                    query.executeUpdate();
                }finally{
                    if (query != null) {
                        try{
                            query.close();
                        }catch(Exception e) {}
                    }
                }
                return null;
            }
            @Override
            public Void run (Connection connection, PmContext context) throws SQLException {
                return insertSchemaVersion(connection, context);
            }
        };
        runner.run(context, runnable);
    }

    public ImDbSchemaVersion getSchemaVersion(final PmContext context){
        IpmDbBlock runnable = new IpmDbBlock<ImDbSchemaVersion>() {
            public ImDbSchemaVersion querySchemaVersion(Connection conn, PmContext context) throws SQLException{
                ImDbSchemaVersion schemaVersion = null;
                PreparedStatement query = null;
                ResultSet rs = null;
                try{
                    query = conn.prepareStatement(queries[SELECT_SCHEMA_QUERY_INDEX]);
                    rs = query.executeQuery();
                    // First row only, and null when PE_DB_SCHEMA is empty. The stored time stamp
                    // is read with its time of day and carried in a java.sql.Date.
                    if(rs.next()){
                        // Positions 1 and 2 follow the select list VERSION, TIME_STAMP.
                        schemaVersion = new ImDbSchemaVersion(rs.getString(1),
                                toDate(rs.getTimestamp(2)));
                    }
                }finally {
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
                return schemaVersion;
            }
            @Override
            public ImDbSchemaVersion run (Connection connection, PmContext context) throws SQLException {
                return querySchemaVersion(connection, context);
            }
        };
        // Unlike the other three methods, this one uses the runner's run overload without a
        // context, so the caller's context is not passed on.
        return (ImDbSchemaVersion)runner.run(runnable);
    }

    /**
     * Converts through the millisecond value, so a NULL TIME_STAMP column yields null instead of
     * failing on getTime.
     */
    private static java.sql.Date toDate(Timestamp timestamp) {
        return timestamp == null ? null : new java.sql.Date(timestamp.getTime());
    }

    /**
     * The statements are plain SQL with no dialect-specific locking, so every database type gets
     * the same four strings.
     */
    private static String[] buildQueries(PmDbType dbType) {
        String[] queries = new String[4];
        queries[INSERT_SYSTEM_QUERY_INDEX] = "insert into PE_SYSTEM (UUID, SM_NAME, SM_VERSION) values (?,?,?)";
        queries[SELECT_SYSTEM_QUERY_INDEX] = "select UUID, SM_NAME, SM_VERSION from PE_SYSTEM";
        queries[SELECT_SCHEMA_QUERY_INDEX] = "select VERSION, TIME_STAMP from PE_DB_SCHEMA";
        queries[INSERT_SCHEMA_QUERY_INDEX] = "insert into PE_DB_SCHEMA (VERSION) values (?)";

        return queries;
    }
}
