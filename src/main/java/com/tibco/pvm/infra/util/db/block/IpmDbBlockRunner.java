package com.tibco.pvm.infra.util.db.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.PmDbType;

/**
 * Interface to a database block runner.
 *
 * A block runner gets a block to run atomically with right inputs
 */
public interface IpmDbBlockRunner {
    /**
     * Records how far a run got; runners return the block's result only in the final state they
     * accept.
     */
    enum TxState {
        /** Runner uninitialized */
        UNINITIALIZED,

        /** Transaction Started and not complete */
        STARTED_TRANSACTION,

        /** Joined an existing transaction and not complete */
        JOINED_TRANSACTION,

        /** Transaction Started, block executed successfully and waiting for completion */
        EXECUTED_BLOCK,

        /** Transaction Committed */
        COMMITTED_TRANSACTION,

        /** Transaction Rolledback */
        ROLLEDBACK_TRANSACTION
    };

    /**
     * Get the DB Type that the block runner was created for
     *
     * @return Returns database that the block runner works with.
     */
    PmDbType getDbType();

    /**
     * Run the supplied block atomically within a transaction using user context.
     *
     * @param block Block to run in a transaction
     * @return Return value from block if processing is successful 
     */
    <T> T run(IpmDbBlock<T> block);

    /**
     * Run the supplied block atomically within a transaction using supplied context.
     *
     * @param context User context to use to execute the block
     * @param block Block to run in a transaction
     * @return Return value from block if processing is successful 
     */
    <T> T run(PmContext context, IpmDbBlock<T> block);
}
