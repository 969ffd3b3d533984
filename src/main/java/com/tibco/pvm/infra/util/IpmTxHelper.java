package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;
import com.tibco.pvm.infra.system.util.IpmTxBlock;
import com.tibco.pvm.infra.util.exception.IpmFault;
import com.tibco.pvm.util.exception.PmFatalException;
import com.tibco.pvm.util.exception.PmRuntimeException;

import org.slf4j.Logger;

/**
 * Provides utility methods for interacting with Transactions.
 * 
 * @see IpmTxBlock 
 */
public class IpmTxHelper
{
    private IpmTxHelper()
    {
    }
    
    /**
     * Helper method for logging and rethrowing exceptions.
     * 
     * @param txManager Transaction Manager
     * @param logger Logger
     * @param lastState Last State
     * @param thr {@link Throwable}
     */
    public static void rollBackAndRethrow(PmTransactionManager txManager, Logger logger, IpmTxBlock.State lastState, Throwable thr)
    {
        // Rollback and logging happen before rethrow, so the transaction is always rolled back
        // whatever the throwable.
        rollBackAndLog(txManager, logger, lastState, thr);
        
        if (thr instanceof IpmFault)
        {
            // IpmFault is unwrapped: only its cause is kept in the fatal exception.
            throw new PmFatalException(100001, null, thr.getCause());
        }
        
        if (thr instanceof PmTransactionException)
        {
            throw new PmRuntimeException("Transaction Error",thr);
        }
        
        if (thr instanceof RuntimeException)
        {
            throw (RuntimeException) thr;
        }
        
        if (thr instanceof Error)
        {
            throw (Error) thr;
        }     

        // Only checked exceptions reach here; they are wrapped so the method can throw without
        // declaring them.
        throw new RuntimeException(thr);

    }

    /**
     * Helper method for logging an error and rolling back the transaction.
     * 
     * @param txManager Transaction Manager
     * @param logger Logger
     * @param lastState Last State
     * @param thr {@link Throwable}
     */
    public static void rollBackAndLog(PmTransactionManager txManager, Logger logger, IpmTxBlock.State lastState, Throwable thr)
    {
        // Logger is optional; every log call is guarded so null just skips logging.
        if (logger != null)
        {
            logger.error(String.format("TxBlock: Error Running Block - Last State: %s", lastState), thr);        
        }
        
        try
        {
            if (logger != null)
            {
                logger.trace("TxBlock: Rolling back transaction");     
            }
            // A failing rollback is logged and swallowed, so the caller's original throwable is
            // what gets rethrown.
            txManager.rollbackTransaction();
        }
        catch (Throwable rbe)
        {
            if (logger != null)
            {
                logger.error("TxBlock: Error Rolling back Transaction",rbe);
            }
        }       
    }
    
}
