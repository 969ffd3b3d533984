package com.tibco.pvm.ext.signal;

import com.tibco.pvm.ext.signal.util.PmExtSignalPending;

/**
 * Interface that can be registered
 *
 */
public interface PmPendingSignalCallback {

    /**
     * Callback that notifies the registered interface that the signal
     * passed as an agrument has expired.
     *
     * @param pendingSignal the signal associated with the callback
     */
    void expiredSignal(PmExtSignalPending pendingSignal);
}
