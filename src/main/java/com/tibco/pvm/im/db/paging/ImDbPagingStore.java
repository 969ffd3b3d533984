/*
 * Stores the paged-out data of processes as blobs in PE_PROCESS_PAGING, one row per process id,
 * and runs each operation as an IpmDbBlock on the atomic runner. Every public call passes the
 * context saved by initialize, so initialize must run before any paging call. pageOut inserts a
 * row the first time and updates it after that. pageIn reads the blob back and flags the row as
 * paged in. delete only flags the row, cleanup later removes flagged rows in batches, and recover
 * drops every row of one engine. The SQL is built once per database type in the constructor.
 */
package com.tibco.pvm.im.db.paging;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.maintenance.ImDbRequiresCleanup;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.db.util.jdbc.ImDbJdbcQueryUtil;
import com.tibco.pvm.im.services.paging.ImPageable;
import com.tibco.pvm.im.services.paging.ImPagedDataProvider;
import com.tibco.pvm.im.services.paging.ImPagingStore;
import com.tibco.pvm.infra.services.settings.IpmMaintenanceSettings;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockUtil;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ImDbPagingStore implements ImDbRequiresCleanup, ImDbRecoverable, ImPagedDataProvider,
                ImPagingStore, IpmInitializeAware
{
    /**
     * Slot indexes into queries; buildQueries fills exactly these eight slots, 0 through 7.
     */
    private static final int INSERT_PAGED_DATA = 0;
    private static final int UPDATE_PAGED_DATA = 1;
    private static final int SELECT_PAGED_DATA = 2;
    private static final int UPDATE_PAGED_IN = 3;
    private static final int UPDATE_DELETED = 4;
    private static final int DELETE_BY_ENGINE = 5;
    private static final int DELETE_DELETED = 6;
    private static final int COUNT_DELETED = 7;

    final IpmDbBlockRunner runner;
    final String[] queries;

    /**
     * cleanupBatchSize is also formatted into the DELETE_DELETED SQL, so it must be assigned
     * before buildQueries runs. If the query build were moved above it, the statement would carry
     * a limit of 0.
     */
    private final int cleanupBatchSize;
    private final int cleanupBatchCount;

    /**
     * Null until initialize is called; pageOut dereferences it directly and every other call hands
     * it to the runner.
     */
    private PmContext pmContext;

    public ImDbPagingStore(IpmMaintenanceSettings settings, IpmDbBlockRunnerManager runnerManager)
    {
        runner = runnerManager.getAtomicRunner();

        cleanupBatchSize = settings.getIntValue("pvm.maintenance.processPagingCleanup.batchSize");
        cleanupBatchCount = settings.getIntValue("pvm.maintenance.processPagingCleanup.batchCount");
        queries = buildQueries(runner.getDbType());
    }

    @Override
    public Priority getInitializationPriority()
    {
        return IpmInitializeAware.Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager)
    {
        pmContext = context;
        Logger logger = context.getSysContext().getLogger();
        logger.trace( String.format("PVM: ProcessPaging - [CleanupBatchSize: %s, CleanupBatchCount: %s]",
                                     cleanupBatchSize, cleanupBatchCount));
    }

    /**
     * Soft delete: the DELETED flag is set and the row stays until cleanup removes it. A process
     * without a row is left unchanged, because the update matches nothing.
     */
    @Override
    public void delete(final ImPageable pageable)
    {
        final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
        {
            @Override
            public Void run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;

                try
                {
                    query = conn.prepareStatement(queries[UPDATE_DELETED]);
                    query.setLong(1, pageable.getProcessId());
                    query.executeUpdate();
                }
                finally
                {
                    if (query != null) try
                    {
                        query.close();
                    }
                    catch (Exception e) {}
                }
                return null;
            }
        };
        runner.run(pmContext, runnable);
    }

    @Override
    public void pageOut(final ImPageable pageable)
    {
        final long processId = pageable.getProcessId();
        final int engineId = pmContext.getLocalEngine().getId();
        pmContext.getSysContext().getLogger();

        // hasBeenPagedOut means a row already exists, so the data is updated in place. That update
        // also stamps PAGED_TIME and resets PAGED_IN and DELETED to false.
        if (pageable.hasBeenPagedOut())
        {
            // skip paging for processes already marked as deleted
            if (!isMarkedDeleted(processId))
            {
                // The deleted check runs as its own runner call before this one, and pageOutData
                // is skipped entirely for a process that is flagged as deleted.
                final Object pagedData = pageable.pageOutData(pmContext);
                final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
                {
                    @Override
                    public Void run(Connection conn, PmContext context) throws SQLException
                    {
                        // update the paged data
                        PreparedStatement queryUpdatePD = null;
                        try
                        {
                            queryUpdatePD = conn.prepareStatement(queries[UPDATE_PAGED_DATA]);
                            // The database type is passed so that PmDbLobUtil can bind the blob in
                            // the way the target database expects.
                            PmDbLobUtil.setBlob(queryUpdatePD, 1,
                                                PmDbLobUtil.createBlob(context, pagedData),
                                                runner.getDbType());
                            queryUpdatePD.setLong(2, processId);
                            queryUpdatePD.executeUpdate();
                        }
                        finally
                        {
                            if (queryUpdatePD != null) try
                            {
                                queryUpdatePD.close();
                            }
                            catch (Exception e) {}
                        }
                        return null;
                    }
                };

                runner.run(pmContext, runnable);
            }
        }
        // first time paging out data for process
        else
        {
            // First page-out: the row records the local engine id, which recover later uses to
            // drop this engine's rows, and PAGED_IN and DELETED both start false.
            final Object pagedData = pageable.pageOutData(pmContext);
            final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
            {
                @Override
                public Void run(Connection conn, PmContext context) throws SQLException
                {
                    // insert the paged data
                    PreparedStatement queryInsertPD = null;
                    try
                    {
                        queryInsertPD = conn.prepareStatement(queries[INSERT_PAGED_DATA]);
                        queryInsertPD.setLong(1, processId);
                        queryInsertPD.setInt(2, engineId);
                        PmDbLobUtil.setBlob(queryInsertPD, 3,
                                            PmDbLobUtil.createBlob(context, pagedData),
                                                runner.getDbType());
                        queryInsertPD.executeUpdate();
                    }
                    finally
                    {
                        if (queryInsertPD != null) try
                        {
                            queryInsertPD.close();
                        }
                        catch (Exception e) {}
                    }

                    return null;
                }
            };

            runner.run(pmContext, runnable);
        }
    }

    /**
     * Returns the deserialized blob, or null when the process has no row. Unlike pageIn, it leaves
     * PAGED_IN unchanged and does not hand the data to the pageable.
     */
    @Override
    public Object getPagedData(final ImPageable pageable)
    {
        final long processId = pageable.getProcessId();

        final IpmDbBlock<Object> runnable = new IpmDbBlock<Object>()
        {
            @Override
            public Object run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryGetData = null;
                ResultSet rs = null;
                try
                {
                    // retrieve the paged data
                    queryGetData = conn.prepareStatement(queries[SELECT_PAGED_DATA]);
                    queryGetData.setLong(1, processId);
                    rs = queryGetData.executeQuery();
                    if (rs.next())
                    {
                        final Blob defBlob = rs.getBlob(1);
                        // The pageable is cast to PmObject for deserialization, so it must also
                        // implement PmObject or the cast throws ClassCastException.
                        return PmDbLobUtil.getBlobAsObject(context, (PmObject) pageable, defBlob);
                    }
                    else
                    {
                        // no paged data for the process
                        return null;
                    }
                }
                finally
                {
                    if (rs != null) try
                    {
                        rs.close();
                    }
                    catch (Exception e) {}
                    if (queryGetData != null) try
                    {
                        queryGetData.close();
                    }
                    catch (Exception e) {}
                }
            }
        };
        return runner.run(pmContext, runnable);
    }

    /**
     * Counts the rows for this id that have DELETED true. A flagged row gives a count of 1 and
     * returns true; a missing or unflagged row gives 0 and returns false.
     */
    private Boolean isMarkedDeleted(final long processId)
    {
        final IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>()
        {
            @Override
            public Boolean run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryGetData = null;
                ResultSet rs = null;
                try
                {
                    // count the rows marked as deleted
                    queryGetData = conn.prepareStatement(queries[COUNT_DELETED]);
                    queryGetData.setLong(1, processId);
                    rs = queryGetData.executeQuery();
                    if (rs.next())
                    {
                        final long count = rs.getLong(1);
                        return count != 0;
                    }
                    else
                    {
                        return false;
                    }
                }
                finally
                {
                    if (rs != null) try
                    {
                        rs.close();
                    }
                    catch (Exception e) {}
                    if (queryGetData != null) try
                    {
                        queryGetData.close();
                    }
                    catch (Exception e) {}
                }
            }
        };
        return (Boolean) runner.run(pmContext, runnable);
    }


    /**
     * Only flips PAGED_IN to true; no data is read and the blob stays in the row.
     */
    @Override
    public void markedPagedIn(final ImPageable pageable)
    {
        final long processId = pageable.getProcessId();

        // now update as no longer paged out
        final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
        {
            @Override
            public Void run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryMarkPagedIn = null;
                try
                {
                    // mark as paged in
                    queryMarkPagedIn = conn.prepareStatement(queries[UPDATE_PAGED_IN]);
                    queryMarkPagedIn.setLong(1, processId);
                    queryMarkPagedIn.executeUpdate();
                }
                finally
                {
                    if (queryMarkPagedIn != null) try
                    {
                        queryMarkPagedIn.close();
                    }
                    catch (Exception e) {}
                }
                return null;
            }
        };
        runner.run(pmContext, runnable);
    }

    /**
     * Reading the data, restoring it into the pageable and flagging the row happen in one block.
     * The flag update runs even when no row was found, in which case it affects zero rows. The row
     * and its blob are kept.
     */
    @Override
    public void pageIn(final ImPageable pageable)
    {
        final long processId = pageable.getProcessId();

        final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>()
        {
            @Override
            public Void run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryGetData = null;
                PreparedStatement queryMarkPagedIn = null;
                ResultSet rs = null;
                try
                {
                    // retrieve the paged data
                    queryGetData = conn.prepareStatement(queries[SELECT_PAGED_DATA]);
                    queryGetData.setLong(1, processId);
                    rs = queryGetData.executeQuery();
                    if (rs.next())
                    {
                        final Blob defBlob = rs.getBlob(1);
                        final Object pagedData = PmDbLobUtil.getBlobAsObject(context, (PmObject) pageable, defBlob);
                        pageable.pageInData(context, pagedData);
                    }

                    // now update as no longer paged out
                    // mark as paged in
                    queryMarkPagedIn = conn.prepareStatement(queries[UPDATE_PAGED_IN]);
                    queryMarkPagedIn.setLong(1, processId);
                    queryMarkPagedIn.executeUpdate();
                }
                finally
                {
                    if (rs != null) try
                    {
                        rs.close();
                    }
                    catch (Exception e) {}
                    if (queryGetData != null) try
                    {
                        queryGetData.close();
                    }
                    catch (Exception e) {}
                    if (queryMarkPagedIn != null) try
                    {
                        queryMarkPagedIn.close();
                    }
                    catch (Exception e) {}
                }
                return null;
            }
        };

        runner.run(pmContext, runnable);
    }

    /**
     * Uses the caller's connection instead of the runner, so the delete happens within the
     * recovery's own connection handling.
     */
    private void deleteEngineRows(Connection connection, int engineId)
            throws SQLException
    {
        PreparedStatement query = null;

        try
        {
            query = connection.prepareStatement(queries[DELETE_BY_ENGINE]);
            query.setInt(1, engineId);
            query.executeUpdate();
        }
        finally
        {
            if (query != null) try
            {
                query.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Each block run deletes flagged rows, at most cleanupBatchSize per statement except on
     * HSQLDB. IpmDbBlockUtil.bulkDelete receives the block together with the batch count and size,
     * and its int result is returned.
     */
    @Override
    public int cleanup()
    {
        final IpmDbBlock<Integer> runnable = new IpmDbBlock<Integer>()
        {
            @Override
            public Integer run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement queryCleanup = null;
                try
                {
                    queryCleanup = conn.prepareStatement(queries[DELETE_DELETED]);
                    return queryCleanup.executeUpdate();
                }
                finally
                {
                    if (queryCleanup != null) try
                    {
                        queryCleanup.close();
                    }
                    catch (Exception e) {}
                }
            }
        };

        return IpmDbBlockUtil.bulkDelete(runner, runnable, cleanupBatchCount, cleanupBatchSize);
    }

    @Override
    public void recover(Connection connection, IpmRecoveryContext recoveryContext) throws SQLException
    {
        // Every paging row written by the recovered engine is deleted, whatever its PAGED_IN or
        // DELETED flags.
        deleteEngineRows(connection,  recoveryContext.getEngine().getId());
    }

    private String[] buildQueries(PmDbType dbType)
    {
        final String[] queries = new String[8];
        queries[INSERT_PAGED_DATA] =
                "insert into PE_PROCESS_PAGING (PROCESS_ID, ENGINE_ID, PAGED_DATA, PAGED_IN, DELETED) " +
                "values (?, ?, ?, @FALSE@, @FALSE@)";

        queries[UPDATE_PAGED_DATA] =
                "update PE_PROCESS_PAGING set PAGED_DATA = ?, PAGED_TIME = @NOW@, PAGED_IN = @FALSE@, DELETED = @FALSE@ where PROCESS_ID = ?";

        queries[SELECT_PAGED_DATA] =
                "select PAGED_DATA from PE_PROCESS_PAGING where PROCESS_ID = ?";

        queries[UPDATE_PAGED_IN] =
                "update PE_PROCESS_PAGING set PAGED_IN = @TRUE@ where PROCESS_ID = ?";

        queries[UPDATE_DELETED] =
                "update PE_PROCESS_PAGING set DELETED = @TRUE@ where PROCESS_ID = ?";

        queries[DELETE_BY_ENGINE] =
                "delete from PE_PROCESS_PAGING where ENGINE_ID = ?";

        // Generic form that every branch of the switch overwrites; a type without a branch fails
        // in the default case instead.
        queries[DELETE_DELETED] =
                "delete from PE_PROCESS_PAGING where DELETED = @TRUE@";

        queries[COUNT_DELETED] =
                "select count(pp.PROCESS_ID) from PE_PROCESS_PAGING pp where pp.PROCESS_ID = ? and pp.DELETED = @TRUE@";

        // DELETE_DELETED query based on SQL limitations of target DB
        switch (dbType)
        {
        // DB2 limits the delete through a fetch-first subselect; with a batch size of 500 it
        // deletes at most 500 flagged rows.
        case DB2:
            queries[DELETE_DELETED] =
                    String.format("delete from (select * FROM PE_PROCESS_PAGING where DELETED = @TRUE@ fetch first %d rows only)",
                                  cleanupBatchSize);
            break;

        // No row limit here, so a single statement can remove every flagged row.
        case HSQLDB:
            queries[DELETE_DELETED] =
                    "delete from PE_PROCESS_PAGING where DELETED = @TRUE@";
            break;

        case MARIADB: // fall through
        // MARIADB falls through to MySQL's form, with a limit clause placed directly on the
        // delete.
        case MYSQL:
            queries[DELETE_DELETED] =
                    String.format("delete from PE_PROCESS_PAGING where DELETED = @TRUE@ limit %d",
                                   cleanupBatchSize);
            break;

        case ORACLE:
            queries[DELETE_DELETED] =
                    String.format("delete from PE_PROCESS_PAGING where DELETED = @TRUE@ and rownum <= %d",
                            cleanupBatchSize);
            break;

        // PostgreSQL's DELETE has no LIMIT, so the limit is applied to a subselect of process ids
        // instead.
        case POSTGRESQL:
            queries[DELETE_DELETED] =
                    String.format("delete from PE_PROCESS_PAGING where PROCESS_ID in (select PROCESS_ID from PE_PROCESS_PAGING where DELETED = @TRUE@ limit %d)",
                                         cleanupBatchSize);
            break;

        // SQL Server limits the delete with TOP; with a batch size of 500 this becomes delete
        // TOP(500).
        case SQLSERVER:
            queries[DELETE_DELETED] =
                    String.format("delete TOP(%d) from PE_PROCESS_PAGING where DELETED = @TRUE@",
                            cleanupBatchSize);
            break;

        // Any other database type makes the constructor throw, so no store is built for it.
        default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
        }

        // The array returned by fixQueries, not the raw templates, is what the constructor stores
        // in queries.
        return ImDbJdbcQueryUtil.fixQueries(dbType, queries);
    }

}
