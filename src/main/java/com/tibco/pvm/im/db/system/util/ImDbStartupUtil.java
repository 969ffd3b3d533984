/*
 * Serializes startup work among processes that share one database by row-locking the MUTEX_STARTUP
 * row in PE_LOCKS, and uses that lock to read or assign the system UUID and group name kept in row
 * ID 1 of PE_SYSTEM. Both entry points wrap their JDBC work in an IpmDbBlock run by the atomic
 * runner, so the lock lasts until that block's transaction ends. The SQL is built once per
 * database type in the constructor and looked up by the index constants. run also notifies
 * registered group-lock listeners while the lock is held, and the IN_STARTUP flag makes nested run
 * calls execute directly instead of locking again.
 */
package com.tibco.pvm.im.db.system.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.group.IpmGroupLocker;
import com.tibco.pvm.infra.system.main.IpmSystemIdGenerator;
import com.tibco.pvm.infra.system.main.IpmSystemInfo;
import com.tibco.pvm.infra.system.util.IpmStartupRunner;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImDbStartupUtil implements IpmGroupLocker, IpmSystemIdGenerator, IpmStartupRunner
{
    // Query indexes
    private static final int QUERY_LOCK_INDEX = 0;

    private static final int QUERY_SELECT_SYSTEM_INDEX = 1;

    private static final int QUERY_INSERT_SYSTEM_INDEX = 2;

    private static final int QUERY_UPDATE_GROUP_INDEX = 3;

    // Main properties
    private final IpmDbBlockRunner runner;

    /**
     * Four SQL strings, filled by buildQueries and addressed only through the QUERY_*_INDEX
     * constants, so a new query needs both a new constant and a larger array.
     */
    private final String[] queries;

    /**
     * Notified in registration order; a listener added twice is notified twice, and remove drops
     * only one occurrence.
     */
    private final List<IpmGroupLockListener> groupLockListeners;

    // Constructors
    public ImDbStartupUtil(IpmDbBlockRunnerManager runnerManager)
    {
        this.runner = runnerManager.getAtomicRunner();
        // The lock syntax depends on the dialect, so the queries must match the database type of
        // the runner that executes them.
        this.queries = buildQueries(runner.getDbType());
        this.groupLockListeners = new ArrayList<IpmGroupLockListener>();
    }

    // IpmSystemIdGenerator methods
    public IpmSystemInfo getOrCreateSystemUUID(PmContext context, final String groupName)
    {
        // Checked before any database work, so a missing group name never opens a transaction.
        if (groupName == null)
        {
            throw new IllegalStateException("GroupName not specified when creating system");
        }

        IpmDbBlock runnable = new IpmDbBlock<IpmSystemInfo>()
        {

            @Override
            public IpmSystemInfo run(Connection conn, PmContext context) throws SQLException
            {
                // Block - start
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    int index;

                    // 1. Grab the mutex
                    query = conn.prepareStatement(queries[QUERY_LOCK_INDEX]);
                    rs = query.executeQuery();
                    rs.close();
                    query.close();

                    // 2. Read the stored system id and group
                    query = conn.prepareStatement(queries[QUERY_SELECT_SYSTEM_INDEX]);
                    rs = query.executeQuery();

                    String uuid = null;
                    String storedGroupName = null;

                    // Only the first row is read; with no row, uuid stays null and the
                    // UUID-assignment branch runs.
                    if (rs.next())
                    {
                        index = 1;
                        uuid = rs.getString(index++);
                        storedGroupName = rs.getString(index++);
                    }
                    rs.close();
                    query.close();

                    // Three cases: no UUID stores a new random UUID together with groupName; a
                    // UUID without a group stores groupName only; with both present nothing is
                    // written, so a stored group "A" is kept even when groupName is "B".
                    if (uuid == null)
                    {
                        // Generate a new UUID
                        uuid = UUID.randomUUID().toString();
                        query = conn.prepareStatement(queries[QUERY_INSERT_SYSTEM_INDEX]);
                        index = 1;
                        query.setString(index++, uuid);
                        query.setString(index++, groupName);
                        query.executeUpdate();

                        storedGroupName = groupName;
                    }
                    else if (storedGroupName == null)
                    {
                        // System exists without a group name, so store it
                        query = conn.prepareStatement(queries[QUERY_UPDATE_GROUP_INDEX]);
                        index = 1;
                        query.setString(index++, groupName);
                        query.executeUpdate();

                        storedGroupName = groupName;
                    }

                    // The group returned is the stored one, which may differ from the groupName
                    // argument.
                    return new IpmSystemInfo(uuid, storedGroupName);
                }
                finally
                {
                    // Block - finish
                    if (query != null)
                    {
                        try
                        {
                            query.close();
                        }
                        catch (Exception ex)
                        {
                            // Ignore
                        }
                    }
                    if (rs != null)
                    {
                        try
                        {
                            rs.close();
                        }
                        catch (Exception ex)
                        {
                            // Ignore
                        }
                    }
                }
            }
        };

        // The raw IpmDbBlock type makes runner.run return an untyped result, hence the cast.
        return (IpmSystemInfo)runner.run(context, runnable);
    }

    // IpmStartupRunner methods
    @Override
    public void run(PmContext context, final Runnable runnable)
    {
        // DB-specific Block - start
        if (IN_STARTUP.get() == null)
        {
            // Set before the block runs, so any call to run made by the wrapped runnable on this
            // path sees the flag and takes the else branch instead of locking again.
            IN_STARTUP.set(true);

            IpmDbBlock jdbcRunnable = new IpmDbBlock<Void>()
            {
                @Override
                public Void run(Connection conn, PmContext context) throws SQLException
                {
                    // MUTEX - Start
                    PreparedStatement query = null;
                    ResultSet rs = null;
                    try
                    {
                        // 1. Grab the mutex
                        query = conn.prepareStatement(queries[QUERY_LOCK_INDEX]);
                        // The query is run only for its locking side effect; its rows are not
                        // needed.
                        rs = query.executeQuery();
                        rs.close();

                        // Notify listeners that the group is locked
                        notifyGroupLockListeners(true);

                        // Listeners hear "locked" before the runnable and "unlocked" in a finally,
                        // so they are told even when the runnable throws, and both calls happen
                        // while the row lock is still held.
                        try
                        {
                            runnable.run();
                        }
                        finally
                        {
                            notifyGroupLockListeners(false);
                        }

                    }
                    finally
                    {
                        // MUTEX - Finish
                        if (query != null)
                        {
                            try
                            {
                                query.close();
                            }
                            catch (Exception ex)
                            {
                                // Ignore
                            }
                        }
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (Exception ex)
                            {
                                // Ignore
                            }
                        }
                    }
                    return null;
                }
            };

            try
            {
                runner.run(context, jdbcRunnable);
            }
            finally
            {
                // Cleared in a finally so that a failed startup does not leave later calls
                // skipping the lock.
                IN_STARTUP.remove();
            }
        }
        else
        {
            // Nested call: it already runs under the outer lock, so it gets no transaction of its
            // own and no listener notification.
            runnable.run();
        }

    }

    // IpmGroupLocker methods
    private void notifyGroupLockListeners(boolean locked)
    {
        for (IpmGroupLockListener glListener : groupLockListeners)
        {
            if (locked)
            {
                glListener.groupLocked();
            }
            else
            {
                glListener.groupUnLocked();
            }
        }
    }

    public void addGroupLockListener(IpmGroupLockListener listener)
    {
        groupLockListeners.add(listener);
    }

    public void removeGroupLockListener(IpmGroupLockListener listener)
    {
        groupLockListeners.remove(listener);
    }

    // METHODS
    private static String[] buildQueries(PmDbType dbType)
    {
        // One slot per index constant, 0 to 3.
        String[] queries = new String[4];

        // Lock
        queries[QUERY_LOCK_INDEX] = "select LOCK_NAME from PE_LOCKS where LOCK_NAME = 'MUTEX_STARTUP' for update";

        // Select system
        queries[QUERY_SELECT_SYSTEM_INDEX] = "select UUID, GROUP_NAME from PE_SYSTEM where ID = 1";

        // Set system id and group
        queries[QUERY_INSERT_SYSTEM_INDEX] = "update PE_SYSTEM set UUID = ?, GROUP_NAME = ? where ID = 1";

        // Update group
        queries[QUERY_UPDATE_GROUP_INDEX] = "update PE_SYSTEM set GROUP_NAME = ? where ID = 1";

        // Alter SQL based on DB Type
        switch (dbType)
        {
        // SQL Server does not accept FOR UPDATE here, so the lock is taken through the UPDLOCK
        // table hint instead.
        case SQLSERVER:
            // Change lock to an UPDLOCK
            queries[QUERY_LOCK_INDEX] = "select LOCK_NAME from PE_LOCKS with (UPDLOCK) where LOCK_NAME = 'MUTEX_STARTUP'";
            break;
        // Result for DB2: "... where LOCK_NAME = 'MUTEX_STARTUP' for update with RS", adding the
        // read-stability isolation clause.
        case DB2:
            // Append the RS isolation clause
            queries[QUERY_LOCK_INDEX] += " with RS";
            break;
        // All other types keep the standard FOR UPDATE form.
        default:
            break;
        }

        return queries;
    }

}
