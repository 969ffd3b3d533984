package com.tibco.pvm.runner.util;

public interface PmRunnerContext {

	/**
	 * Stores a value under a key for the current run.
	 */
	public void setValue( String key, Object value );

	/**
	 * Returns the value stored under the key.
	 */
	public Object getValue( String key );

    /**
     * Sets condition to stop process runner execution and exits execution immediately.
     */
    public void haltRunner();

}
