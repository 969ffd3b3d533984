/*
 * Reads the PE_APPLICATION, PE_MODULE, PE_ENGINE and PE_SYSTEM tables through the Connection from
 * DbConfig. It maps rows to Application, Module and GroupInfo objects, an engine status integer or
 * a singleton-group flag. The six SQL strings are built once in the constructor by buildQueries,
 * adjusted for the configured DbType by DbJdbcQueryUtil.fixQueries, and looked up by the index
 * constants. Every query method prepares, executes and reads, then closes the ResultSet and
 * statement in a finally block while leaving the Connection open. All queries are selects.
 */
package com.tibco.pvm.im.db.tools;

import com.tibco.pvm.im.db.tools.util.DbConfig;
import com.tibco.pvm.im.db.tools.util.DbJdbcQueryUtil;
import com.tibco.pvm.im.db.tools.util.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbTableInfo
{
    private static final Logger logger                   = LoggerFactory.getLogger(DbTableInfo.class.getName());
    
    private DbConfig            dbConfig;

    /**
     * Indexes into queries; each must stay below the array length of 6 set in buildQueries, or
     * lookups fail with ArrayIndexOutOfBoundsException.
     */
    private static final int    LIST_APPLICATIONS_QUERY        = 0;
    private static final int    LIST_APPLICATIONS_BY_NAME_QUERY= 1;
    private static final int    LIST_MODULES_QUERY             = 2;
    private static final int    ENGINE_STATUS_QUERY            = 3;
    private static final int    SINGLETON_GROUP_QUERY          = 4;
    private static final int    GROUP_INFO_QUERY               = 5;
    
    private final String[] queries;


    public DbTableInfo(DbConfig ipmdbConfig)
    {
        dbConfig = ipmdbConfig;
        // Queries are fixed for the life of the instance, so another database type needs a new
        // DbTableInfo. A null config fails here with NullPointerException.
        queries = DbTableInfo.buildQueries(dbConfig.getDbType());
    }

    public boolean isSingletonGroup() throws SQLException
    {
        Connection conn = dbConfig.getConnection();

        PreparedStatement query = null;
        ResultSet         rs = null;

        // Stays empty when PE_SYSTEM has no rows, which the check below treats as not singleton.
        // Only the first row is read.
        String groupName = "";

        try {
            query = conn.prepareStatement(queries[SINGLETON_GROUP_QUERY]);

            rs = query.executeQuery();

            // Query to determine if this is a singleton group or not
            // SQL: select GROUP_NAME from PE_SYSTEM
            if (rs.next()) {
                groupName = rs.getString(1);
            }

            // Exact, case-sensitive match; the literal is the receiver, so a NULL GROUP_NAME gives
            // false instead of a NullPointerException.
            return ("SINGLETON".equals(groupName));
        }
        finally {
            // Close failures are swallowed so they neither hide an exception from the query nor
            // replace the value already being returned.
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
    }

    public GroupInfo getGroupInfo() throws SQLException
    {
        Connection conn = dbConfig.getConnection();

        PreparedStatement query = null;
        ResultSet         rs = null;

        try {
            query = conn.prepareStatement(queries[GROUP_INFO_QUERY]);

            rs = query.executeQuery();

            // An empty PE_SYSTEM table gives null, which BwDbUtil.getGroupInfo passes straight on;
            // rows after the first are ignored.
            if (!rs.next()) {
                return null;
            }
            
            // Column positions must match the select in buildQueries: ID, UUID, GROUP_NAME and
            // CREATION_DATE go to the constructor in that order.
            return new GroupInfo(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getDate(4));
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
    }
    
    /**
     * 
     * @param engineId
     * @return the status of engine, or -1 if no row was found
     * @throws SQLException
     */
    public int engineStatus(int engineId) throws SQLException
    {
        Connection conn = dbConfig.getConnection();
        PreparedStatement query = null;
        ResultSet         rs = null;
        // -1 survives only when no PE_ENGINE row has the given id.
        int engineStatus = -1;
        try {
            query = conn.prepareStatement(queries[ENGINE_STATUS_QUERY]);
            query.setInt(1, engineId);
            rs = query.executeQuery();
            if (rs.next()) {
                // ACTIVE is read as a boolean and turned into 1 or 0, and an SQL NULL reads as
                // false and so gives 0. For example, an active engine 7 returns 1, while an engine
                // id with no row returns -1.
                engineStatus = rs.getBoolean(1) ? 1 : 0;
            }
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
        return engineStatus;
    }

    public List<Application> listApplications() throws SQLException {
        Connection conn = dbConfig.getConnection();
        PreparedStatement query = null;
        ResultSet         rs = null;

        try {
            query = conn.prepareStatement(queries[LIST_APPLICATIONS_QUERY]);
            rs = query.executeQuery();
            // The first next() decides the result. Rows produce a new ArrayList in the order the
            // database returns them. No rows produce the shared immutable Collections.emptyList(),
            // which rejects add.
            if (rs.next()) {
                List<Application> applications = new ArrayList<>();
                do {
                    // SQL: select ID, NAME, REF_MODULE_ID from PE_APPLICATION
                    long id = rs.getLong(1);
                    String name = rs.getString(2);
                    long refModuleId = rs.getLong(3);
 
                    Application application = new Application(id, name, refModuleId);
                    applications.add(application);

                } while (rs.next());
                return applications;
            }
            return Collections.emptyList();
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
    }
    
    public List<Application> listApplicationsByName(String name) throws SQLException {
        Connection conn = dbConfig.getConnection();
        PreparedStatement query = null;
        ResultSet         rs = null;

        try {
            query = conn.prepareStatement(queries[LIST_APPLICATIONS_BY_NAME_QUERY]);
            // Exact match on NAME. A null name binds SQL NULL, which matches no row under standard
            // comparison, so the empty list comes back.
            query.setString(1, name);
            rs = query.executeQuery();
            if (rs.next()) {
                List<Application> applications = new ArrayList<>();
                do {
                    // SQL: select ID, NAME, REF_MODULE_ID from PE_APPLICATION where NAME = ?
                    long id = rs.getLong(1);
                    String appName = rs.getString(2);
                    long refModuleId = rs.getLong(3);
 
                    Application application = new Application(id, appName, refModuleId);
                    applications.add(application);

                } while (rs.next());
                return applications;
            }
            return Collections.emptyList();
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
    }

    /**
     * Maps each PE_MODULE row to a Module. ENABLED and IS_DEPLOYED go through getBoolean, so the
     * driver's conversion decides the flags and NULLs become false.
     */
    public List<Module> listModules() throws SQLException
    {
        Connection conn = dbConfig.getConnection();
        PreparedStatement query = null;
        ResultSet         rs = null;

        try {
            query = conn.prepareStatement(queries[LIST_MODULES_QUERY]);
            rs = query.executeQuery();
            if (rs.next()) {
                List<Module> modules = new ArrayList<>();
                do {
                    // SQL: select ID, NAME, VERSION, ENABLED, IS_DEPLOYED from PE_MODULE
                    long id = rs.getLong(1);
                    String moduleName = rs.getString(2);
                    int version = rs.getInt(3);
                    boolean enabled = rs.getBoolean(4);
                    boolean deployed = rs.getBoolean(5);

                    Module module = new Module(id, moduleName, version, enabled, deployed);
                    modules.add(module);

                } while (rs.next());
                return modules;
            }
            return Collections.emptyList();
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (query != null) try { query.close(); } catch (Exception e) { }
        }
    }

    /**
     * Fills one slot per index constant, so assignment order does not matter. A new query needs
     * both a new constant and a larger array. The array returned by fixQueries for the given type
     * is what the instance keeps.
     */
    private static String[] buildQueries(DbType dbType) {
        String[] queries = new String[6];
        queries[LIST_APPLICATIONS_BY_NAME_QUERY] = "select ID, NAME, REF_MODULE_ID from PE_APPLICATION where NAME = ?";
        queries[LIST_APPLICATIONS_QUERY] = "select ID, NAME, REF_MODULE_ID from PE_APPLICATION";
        queries[LIST_MODULES_QUERY] = "select ID, NAME, VERSION, ENABLED, IS_DEPLOYED from PE_MODULE";
        queries[ENGINE_STATUS_QUERY] = "select ACTIVE from PE_ENGINE where ID = ?";
        queries[SINGLETON_GROUP_QUERY] = "select GROUP_NAME from PE_SYSTEM";
        queries[GROUP_INFO_QUERY] = "select ID, UUID, GROUP_NAME, CREATION_DATE from PE_SYSTEM";

        return DbJdbcQueryUtil.fixQueries(dbType, queries);
    }
    
}
