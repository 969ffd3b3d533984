/*
 * Keeps a registry of process engines in the PE_ENGINE table and in the ENGINE_ID owner column of
 * PE_LOCKS, and turns rows into PmEngine objects for the local node. The constructor builds a
 * per-database array of SQL strings once. Each public operation wraps its JDBC work in an
 * IpmDbBlock and runs it through the shared atomic runner with the stored context; delete is the
 * exception and uses the caller's connection. An engine counts as active only while its ACTIVE
 * flag is true and its LAST_ACTIVITY heartbeat is no older than the failure threshold, and
 * getActiveEngines also demotes engines missing from group messaging to UNACCESSIBLE. initialize
 * must run before the other calls, because logging, runner calls and local-engine matching all
 * read the context and local engine it sets.
 */
package com.tibco.pvm.im.db.system.engine;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.util.jdbc.ImDbJdbcQueryUtil;
import com.tibco.pvm.im.util.id.ImIdGenInt;
import com.tibco.pvm.infra.api.engine.IpmRemoteEngineFactory;
import com.tibco.pvm.infra.services.settings.IpmRecoverySettings;
import com.tibco.pvm.infra.system.engine.IpmEngineInfo;
import com.tibco.pvm.infra.system.engine.IpmEngineStore;
import com.tibco.pvm.infra.system.group.IpmGroupMessaging;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Implement Engine Store implementation based on a DB.
 *
 */
public class ImDbEngineStore
implements IpmEngineStore, IpmInitializeAware
{
    //query indexes in the queries array
    private static final int VALIDATE_CONNECTION_QUERY_INDEX = 0;
    private static final int SELECT_ENGINE_QUERY_INDEX = 1;
    private static final int LOCK_QUERY_INDEX = 2;
    private static final int INSERT_ENGINE_QUERY_INDEX = 3;
    private static final int DELETE_ENGINE_QUERY_INDEX = 4;
    private static final int DEACTIVATE_ENGINE_QUERY_INDEX = 5;
    private static final int ACTIVE_ENGINES_QUERY_INDEX = 6;
    private static final int INACTIVE_ENGINES_QUERY_INDEX = 7;
    private static final int SELECT_LAST_ACTIVITY_QUERY_INDEX = 8;
    private static final int UPDATE_LAST_ACTIVITY_QUERY_INDEX = 9;
    private static final int CLEAR_ENGINE_LOCKS_QUERY_INDEX = 10;
    private static final int UPDATE_ALIAS_QUERY_INDEX = 11;
    private static final int SELECT_BY_ALIAS_QUERY_INDEX = 12;
    /**
     * CLEANUP_EXT_LOCKS_QUERY_INDEX is the highest index, and buildQueries sizes the array as this
     * value plus one (14 slots), so a new query placed past it needs that sizing changed too.
     */
    private static final int CLEANUP_EXT_LOCKS_QUERY_INDEX = 13;

    /**
     * Same slot as LOCK_QUERY_INDEX, so both names refer to the MUTEX_RECOVERY row-lock select.
     */
    private static final int MUTEX_LOCK_QUERY_INDEX = 2;

    private static final int DEFAULT_FAILURE_THRESHOLD = 500;

    //number of times attempt to get/create the data source 
    private int retryCount = 2;

    //number of milliseconds between retry attempts
    private int retryIntervalMillis = 500;

    //database type
    private PmDbType dbType;

    //atomic runner used for all queries in engine store
    private final IpmDbBlockRunner atomicRunner;

    //queries, indexed by the query index constants
    private final String[] queries;

    //engine id generator
    private final ImIdGenInt engineIdGen;

    //failure threshold in seconds
    private long failureThreshold;

    //pm context
    private PmContext context;

    //local engine
    private PmEngine localEngine;

    //change notification manager for remote engines
    private final IpmNotificationManager notificationManager;

    //group messaging for remote engines, set to null for single node
    private final IpmGroupMessaging groupMessaging;

    //data source
    private final DataSource dataSource;

    /**
     * Creates an instance of the engine store without group messaging
     *
     * @param dbBlockManager Atomic Work Block Manager to run queries.
     * @param engineIdGen id generator
     * @param settings recovery settings
     * @param notificationManager change notification manager
     */
    public ImDbEngineStore( final IpmDbBlockRunnerManager dbBlockManager,
                            final ImIdGenInt engineIdGen,
                            final IpmRecoverySettings settings,
                            final IpmNotificationManager notificationManager )
    {
        // Passes null group messaging, which makes getMemberNames treat the local engine as the
        // only member, so other active rows can come back from getActiveEngines as UNACCESSIBLE.
        this(dbBlockManager, engineIdGen, settings,notificationManager, null );
    }

    /**
     * Creates an instance of the engine store using the failure threshold from the settings
     *
     * @param dbBlockManager Atomic  Work Block Manager to run queries.
     * @param engineIdGen id generator
     * @param settings recovery settings
     * @param notificationManager change notification manager
     * @param groupMessaging messaging to other engines
     */
    public ImDbEngineStore( final IpmDbBlockRunnerManager dbBlockManager,
                            final ImIdGenInt engineIdGen,
                            final IpmRecoverySettings settings,
                            final IpmNotificationManager notificationManager,
                            final IpmGroupMessaging groupMessaging )
    {
        // The data source is kept only for the availability check in isStoreAccessible; all
        // queries go through the atomic runner instead.
        this.dataSource = dbBlockManager.getDataSource();
        this.atomicRunner = dbBlockManager.getAtomicRunner();
        this.dbType = this.atomicRunner.getDbType();
        // Queries are built once for the runner's database type; an unsupported type makes
        // buildQueries throw IllegalStateException, so construction fails.
        this.queries = buildQueries( atomicRunner.getDbType() );
        this.engineIdGen = engineIdGen;
        // Read once here. The value is bound as a number of seconds into the active and inactive
        // queries, whose SQL compares it with the seconds elapsed since LAST_ACTIVITY.
        this.failureThreshold = settings.getFailureThreshold();
        this.notificationManager = notificationManager;
        this.groupMessaging = groupMessaging;
    }

    public Priority getInitializationPriority()
    {
        return IpmInitializeAware.Priority.NORMAL;
    }

    /**
     * Stores the context and local engine that every later call reads; until this runs both are
     * null, and methods that log or resolve engines dereference them.
     */
    public void initialize( final PmContext pmContext,
                            final IpmSettingsManager pmSettingsManager )
    {
        this.localEngine = pmContext.getLocalEngine();
        this.context = pmContext;
    }

    public boolean isStoreAccessible( final boolean isRecovery )
    {
        // A recovery check passes retryCount (2 by default) and retryIntervalMillis (500 by
        // default) to checkDataSource; any other check passes 0 retries.
        int tryCount = isRecovery ? retryCount : 0;

        Logger logger = this.context.getSysContext().getLogger();
        if ( isRecovery )
        {
            logger.trace( String.format( "Determining Backend DB availability, will retry connection %d times.", retryCount));
        }

        boolean connected = IpmDbUtil.checkDataSource( dataSource, dbType, tryCount, retryIntervalMillis );

        // The outcome is traced only on the recovery path, matching the trace written before the
        // attempt, so routine checks log nothing.
        if ( isRecovery )
        {
            if ( connected )
                logger.trace( "Backend DB available");
            else
                logger.trace( "Backend DB currently not available");
        }

        return connected;
    }

    public int newEngineEntry(final String engineName,
                              final String hostName,
                              final String engineAlias)
    {
        // The id comes from the generator, not the database, and is bound as the ID column of the
        // new row, which is inserted with ACTIVE true; the same id is returned once the block has
        // run.
        final int engineId = engineIdGen.nextId();
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // The arguments go as name, alias, host, matching _createEngine's parameters and
                // the ID, NAME, ALIAS, HOSTNAME column order of the insert.
                _createEngine( con, queries[ INSERT_ENGINE_QUERY_INDEX ], engineId, engineName, engineAlias, hostName );
                return null;
            }
        };
        // The insert sets no LAST_ACTIVITY, so until updateLastActivity runs, the row's heartbeat
        // is whatever the table supplies for that column; a NULL there matches neither the active
        // nor the inactive query.
        this.atomicRunner.run( this.context, pmDbBlock );
        return engineId;
    }

    public void updateLastActivity( final int engineId )
    {
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // Heartbeat: stamps LAST_ACTIVITY with the database's current time (the @NOW@
                // token), which keeps the engine inside the active queries. An engine that stops
                // calling this moves to the inactive list once more than failureThreshold seconds
                // pass; with a threshold of 60, a last stamp 61 seconds old is already inactive.
                _updateLastActivity( con, queries[ UPDATE_LAST_ACTIVITY_QUERY_INDEX ], engineId );
                return null;
            }
        };
        this.atomicRunner.run( this.context, pmDbBlock );
    }

    public void engineShutdown( final int engineId )
    {
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                PreparedStatement updateEngState = null;
                try
                {
                    // Only clears the ACTIVE flag and keeps the row. The engine then shows in the
                    // inactive list with ACTIVE false, so it resolves as SHUTDOWN rather than
                    // FAILED.
                    updateEngState = con.prepareStatement( queries[ DEACTIVATE_ENGINE_QUERY_INDEX ] );
                    updateEngState.setInt( 1, engineId );
                    updateEngState.executeUpdate();
                }
                finally
                {
                    // Close failures are swallowed so they cannot replace the outcome of the
                    // update; every statement and result set in this class is closed the same way.
                    if ( updateEngState != null )
                        try { updateEngState.close(); } catch (Throwable ignored) {}
                }

                return null;
            }
        };
        this.atomicRunner.run( this.context, pmDbBlock );
    }

    public List<PmEngine> getActiveEngines()
    {
        final IpmDbBlock<List<PmEngine>> pmDbBlock = new IpmDbBlock<List<PmEngine>>()
        {
            public List<PmEngine> run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // The active query and the membership check run inside one atomic block; the
                // returned list can hold UNACCESSIBLE entries as well as active ones, as built in
                // loadActiveEngines.
                return loadActiveEngines( con );
            }
        };
        return (List<PmEngine>) this.atomicRunner.run( this.context, pmDbBlock );
    }

    public List<PmEngine> getInActiveEngines()
    {
        final IpmDbBlock<List<PmEngine>> pmDbBlock = new IpmDbBlock<List<PmEngine>>()
        {
            public List<PmEngine> run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // Returns engines that are shut down or whose heartbeat is stale, each resolved as
                // FAILED or SHUTDOWN from its ACTIVE flag.
                return loadInactiveEngines( con );
            }
        };
        return (List<PmEngine>) this.atomicRunner.run( this.context, pmDbBlock );
    }

    public PmEngine getActiveEngine( final int engineId )
    {
        final IpmDbBlock<PmEngine> pmDbBlock = new IpmDbBlock<PmEngine>()
        {
            public PmEngine run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // Returns null when the id is unknown, shut down or past the threshold, since only
                // rows of the active query are scanned; the local engine's id yields the local
                // engine object itself.
                return loadActiveEngine( con, engineId );
            }
        };
        return (PmEngine) this.atomicRunner.run( this.context, pmDbBlock );
    }

    public PmEngine findActiveEngine( final String engineAlias )
    {
        final IpmDbBlock<PmEngine> pmDbBlock = new IpmDbBlock<PmEngine>()
        {
            public PmEngine run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                // engineAlias must not be null because loadActiveEngineByAlias calls equals on it;
                // a null result means no active row carries that alias.
                return loadActiveEngineByAlias( con, engineAlias );
            }
        };
        return (PmEngine) this.atomicRunner.run( this.context, pmDbBlock );
    }

    public PmEngine getInActiveEngine( final int engineId, final String engineName, final PmEngine.Status status )
    {
        final Logger logger = this.context.getSysContext().getLogger();

        // get engine data
        final IpmDbBlock<SimpleEngineDO> pmDbBlock = new IpmDbBlock<SimpleEngineDO>()
        {
            public SimpleEngineDO run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                return loadEngineData( con, engineId );
            }
        };

        // The lookup is by id only, ignoring ACTIVE and LAST_ACTIVITY, so it finds shut down,
        // failed and live engines alike.
        final SimpleEngineDO engineDO = (SimpleEngineDO) this.atomicRunner.run( this.context, pmDbBlock );

        // A missing row is logged with the caller's id and name and yields null rather than an
        // exception.
        if ( engineDO == null )
        {
            logger.error( new StringBuilder("Engine ID: ").append( engineId ).append(" Name: ")
                    .append( engineName ).append(" not found").toString() );
            return null;
        }

        // The caller's engineName is used, not the NAME read from the row. wasActive is false, so
        // a null status resolves to SHUTDOWN, never FAILED, and a matching local id returns the
        // local engine unchanged.
        return resolveInActiveEngine( engineId, engineName, engineDO.hostname, false, engineDO.alias, status );
    }

    public void setAlias( final PmContext pmContext, final int engineId, final String engineAlias )
    {
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                PreparedStatement updateAlias = null;
                try
                {
                    // The alias is bound first and the id second, matching the SET and WHERE
                    // order; an id with no row updates zero rows and raises no error.
                    updateAlias = con.prepareStatement( queries[ UPDATE_ALIAS_QUERY_INDEX ] );
                    updateAlias.setString( 1, engineAlias );
                    updateAlias.setInt( 2, engineId );
                    updateAlias.executeUpdate();
                }
                finally
                {
                    if ( updateAlias != null )
                        try { updateAlias.close(); } catch (Throwable ignored) {}
                }

                return null;
            }
        };
        // The block runs under this.context, not the pmContext argument.
        this.atomicRunner.run( this.context, pmDbBlock );
    }

    public String getAlias( final int engineId )
    {
        // get engine data
        final IpmDbBlock<SimpleEngineDO> pmDbBlock = new IpmDbBlock<SimpleEngineDO>()
        {
            public SimpleEngineDO run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                return loadEngineData( con, engineId );
            }
        };

        final SimpleEngineDO engineDO = (SimpleEngineDO) this.atomicRunner.run( this.context, pmDbBlock );

        // Null is returned both for an unknown id and for a row whose ALIAS is NULL, so a caller
        // cannot tell the two apart from the result.
        if ( engineDO == null )
        {
            return null;
        }
        return engineDO.alias;
    }

    public void cleanupLocks()
    {
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                //traverse the inactive engines
                PreparedStatement clearLocks = null;
                try
                {
                    // Frees every PE_LOCKS row owned by an engine in the inactive list by setting
                    // ENGINE_ID to -1, the same no-owner value cleanupExtLocks writes. Listing and
                    // updating share one connection and one atomic block.
                    List<PmEngine> inactiveEngines = loadInactiveEngines( con );
                    for ( PmEngine inActiveEngine : inactiveEngines )
                    {
                        // One statement is prepared per engine and closed at the end of its pass;
                        // inactive engines 3 and 7 give two updates, and an empty inactive list
                        // prepares none and changes nothing.
                        clearLocks = con.prepareStatement( queries[ CLEAR_ENGINE_LOCKS_QUERY_INDEX ] );
                        clearLocks.setInt( 1, inActiveEngine.getId() );
                        clearLocks.executeUpdate();
                        clearLocks.close();
                    }
                }
                finally
                {
                    if ( clearLocks != null )
                        try { clearLocks.close(); } catch (Throwable ignored) {}
                }
                return null;
            }
        };
        this.atomicRunner.run( this.context, pmDbBlock );
    }

    public void cleanupExtLocks()
    {
        final IpmDbBlock pmDbBlock = new IpmDbBlock<Void>()
        {
            public Void run( final Connection con, final PmContext pmContext ) throws SQLException
            {
                //releases all locks held by engines that are no longer registered
                PreparedStatement clearLocks = null;
                try
                {
                    // Frees locks whose owner id no longer exists in PE_ENGINE, such as after
                    // delete. Rows already at -1 are skipped by the ENGINE_ID != -1 condition, and
                    // unlike cleanupLocks this ignores engine activity.
                    clearLocks = con.prepareStatement( queries[ CLEANUP_EXT_LOCKS_QUERY_INDEX ] );
                    clearLocks.executeUpdate();
                    clearLocks.close();
                }
                finally
                {
                    if ( clearLocks != null )
                        try { clearLocks.close(); } catch (Throwable ignored) {}
                }
                return null;
            }
        };
        this.atomicRunner.run( this.context, pmDbBlock );
    }

    public void delete( final Connection con, final PmEngine engine )
    throws SQLException
    {
        PreparedStatement deleteEngineStmt = null;
        try
        {
            // Unlike the other operations, this runs on the caller's connection outside the atomic
            // runner, so it takes part in whatever transaction the caller holds. It removes only
            // the PE_ENGINE row and leaves that engine's PE_LOCKS rows for cleanupExtLocks.
            deleteEngineStmt = con.prepareStatement( queries[DELETE_ENGINE_QUERY_INDEX] );
            deleteEngineStmt.setInt( 1, engine.getId() );
            deleteEngineStmt.executeUpdate();
        }
        finally
        {
            if ( deleteEngineStmt != null )
                try { deleteEngineStmt.close(); } catch (Throwable ignored) {}
        }
    }

    //// helper methods
    public static void _createEngine( final Connection con,
                                      final String createEngineQuery,
                                      final int engineId,
                                      final String engineName,
                                      final String engineAlias,
                                      final String host )
    throws SQLException
    {
        // Being static, this needs no store instance. Parameters bind in ID, NAME, ALIAS, HOSTNAME
        // order, so the supplied query must list its columns in that order, as INSERT_ENGINE does.
        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement( createEngineQuery );
            stmt.setInt( 1, engineId );
            stmt.setString( 2, engineName );
            stmt.setString( 3, engineAlias );
            stmt.setString( 4, host );
            stmt.executeUpdate();
        }
        finally
        {
            if ( stmt != null )
                try { stmt.close(); } catch (Throwable ignored) {}
        }
    }

    public static void _updateLastActivity( final Connection con,
                                            final String updateQuery,
                                            final int engineId )
    throws SQLException
    {
        // The supplied query must take the engine id as its only parameter, as the
        // UPDATE_LAST_ACTIVITY entry does.
        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement( updateQuery );
            stmt.setInt( 1, engineId );
            stmt.executeUpdate();
        }
        finally
        {
            if ( stmt != null )
                try { stmt.close(); } catch (Throwable ignored) {}
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //load the engine, if it is active
    private PmEngine loadActiveEngine( final Connection con, final int engineId )
    throws SQLException
    {
        PreparedStatement loadEngine = null;
        ResultSet rs = null;
        try
        {
            // There is no by-id active query, so the whole active list is read and scanned for the
            // id. This keeps the activity rule identical to getActiveEngines, though the group
            // membership check is not applied here.
            loadEngine = con.prepareStatement( this.queries[ ACTIVE_ENGINES_QUERY_INDEX ] );
            loadEngine.setLong( 1, this.failureThreshold );
            rs = loadEngine.executeQuery();
            PmEngine targetEngine = null;

            // Scanning stops at the first row with the id, so at most one engine is resolved and
            // later rows are never read.
            while ( targetEngine == null && rs.next() )
            {
                // Column indexes follow each query's select list. Here that is the active engines
                // list, ID, NAME, HOSTNAME, ALIAS, which the alias lookup reads too.
                if ( rs.getInt( 1 ) != engineId )
                    continue;
                final String engineName = rs.getString( 2 );
                final String hostname = rs.getString( 3 );
                final String engineAlias = rs.getString( 4 );
                targetEngine = resolveActiveEngine( engineId, engineName, hostname, engineAlias );
            }

            return targetEngine;
        }
        finally
        {
            if ( rs != null )
                try { rs.close(); } catch (Throwable ignored) {}
            if ( loadEngine != null )
                try { loadEngine.close(); } catch (Throwable ignored) {}
        }
    }

    //load engine by alias
    PmEngine loadActiveEngineByAlias( final Connection con, final String engineAlias )
    throws SQLException
    {
        PreparedStatement loadEngine = null;
        ResultSet rs = null;
        try
        {
            loadEngine = con.prepareStatement( this.queries[ ACTIVE_ENGINES_QUERY_INDEX ] );
            loadEngine.setLong( 1, this.failureThreshold );
            rs = loadEngine.executeQuery();
            PmEngine targetEngine = null;

            // If several active rows share the alias, only the first one returned is used. If no
            // active row matches, null is returned.
            while ( targetEngine == null && rs.next() )
            {
                // A row with a NULL ALIAS never matches, since equals on a non-null string returns
                // false for null.
                if ( !engineAlias.equals( rs.getString( 4 ) ) )
                    continue;
                final int engineId = rs.getInt( 1 );
                final String engineName = rs.getString( 2 );
                final String hostname = rs.getString( 3 );
                targetEngine = resolveActiveEngine( engineId, engineName, hostname, engineAlias );
            }

            return targetEngine;
        }
        finally
        {
            if ( rs != null )
                try { rs.close(); } catch (Throwable ignored) {}
            if ( loadEngine != null )
                try { loadEngine.close(); } catch (Throwable ignored) {}
        }
    }

    //load the engine data
    private SimpleEngineDO loadEngineData( final Connection con, final int engineId )
    throws SQLException
    {
        PreparedStatement loadEngine = null;
        ResultSet rs = null;
        try
        {
            // This uses the by-id select, which has no activity filter and returns NAME, ALIAS,
            // HOSTNAME in that order, unlike the active queries, which put HOSTNAME before ALIAS.
            loadEngine = con.prepareStatement( this.queries[ SELECT_ENGINE_QUERY_INDEX ] );
            loadEngine.setInt( 1, engineId );
            rs = loadEngine.executeQuery();
            SimpleEngineDO engineDO = null;

            // Only the first row is read; when the id has no row, null is returned.
            if ( rs.next() )
            {
                final String engineName = rs.getString( 1 );
                final String engineAlias = rs.getString( 2 );
                final String hostname = rs.getString( 3 );
                engineDO = new SimpleEngineDO( engineId, engineName, engineAlias, hostname );
            }

            return engineDO;
        }
        finally
        {
            if ( rs != null )
                try { rs.close(); } catch (Throwable ignored) {}
            if ( loadEngine != null )
                try { loadEngine.close(); } catch (Throwable ignored) {}
        }
    }

    //load a collection of the active engines
    private List<PmEngine> loadActiveEngines( final Connection con )
    throws SQLException
    {
        PreparedStatement loadEngines = null;
        ResultSet rs = null;
        try
        {
            // Membership is read before the query: with group messaging it is the live member
            // list, and without it only the local engine's member name.
            final Collection<String> messagingMembers = getMemberNames();

            loadEngines = con.prepareStatement( this.queries[ ACTIVE_ENGINES_QUERY_INDEX ] );
            loadEngines.setLong( 1, this.failureThreshold );
            rs = loadEngines.executeQuery();

            final List<PmEngine> engines = new ArrayList<PmEngine>();

            while ( rs.next() )
            {
                final int engineId = rs.getInt( 1 );
                final String engineName = rs.getString( 2 );
                final String hostname = rs.getString( 3 );
                final String engineAlias = rs.getString( 4 );

                final PmEngine engine = resolveActiveEngine( engineId, engineName, hostname, engineAlias );
                final String memberName = IpmEngineInfo.toMemberName( engine );

                // Each row is first resolved as active to get its member name, and a row whose
                // name is not among the members is replaced by an inactive engine with status
                // UNACCESSIBLE. In single-node mode only the local name is listed, so a remote row
                // stays active only if its member name equals the local one; the local id always
                // resolves to the local engine.
                if ( messagingMembers.contains( memberName ) )
                {
                    engines.add( engine );
                }
            else
                engines.add( resolveInActiveEngine( engineId, engineName, hostname, true, engineAlias, PmEngine.Status.UNACCESSIBLE) );
            }

            return engines;
        }
        finally
        {
            if ( rs != null )
                try { rs.close(); } catch (Throwable ignored) {}
            if ( loadEngines != null )
                try { loadEngines.close(); } catch (Throwable ignored) {}
        }
    }

    //load a collection of the inactive engines
    private List<PmEngine> loadInactiveEngines( final Connection con )
    throws SQLException
    {
        PreparedStatement loadEngines = null;
        ResultSet rs = null;
        final Logger logger = this.context.getSysContext().getLogger();
        try
        {
            // A row is inactive when ACTIVE is false or its heartbeat is more than
            // failureThreshold seconds old. The active query uses the opposite conditions, so each
            // row with a non-null LAST_ACTIVITY falls into exactly one of the two lists.
            loadEngines = con.prepareStatement( this.queries[ INACTIVE_ENGINES_QUERY_INDEX ] );
            loadEngines.setLong( 1, this.failureThreshold );
            rs = loadEngines.executeQuery();

            final List<PmEngine> engines = new ArrayList<PmEngine>();

            while ( rs.next() )
            {
                final int engineId = rs.getInt( 1 );
                final String engineName = rs.getString( 2 );
                final String hostname = rs.getString( 3 );
                final String engineAlias = rs.getString( 4 );
                // ACTIVE is passed as wasActive. True means the engine never shut down but its
                // heartbeat went stale, so it resolves to FAILED, while false resolves to
                // SHUTDOWN. With a threshold of 60, ACTIVE true and a last stamp 90 seconds old,
                // the result is FAILED.
                boolean isActive = rs.getBoolean( 5 );
                engines.add( resolveInActiveEngine( engineId, engineName, hostname, isActive, engineAlias, null ) );
            }

            return engines;
        }
        finally
        {
            if ( rs != null )
                try { rs.close(); } catch (Throwable ignored) {}
            if ( loadEngines != null )
                try { loadEngines.close(); } catch (Throwable ignored) {}
        }
    }

    //resolve for active engines
    private PmEngine resolveActiveEngine(final int engineId,
                                         final String engineName,
                                         final String hostname,
                                         final String engineAlias)
    {
        //refresh local
        if ( engineId == this.localEngine.getId() )
        {
                // The local engine is matched by id and returned as the same object, so callers
                // see its live state rather than a new object from the remote factory.
                return this.localEngine;
        }

        //refresh remote
        return IpmRemoteEngineFactory.newActiveEngine( this.notificationManager,
                                                       this.groupMessaging,
                                                       engineId,
                                                       engineName,
                                                       hostname,
                                                       engineAlias );
    }

    //resolve for inactive engines
    private PmEngine resolveInActiveEngine( final int engineId,
                                            final String engineName,
                                            final String hostname,
                                            final boolean wasActive,
                                            final String engineAlias,
                                            final PmEngine.Status status )
    {
        //refresh local
        if ( engineId == this.localEngine.getId() )
        {
                // As in resolveActiveEngine, the local engine is returned unchanged even when the
                // caller asks for FAILED, SHUTDOWN or UNACCESSIBLE, so this store never reports
                // the local node as down.
                return this.localEngine;
        }

        //refresh remote
        final PmEngine.Status statusResolved = ( status == null )
                                      ? (wasActive
                                         ? PmEngine.Status.FAILED
                                         : PmEngine.Status.SHUTDOWN)
                                      : status;

        // A non-null status always wins; only a null status lets wasActive choose FAILED or
        // SHUTDOWN.
        return IpmRemoteEngineFactory.newInActiveEngine( engineId, engineName, hostname, engineAlias, statusResolved );
    }

    //gets the collection of member names
    private Collection<String> getMemberNames()
    {
        final Collection<String> members;

        // Null groupMessaging marks single-node mode, where the list holds just the local engine's
        // member name.
        if ( this.groupMessaging != null )
            members = this.groupMessaging.getMembers();
        else
        {
            members = Collections.singletonList( IpmEngineInfo.toMemberName( this.localEngine ) );
        }

        return members;
    }


/////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Build the Queries  
     * 
     * @param dbType DbType
     * @return array of all queries, indexed by the query index constants
     */
    private static String[] buildQueries( final PmDbType dbType )
    {
        // Sized by the highest index, 13, giving 14 slots; any slot left unset stays null.
        final String queries[] = new String [ CLEANUP_EXT_LOCKS_QUERY_INDEX + 1 ];

        // build all parametrized queries
        queries[ SELECT_ENGINE_QUERY_INDEX ] = "select NAME, ALIAS, HOSTNAME from PE_ENGINE where ID = ?";
        // Default row-lock form using FOR UPDATE; the SQL Server branch replaces it and the DB2
        // branch extends it.
        queries[ LOCK_QUERY_INDEX ] = "select LOCK_NAME from PE_LOCKS where LOCK_NAME = 'MUTEX_RECOVERY' for update";
        // The @TRUE@, @FALSE@ and @NOW@ tokens stay in the text here; the whole array passes
        // through fixQueries with the db type before it is returned.
        queries[ INSERT_ENGINE_QUERY_INDEX ] = "insert into PE_ENGINE (ID, NAME, ALIAS, HOSTNAME, ACTIVE) values (?,?,?,?,@TRUE@)";
        queries[ DELETE_ENGINE_QUERY_INDEX ] = "delete from PE_ENGINE where ID = ?";
        queries[ DEACTIVATE_ENGINE_QUERY_INDEX ] = "update PE_ENGINE set ACTIVE = @FALSE@ where ID = ?";
        queries[ UPDATE_ALIAS_QUERY_INDEX ] = "update PE_ENGINE set ALIAS = ? where ID = ?";

        queries[ SELECT_LAST_ACTIVITY_QUERY_INDEX ] = "select LAST_ACTIVITY from PE_ENGINE where ID = ?";
        queries[ UPDATE_LAST_ACTIVITY_QUERY_INDEX ] = "update PE_ENGINE set LAST_ACTIVITY = @NOW@ where ID = ?";
        queries[ VALIDATE_CONNECTION_QUERY_INDEX ] = ImDbJdbcQueryUtil.getValidateConnectionQuery(dbType);
        // -1 is the no-owner value for ENGINE_ID in PE_LOCKS, shared with the external cleanup
        // query below.
        queries[ CLEAR_ENGINE_LOCKS_QUERY_INDEX ] = "update PE_LOCKS set ENGINE_ID = -1 where ENGINE_ID = ?";

        // The subquery compares against every PE_ENGINE id regardless of activity, so only locks
        // of deleted engines are freed.
        queries[ CLEANUP_EXT_LOCKS_QUERY_INDEX ] = "update PE_LOCKS set ENGINE_ID = -1 where ENGINE_ID != -1 and ENGINE_ID not in (select ID from PE_ENGINE)";

        queries[ SELECT_BY_ALIAS_QUERY_INDEX ] = "select ID, NAME, HOSTNAME from PE_ENGINE where ALIAS = ?";

        // Only the heartbeat-age expressions and the lock syntax differ by database. Each branch
        // must set both the active and the inactive query, and any type not listed fails.
        switch ( dbType )
        {
            case MARIADB:
            case MYSQL:

                // TIMEDIFF gives the time elapsed since LAST_ACTIVITY, and TIME_TO_SEC turns it
                // into seconds for the comparison with the bound threshold.
                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (TIME_TO_SEC(TIMEDIFF(current_timestamp, LAST_ACTIVITY)) <= ?)";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (TIME_TO_SEC(TIMEDIFF(current_timestamp, LAST_ACTIVITY)) > ?)";

                break;

            case SQLSERVER:

                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (DATEDIFF(second, LAST_ACTIVITY, current_timestamp) <= ?)";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (DATEDIFF(second, LAST_ACTIVITY, current_timestamp) > ?)";
                // Replaces the default FOR UPDATE text with the UPDLOCK table-hint form of the
                // same row lock.
                queries[ LOCK_QUERY_INDEX ] = "select LOCK_NAME from PE_LOCKS with (UPDLOCK) where LOCK_NAME = 'MUTEX_RECOVERY'";

                break;

            case ORACLE:

                // The threshold is turned into a day-to-second interval and compared with the time
                // elapsed since LAST_ACTIVITY.
                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (SYSDATE - LAST_ACTIVITY <= NUMTODSINTERVAL(?, 'SECOND'))";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (SYSDATE - LAST_ACTIVITY > NUMTODSINTERVAL(?, 'SECOND'))";

                break;

            case HSQLDB:

                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (DATEDIFF('ss', LAST_ACTIVITY, CURRENT_TIMESTAMP) <= ?)";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (DATEDIFF('ss', LAST_ACTIVITY, CURRENT_TIMESTAMP) > ?)";

                break;

            case POSTGRESQL:

                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (extract(epoch from(current_timestamp - LAST_ACTIVITY)) <= ?)";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (extract(epoch from(current_timestamp - LAST_ACTIVITY)) > ?)";

                break;

            case DB2:

                queries[ ACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ACTIVE = @TRUE@ and (TIMESTAMPDIFF(2,CHAR(cast(CURRENT TIMESTAMP as timestamp) - LAST_ACTIVITY)) <= ?)";
                queries[ INACTIVE_ENGINES_QUERY_INDEX ] = "select ID, NAME, HOSTNAME, ALIAS, ACTIVE from PE_ENGINE where ACTIVE = @FALSE@ or (TIMESTAMPDIFF(2,CHAR(cast(CURRENT TIMESTAMP as timestamp) - LAST_ACTIVITY)) > ?)";
                // Appends DB2's RS isolation clause to the default FOR UPDATE select instead of
                // replacing it.
                queries[ LOCK_QUERY_INDEX ] += " with RS";

                break;

            default:
                throw new IllegalStateException( "Unsupported DbType: " + dbType );
        }

        // The array returned by fixQueries is what the store keeps, so the local array is not used
        // after this call.
        return ImDbJdbcQueryUtil.fixQueries( dbType, queries );
    }

    //simple value class for engine data
    private static class SimpleEngineDO
    {
        /**
         * Immutable holder for one row of the by-id select, created only by loadEngineData.
         */
        final int id;
        final String name;
        final String alias;
        final String hostname;

        private SimpleEngineDO( final int id,
                                final String name,
                                final String alias,
                                final String hostname )
        {
            this.id = id;
            this.name = name;
            this.alias = alias;
            this.hostname = hostname;
        }
    }

}
