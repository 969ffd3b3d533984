package com.tibco.pvm.infra.api.transaction;

/**
 * Defines an interface for listeners on transaction events.
 */
public interface IpmTxEventListener {
    /**
     * An enumeration representing transaction events in the engine lifetime.
     */
    public enum TxEvent {
        /**
         * Events are sent in the order start, then commit or rollback.
         */
        START,
        COMMIT,
        ROLLBACK
    }

    /**
     * Handles various transaction events. Implementers should be careful not to throw
     * any exceptions from this method. One may however call rollback and force an error
     * situation. Call back depends entirely on the implementer.
     *
     * @param txEvent the type of the the transaction event
     */
    public void handleTransactionEvent(TxEvent txEvent);
}
