/*
 * Hands out blocks of numeric IDs from a named row in PE_SEQUENCES. Each allocateIds call runs a
 * NextIdBlock through the TxRunner. The block reads the row's VALUE under a row lock, writes VALUE
 * plus the block size back, and returns the first ID of the block. The select statement is chosen
 * once per allocator from the database type, while every type uses the same update. Both live in
 * the queries array that each NextIdBlock reads.
 */
package com.tibco.pvm.im.db.tools.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Requests blocks of sequence IDs from the PE_SEQUENCES table
 */
public class DbIdAllocator {

    private static final int SELECT_INDEX = 0;
    private static final int UPDATE_INDEX = 1;

    private final TxRunner txRunner;
    private final String sequenceName;
    /**
     * Indexed by SELECT_INDEX and UPDATE_INDEX and filled by initQueries before any block runs.
     */
    private final String queries[] = new String[2];

    public DbIdAllocator(TxRunner blockRunner, String sequenceName) {
        // Queries are set up before the fields are assigned, so an unsupported type fails
        // construction with IllegalStateException.
        initQueries(blockRunner.getDbType());
        this.txRunner = blockRunner;
        this.sequenceName = sequenceName;
    }

    public long allocateIds(int blockSize) {
        // Example: with VALUE 100 and blockSize 50, the row becomes 150 and 101 is returned, so
        // the caller owns IDs 101 through 150.
        return txRunner.run(new NextIdBlock(queries,sequenceName,blockSize)).longValue();
    }

    private void initQueries(DbType dbType) {
        queries[UPDATE_INDEX] = "update PE_SEQUENCES set VALUE = ? where SEQUENCE_NAME = ?";
        switch (dbType) {
        case MYSQL:
        case HSQLDB:
        case POSTGRESQL:
        case DB2:
        case MARIADB:
            // FOR UPDATE locks the row it reads, so a concurrent allocation of the same sequence
            // waits until this transaction finishes instead of reading the same VALUE.
            queries[SELECT_INDEX] = "select VALUE from PE_SEQUENCES where SEQUENCE_NAME = ? for update";
            break;
        case SQLSERVER:
            // NOTE: use HOLD LOCK so that lock is held until commit; otherwise it releases after query
            queries[SELECT_INDEX] = "select VALUE from PE_SEQUENCES with (UPDLOCK, ROWLOCK, HOLDLOCK) where SEQUENCE_NAME = ?";
            break;
        case ORACLE:
            queries[SELECT_INDEX] = "select VALUE from PE_SEQUENCES where SEQUENCE_NAME = ? for update of VALUE";
            break;
        default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
    }

    /**
     * Reads the current value of a sequence with a row lock and advances it by the block size.
     *
     * Returns the first ID of the allocated block (the previous value plus one).
     */
    private static class NextIdBlock implements DbBlock<Long> {
        private final String queries[];
        final String sequenceName;
        final int blockSize;

        private NextIdBlock(String queries[], String sequenceName, int blockSize) {
            this.queries = queries;
            this.sequenceName = sequenceName;
            this.blockSize = blockSize;
        }

        public Long fetchNextValue(Connection con) throws SQLException {
            PreparedStatement queryPeek = null;
            PreparedStatement queryUpdate = null;
            ResultSet rs = null;
            long value = 0;

            try {
                // look up current value of the sequence
                queryPeek = con.prepareStatement(queries[SELECT_INDEX]);
                queryPeek.setString(1, sequenceName);
                rs = queryPeek.executeQuery();

                // A missing sequence row raises a RuntimeException rather than an SQLException.
                if (rs.next()) {
                    value = rs.getLong(1);
                } else {
                    throw new RuntimeException(String.format("Sequence[%s] not found", sequenceName));
                }

                // increment the sequence by the whole block in one update
                queryUpdate = con.prepareStatement(queries[UPDATE_INDEX]);
                // The whole block is reserved in one write of the old value plus blockSize;
                // blockSize itself is not checked.
                queryUpdate.setLong(1, value + blockSize);
                queryUpdate.setString(2, sequenceName);
                queryUpdate.executeUpdate();
            } finally {
                // Each resource is closed on its own and close failures are swallowed, so they
                // cannot replace an exception already thrown or the result.
                if (rs != null)
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                if (queryPeek != null)
                    try {
                        queryPeek.close();
                    } catch (Exception e) {
                    }
                if (queryUpdate != null)
                    try {
                        queryUpdate.close();
                    } catch (Exception e) {
                    }
            }
            // The previous value plus one is the first ID of the reserved block.
            return value + 1;
        }

        @Override
        public Long run(Connection connection) throws SQLException {
            return fetchNextValue(connection);
        }
    }
}
