package com.tibco.pvm.infra.util.block;

/**
 * Chooses how IpmBlockRunnerManager.getRunner runs a block; each value other than NONE maps to a
 * named runner bean.
 */
public enum IpmTxType {
    /** No transaction will be started for running the block.*/
    NONE,
    RETHROW,
    RETRY,
    /** Will acquire a named lock before running the block.*/
    WITH_LOCK,
    LOG;
    
}
