package com.tibco.pvm.infra.api.transaction;

/**
 * Defines an interface for engine transaction event notifications.
 */
public interface IpmTxEventNotifier {
    /**
     * Adds the listener for transaction evnets to the monitor chain.
     *
     * @param listener the listener for transaction events.
     */
    public void addListener(IpmTxEventListener listener);

    /**
     * Notifies listeners attached to this notifier on the occurance of the
     * transaction event. One may graciously choose to ignore the 'rollback'
     * event and called back only for other two events.
     *
     * @param txEvent the event to which notification is to be sent out.
     */
    public void notifyListeners(IpmTxEventListener.TxEvent txEvent);
}
