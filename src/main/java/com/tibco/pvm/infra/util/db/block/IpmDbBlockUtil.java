package com.tibco.pvm.infra.util.db.block;

import java.sql.SQLException;

import org.slf4j.Logger;

public class IpmDbBlockUtil {
    private IpmDbBlockUtil() {
    }

    /**
     * Runs a delete block repeatedly in batches until a batch deletes fewer than batchSize rows
     * or batchCount batches have run.
     *
     * @param runner Block runner for the database we are deleting from
     * @param deleteBlock Block that performs one batch of deletes and returns the number of rows deleted
     * @param batchCount Maximum number of batches to run, -1 for no limit
     * @param batchSize Number of deletes to perform in a single batch.
     *
     * @return Total number of rows deleted
     */
    public static int bulkDelete(IpmDbBlockRunner runner, IpmDbBlock<Integer> deleteBlock, int batchCount, int batchSize) {
        // Unlike IpmDbUtil.bulkDelete, this returns the total rows deleted across all batches.
        // Loop rules are the same: -1 means no limit, and a null or short batch stops.
        int deleted = batchSize;
        int totalDeleted = 0;
        if (batchCount == -1) {
            while (deleted == batchSize) {
                Integer del = runner.run(deleteBlock);
                deleted = del == null ? 0 : del;
                totalDeleted += deleted;
            }
        } else {
            for (int i = 0; i < batchCount; i++) {
                Integer del = runner.run(deleteBlock);
                deleted = del == null ? 0 : del;
                totalDeleted += deleted;
                if (deleted < batchSize) 
                    break; // we're done
            }
        }
        return totalDeleted;
    }

    /**
     * Logs a SQLException and any nested sql exceptions
     * @param logger Logger to use for logging the exception
     * @param message Message to include in the error log
     * @param ex SQLException to log
     */
    public static void logSQLException(Logger logger, String message, SQLException ex) {
        logger.error(message, ex);
        int depth = 0;
        // Follows the SQLException chain, logging only each message. Because depth is checked
        // after logging, at most 12 chained exceptions are logged, so a very long chain is cut
        // short.
        while (ex.getNextException() != null) {
            ex = ex.getNextException();
            logger.error("DbBlock: nextException: {}", ex.getMessage());
            if (depth > 10 ) break;
            depth++;
        }
    }
    
}
