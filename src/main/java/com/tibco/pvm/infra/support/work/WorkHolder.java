package com.tibco.pvm.infra.support.work;

/**
 * Implemented by objects that own queued work. The owner is told when processing starts and stops,
 * so startWorking and stopWorking should come in pairs.
 */
public interface WorkHolder {
    /**
     * Returns work that's queued for processing on
     * the object.
     *
     * @return a work or null if not available
     */
    Work getWork();

    /**
     * Called when work on this object starts.
     */
    void startWorking();

    /**
     * We are done working for the moment for whatever reason.
     */
    void stopWorking();
}
