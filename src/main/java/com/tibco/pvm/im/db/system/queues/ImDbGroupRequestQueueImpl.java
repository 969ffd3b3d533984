/*
 * Implements a database-backed group request queue over table PE_RQ_GROUP, whose rows move from
 * READY to ACQUIRED to DONE and are then deleted. submit inserts READY rows, and bulkPeekAndLock
 * claims up to fetchLimit READY rows for one engine, taking the highest PRIORITY first and then
 * the lowest ID. dispose marks a row DONE, and cleanup deletes DONE rows in batches. resubmit, and
 * recover through it, return an engine's ACQUIRED rows to READY, while releaseWithNewPriority does
 * this for one row. Every SQL statement is built once in the constructor for the configured
 * database type.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.api.util.IpmPriority;
import com.tibco.pvm.infra.services.settings.IpmMaintenanceSettings;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockUtil;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ImDbGroupRequestQueueImpl implements ImDbGroupRequestQueue, ImDbRecoverable, IpmInitializeAware
{
    /**
     * Also the peek row limit, held in fetchLimit. The Oracle peek uses ROWNUM up to this value,
     * so it returns at most fetchLimit rows per call.
     */
    private static final int BATCH_SIZE = 5;
    /**
     * Status codes are read once from the enum. They are spliced into the SQL text as literals and
     * also bound as parameters, so the table's STATUS values must match these codes.
     */
    private static final short STATUS_READY = ImDbRequestStatus.READY.toCode();
    private static final short STATUS_ACQUIRED = ImDbRequestStatus.ACQUIRED.toCode();
    private static final short STATUS_DONE = ImDbRequestStatus.DONE.toCode();

    /**
     * Slots in the queries array. getQueries fills every slot, using a database-specific form for
     * QUERY_PEEK and QUERY_CLEANUP.
     */
    private static final int QUERY_PEEK = 0;
    private static final int QUERY_LOCK = 1;
    private static final int QUERY_INSERT = 2;
    private static final int QUERY_RESUBMIT = 3;
    private static final int QUERY_DISPOSE = 4;
    private static final int QUERY_CLEANUP = 5;
    private static final int QUERY_RELEASE = 6;

    private final IpmDbBlockRunner blockRunner;
    private final ImIdGenLong idGenerator;

    /**
     * Row limit baked into the peek SQL. It is always BATCH_SIZE, so one bulkPeekAndLock call
     * returns at most 5 items.
     */
    private final int fetchLimit;
    /**
     * Read from the maintenance settings. cleanupBatchSize caps each DONE-row delete on most
     * databases, and cleanupBatchCount is passed to IpmDbBlockUtil.bulkDelete.
     */
    private final int cleanupBatchSize;
    private final int cleanupBatchCount;

    private String[] queries;

    /**
     * Set only by initialize and passed to the block runner by bulkPeekAndLock,
     * releaseWithNewPriority and cleanup. Until initialize runs it is null.
     */
    private PmContext context;

    public ImDbGroupRequestQueueImpl(final IpmMaintenanceSettings settings, final ImIdGenLong idGen, final IpmDbBlockRunnerManager runnerManager)
    {
        // These fields must be assigned before getQueries is called below, because the query
        // strings read fetchLimit and cleanupBatchSize through String.format.
        fetchLimit = BATCH_SIZE;

        idGenerator = idGen;
        blockRunner = runnerManager.getAtomicRunner();

        cleanupBatchSize = settings.getIntValue("pvm.maintenance.groupRQCleanup.batchSize");
        cleanupBatchCount = settings.getIntValue("pvm.maintenance.groupRQCleanup.batchCount");

        queries = getQueries(blockRunner.getDbType());
    }

    @Override
    public Priority getInitializationPriority()
    {
        return Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager)
    {
        // Keeps the session context for the methods that run their own database blocks, and logs
        // the effective batch settings at trace level.
        this.context = context;
        Logger logger = context.getSysContext().getLogger();
        logger.trace(String.format("PVM: GroupRequestQueue - [BatchSize: %s, CleanupBatchSize: %s, CleanupBatchCount: %s]",
                BATCH_SIZE, cleanupBatchSize, cleanupBatchCount));
    }

    /**
     * Runs the peek-and-lock as one block on the runner's own connection, so the select and the
     * status updates share a connection. It returns the claimed items, or an empty list if no row
     * is READY.
     */
    @Override
    public List<ImDbRequestItem> bulkPeekAndLock(final int engineId)
    {
        IpmDbBlock<List<ImDbRequestItem>> runnable = new IpmDbBlock<List<ImDbRequestItem>>()
        {
            @Override
            public List<ImDbRequestItem> run(Connection conn, PmContext context) throws SQLException
            {
                return peekAndLockItems(conn, engineId);
            }
        };

        return blockRunner.run(context, runnable);
    }

    private List<ImDbRequestItem> peekAndLockItems(Connection conn, int engineId) throws SQLException
    {
        PreparedStatement queryPeek = null;
        PreparedStatement queryLock = null;
        ResultSet rs = null;

        List<ImDbRequestItem> items = new ArrayList<ImDbRequestItem>(BATCH_SIZE);

        try
        {
            queryPeek = conn.prepareStatement(queries[QUERY_PEEK]);

            rs = queryPeek.executeQuery();

            // With no READY rows the lock statement is never prepared and the list stays empty.
            if (rs.next())
            {
                queryLock = conn.prepareStatement(queries[QUERY_LOCK]);
                do
                {
                    // Column positions follow the select list of QUERY_PEEK. PRIORITY is not
                    // selected, so items built here carry priority -1.
                    long requestId = rs.getLong(1);
                    short requestType = rs.getShort(2);
                    long ownerModuleId = rs.getLong(3);
                    long datum1 = rs.getLong(4);
                    long datum2 = rs.getLong(5);
                    long datum3 = rs.getLong(6);

                    ImDbRequestItem rqItem = new ImDbRequestItem(requestId, requestType, ownerModuleId,
                                                                 datum1, datum2, datum3);
                    items.add(rqItem);

                    // Each peeked row gets its own batched update that sets ACQUIRED and the given
                    // engine id. The peek's row locks keep other engines from claiming the same
                    // rows while the transaction is open.
                    queryLock.setInt(1, engineId);
                    queryLock.setLong(2, requestId);
                    queryLock.addBatch();
                }
                while (rs.next());

                queryLock.executeBatch();
                queryLock.close();
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ignored)
                {
                }
            }

            if (queryPeek != null)
            {
                try
                {
                    queryPeek.close();
                }
                catch (Exception ignored)
                {
                }
            }

            if (queryLock != null)
            {
                try
                {
                    queryLock.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        // Items come back in peek order. For READY rows with ID 7 and priority 2, ID 3 and
        // priority 5, and ID 9 and priority 5, the order is 3, 9, 7.
        return items;
    }

    /**
     * Runs on the caller's connection, so the DONE status commits with the caller's transaction.
     * The row stays in the table until cleanup deletes it.
     */
    @Override
    public void dispose(Connection connection, long requestId) throws SQLException
    {
        PreparedStatement queryDispose = null;

        try
        {
            queryDispose = connection.prepareStatement(queries[QUERY_DISPOSE]);

            queryDispose.setShort(1, STATUS_DONE);
            queryDispose.setLong(2, requestId);
            queryDispose.executeUpdate();
        }
        finally
        {
            if (queryDispose != null)
            {
                try
                {
                    queryDispose.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    /**
     * Inserts one row per item through the caller's connection, preparing and closing a statement
     * for each. A failure on one item throws and leaves the earlier inserts to the caller's
     * transaction. An empty list inserts nothing.
     */
    @Override
    public void submit(Connection connection, List<ImDbRequestItem> requestItems) throws SQLException
    {
        PreparedStatement queryUpdateStatus = null;
        for (ImDbRequestItem requestItem : requestItems)
        {
            try
            {
                queryUpdateStatus = connection.prepareStatement(queries[QUERY_INSERT]);
                // The item's own id is ignored. Each row gets a fresh id from the generator, which
                // also decides FIFO order among rows of equal priority.
                long id = idGenerator.nextId();
                queryUpdateStatus.setLong(1, id);
                queryUpdateStatus.setShort(2, ImDbRequestStatus.READY.toCode());
                queryUpdateStatus.setShort(3, requestItem.getPriority());
                queryUpdateStatus.setShort(4, requestItem.getRequestType());
                queryUpdateStatus.setLong(5, requestItem.getOwnerModuleId());
                queryUpdateStatus.setLong(6, requestItem.getDatum1());
                queryUpdateStatus.setLong(7, requestItem.getDatum2());
                queryUpdateStatus.setLong(8, requestItem.getDatum3());
                queryUpdateStatus.executeUpdate();
            }
            finally
            {
                if (queryUpdateStatus != null)
                {
                    try
                    {
                        queryUpdateStatus.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
    }

    /**
     * Returns every ACQUIRED row owned by the engine to READY, clears its owner and raises it to
     * HIGH priority, so the rows are peeked ahead of normal work. Rows in other states are
     * untouched.
     */
    @Override
    public void resubmit(Connection conn, int engineId) throws SQLException
    {
        PreparedStatement queryResbumit = null;
        try
        {
            queryResbumit = conn.prepareStatement(queries[QUERY_RESUBMIT]);

            queryResbumit.setShort(1, IpmPriority.HIGH.toCode());
            queryResbumit.setInt(2, engineId);
            queryResbumit.executeUpdate();
        }
        finally
        {
            if (queryResbumit != null)
            {
                try
                {
                    queryResbumit.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    /**
     * Puts a single row back to READY with no owner and the given priority. Unlike resubmit, it
     * does not check the current status and runs in its own block rather than on a caller's
     * connection.
     */
    @Override
    public void releaseWithNewPriority(final long requestId, final short newPriority)
    {
        IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
        {
            @Override
            public Void run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryRelease = null;
                try
                {
                    queryRelease = conn.prepareStatement(queries[QUERY_RELEASE]);

                    queryRelease.setShort(1, newPriority);
                    queryRelease.setLong(2, requestId);
                    queryRelease.executeUpdate();
                }
                finally
                {
                    if (queryRelease != null)
                    {
                        try
                        {
                            queryRelease.close();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
                return null;
            }
        };

        blockRunner.run(context, runnable);
    }

    /**
     * Each run of the block executes one delete of DONE rows and returns the number of rows
     * removed.
     */
    @Override
    public int cleanup()
    {
        IpmDbBlock<Integer> runnable = new IpmDbBlock<Integer>()
        {
            @Override
            public Integer run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryCleanup = null;
                try
                {
                    queryCleanup = conn.prepareStatement(queries[QUERY_CLEANUP]);

                    return queryCleanup.executeUpdate();
                }
                finally
                {
                    if (queryCleanup != null)
                    {
                        try
                        {
                            queryCleanup.close();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
            }
        };

        // Batch count and size come from the maintenance settings.
        return IpmDbBlockUtil.bulkDelete(blockRunner, runnable, cleanupBatchCount, cleanupBatchSize);
    }

    /**
     * Recovery for an engine is the same as resubmit on the supplied connection, so requests it
     * had claimed become available to any engine.
     */
    @Override
    public void recover(Connection connection, IpmRecoveryContext recoveryContext) throws SQLException
    {
        resubmit(connection, recoveryContext.getEngine().getId());
    }

    /**
     * Builds the SQL text for the given database. Shared statements are plain strings, while the
     * peek and cleanup statements use each dialect's row limit and locking syntax. Any database
     * type not listed throws IllegalStateException, which fails construction.
     */
    protected String[] getQueries(PmDbType dbType)
    {
        String[] queries = new String[8];

        queries[QUERY_LOCK] =
                "update PE_RQ_GROUP set STATUS = " + STATUS_ACQUIRED + ", OWNER_ENGINE_ID = ? where ID = ?";

        queries[QUERY_DISPOSE] =
                "update PE_RQ_GROUP set STATUS = ? where ID = ?";

        // New rows have OWNER_ENGINE_ID -1, the same value resubmit and release use for a row that
        // no engine owns.
        queries[QUERY_INSERT] =
                "INSERT into PE_RQ_GROUP (ID, STATUS, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3, OWNER_ENGINE_ID)" +
                        " values (?,?,?,?,?,?,?,?,-1)";

        queries[QUERY_RESUBMIT] =
                "update PE_RQ_GROUP set PRIORITY = ?, STATUS = " + STATUS_READY + ", OWNER_ENGINE_ID = -1 " +
                        " where OWNER_ENGINE_ID = ? and STATUS = " + STATUS_ACQUIRED;

        queries[QUERY_RELEASE] =
                "update PE_RQ_GROUP set STATUS = " + STATUS_READY + ", OWNER_ENGINE_ID = -1, PRIORITY = ? where ID = ?";

        switch (dbType)
        {
            case MYSQL:
            case MARIADB:
                // MySQL and MariaDB use LIMIT with FOR UPDATE, which locks the selected rows until
                // the transaction ends.
                queries[QUERY_PEEK] =
                        String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP where STATUS = "
                                + STATUS_READY + " order by PRIORITY desc, ID limit %d for update", fetchLimit);

                queries[QUERY_CLEANUP] = String.format("delete from PE_RQ_GROUP where STATUS = " + STATUS_DONE + " limit %d", cleanupBatchSize);

                break;
            case SQLSERVER:
                // UPDLOCK holds update locks on the selected rows, and READPAST skips rows that
                // other transactions have locked. Concurrent engines therefore take different rows
                // instead of waiting.
                queries[QUERY_PEEK] =
                        String.format("select TOP %d ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP " +
                                "with (UPDLOCK, READPAST) where STATUS = " + STATUS_READY + " order by PRIORITY desc, ID", fetchLimit);

                queries[QUERY_CLEANUP] = String.format("delete TOP(%d) PE_RQ_GROUP where STATUS = " + STATUS_DONE, cleanupBatchSize);

                break;
            case ORACLE:
                // ROWNUM is assigned before ORDER BY is applied, so the ordered select is nested
                // before ROWNUM cuts it to fetchLimit IDs. The outer select then locks those rows.
                queries[QUERY_PEEK] =
                        String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP " +
                                "where ID in ( " +
                                "select ID FROM ( select ID FROM PE_RQ_GROUP where STATUS = " + STATUS_READY
                                + " order by PRIORITY desc, ID ) " +
                                " where ROWNUM <= %d) for update of STATUS", fetchLimit);

                queries[QUERY_CLEANUP] = String.format("delete PE_RQ_GROUP where STATUS = " + STATUS_DONE +
                        " and rownum <= %d", cleanupBatchSize);

                break;

            case HSQLDB:
                queries[QUERY_PEEK] =
                        String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP where STATUS = "
                                + STATUS_READY + " order by PRIORITY desc, ID limit %d for update", fetchLimit);

                // On HSQLDB the cleanup delete has no row limit, so a single run removes every
                // DONE row.
                queries[QUERY_CLEANUP] = "delete from PE_RQ_GROUP where STATUS = " + STATUS_DONE;

                break;

            case POSTGRESQL:
                queries[QUERY_PEEK] =
                        String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP where STATUS = "
                                + STATUS_READY + " order by PRIORITY desc, ID limit %d for update", fetchLimit);

                // The row cap is applied in a subquery of IDs, with the outer delete matching on
                // those IDs.
                queries[QUERY_CLEANUP] = String.format("delete from PE_RQ_GROUP where ID in " +
                        "(select ID from PE_RQ_GROUP where STATUS = " + STATUS_DONE + " limit %d)", cleanupBatchSize);

                break;
            case DB2:
                queries[QUERY_PEEK] =
                        String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 FROM PE_RQ_GROUP where STATUS = "
                                + STATUS_READY + " order by PRIORITY desc, ID fetch first %d rows only for update", fetchLimit);

                // DB2 deletes from a fullselect that is capped with FETCH FIRST.
                queries[QUERY_CLEANUP] = String.format("delete from (select * FROM PE_RQ_GROUP where STATUS = " + STATUS_DONE +
                        " fetch first %d rows only)", cleanupBatchSize);

                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }

        return queries;
    }
}
