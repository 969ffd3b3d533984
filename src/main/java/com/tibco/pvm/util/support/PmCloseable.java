package com.tibco.pvm.util.support;

/**
 * A single method interface which ensures that
 * implementor can be properly closed
 */
public interface PmCloseable {
    /**
     * Clean up
     */
    public void close();
}
