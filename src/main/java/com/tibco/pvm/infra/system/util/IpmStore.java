package com.tibco.pvm.infra.system.util;

/**
 * Small interface which allows dependencies on PM principle stores to be removed
 */
public interface IpmStore {
    /**
     * True when the store is database backed.
     */
    public boolean isDbStore();
}
