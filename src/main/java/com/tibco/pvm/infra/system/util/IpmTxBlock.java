package com.tibco.pvm.infra.system.util;

/**
 * Contains Enum which describes the current tx state, will be used when executing logic to determine for example
 * what should happen if a rollback fails
 */
public class IpmTxBlock
{
    /**
     * State of a tx block
     */
    public enum State{
        /**
         * Listed in the order a transaction block passes through its states.
         */
        UNINITIALIZED,
        STARTED_TRANSACTION,
        EXECUTED_BLOCK,
        COMMITTED_TRANSACTION,
        ROLLEDBACK_TRANSACTION
    }
}
