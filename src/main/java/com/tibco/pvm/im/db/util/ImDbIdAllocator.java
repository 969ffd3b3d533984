/*
 * Hands out blocks of ids from a named row of the PE_SEQUENCES table. The constructor only keeps
 * the runner and the sequence name. initialize picks the database-specific locking select, so it
 * must run before allocateIds; until then the select slot is still null. Each allocateIds call
 * runs one NextIdBlock through the atomic runner. The block reads the current value under a row
 * lock, writes it back advanced by the block size, and returns the first id of the block.
 */
package com.tibco.pvm.im.db.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.util.id.ImIdAllocator;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ImDbIdAllocator provides an implementation of ImIdAllocator reading ids from a sequence table with "allocateIds" api
 */
public class ImDbIdAllocator implements ImIdAllocator, IpmInitializeAware {

    /**
     * Reads and advances one sequence row. It holds the allocator's own queries array, so it sees
     * whatever initialize wrote there.
     */
    private static class NextIdBlock implements IpmDbBlock<Long> {
        final String sequenceName;
        final int blockSize;
        private final String[] queries;

        private NextIdBlock(String[] queries, String sequenceName, int blockSize) {
            this.queries = queries;
            this.sequenceName = sequenceName;
            this.blockSize = blockSize;
        }

        /**
         * Returns the first id of the reserved range. Example: a stored VALUE of 100 with
         * blockSize 10 writes 110 and returns 101, so the caller owns ids 101 through 110 and the
         * next call starts at 111. A missing sequence row throws RuntimeException before any
         * update. A blockSize of 0 leaves VALUE unchanged, so the next call returns the same id.
         */
        public Long nextId(Connection con, PmContext context) throws SQLException {
            PreparedStatement queryPeek = null;
            PreparedStatement queryUpdate = null;
            ResultSet rs = null;
            long value = 0;
            try {
                // The select locks the row, so a concurrent allocator waits here until this
                // transaction ends and cannot read the same value before the update below.
                queryPeek = con.prepareStatement(queries[SELECT_QUERY_INDEX]);
                queryPeek.setString(1, sequenceName);
                rs = queryPeek.executeQuery();
                if (rs.next()) {
                    value = rs.getLong(1);
                } else {
                    throw new RuntimeException(String.format("Sequence[%s] not found", sequenceName));
                }
                queryUpdate = con.prepareStatement(queries[UPDATE_QUERY_INDEX]);
                queryUpdate.setLong(1, value+blockSize);
                queryUpdate.setString(2, sequenceName);
                queryUpdate.executeUpdate();
            } finally {
                // Each close failure is swallowed so the remaining resources are still closed and
                // an exception from the try block is not replaced.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {}
                }
                if (queryPeek != null) {
                    try {
                        queryPeek.close();
                    } catch (Exception e) {}
                }
                if (queryUpdate != null) {
                    try {
                        queryUpdate.close();
                    } catch (Exception e) {}
                }
            }
            return value+1;
        }

        @Override
        public Long run (Connection connection, PmContext context) throws SQLException {
            return nextId(connection, context);
        }
    }

    final private IpmDbBlockRunner runner;
    final private String sequenceName;
    final private String[] queries = new String[2];

    private static final int SELECT_QUERY_INDEX = 0;
    private static final int UPDATE_QUERY_INDEX = 1;

    /**
     * Creates an ImDbIdAllocator
     * @param runnerManager                an IpmDbBlockRunnerManager
     * @param sequenceName                 name of the sequence to allocate ids from
     */
    public ImDbIdAllocator(IpmDbBlockRunnerManager runnerManager, String sequenceName) {
        this.runner = runnerManager.getAtomicRunner();
        this.sequenceName = sequenceName;
    }

    @Override
    public long allocateIds(int blockSize) {
        return (Long)runner.run(new NextIdBlock(queries, sequenceName, blockSize));
    }

    @Override
    public IpmInitializeAware.Priority getInitializationPriority() {
        return IpmInitializeAware.Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        IpmSystemSettings sysSettings = settingsManager.getSystemSettings();
        initQueries(sysSettings.getDbType());
    }

    /**
     * The update is the same for every database and only the locking select differs by dialect.
     * Any database type outside the seven listed fails initialization with IllegalStateException.
     */
    private void initQueries(PmDbType dbType) {

        queries[UPDATE_QUERY_INDEX] = "update PE_SEQUENCES set VALUE = ? where SEQUENCE_NAME = ?";

        switch (dbType) {
            case MYSQL:
            case HSQLDB:
            case POSTGRESQL:
            case DB2:
            case MARIADB: {
                queries[SELECT_QUERY_INDEX] = "select VALUE from PE_SEQUENCES where SEQUENCE_NAME = ? for update";
                break;
            }
            case SQLSERVER: {
                queries[SELECT_QUERY_INDEX] = "select VALUE from PE_SEQUENCES with (UPDLOCK, ROWLOCK, HOLDLOCK) where SEQUENCE_NAME = ?";
                break;
            }
            case ORACLE: {
                queries[SELECT_QUERY_INDEX] = "select VALUE from PE_SEQUENCES where SEQUENCE_NAME = ? for update of VALUE";
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported DbType: " + dbType);
            }
        }
    }
}
