/*
 * Builds three database block runners that share one DataSource and one error handler. One is a
 * transactional runner, one is an atomic runner, and one is a second transactional runner built
 * with its flag set to true; getInternalTxRunner and getTxRunner(true) return that second one. The
 * runners are created in the constructor but initialized separately in initialize, which runs at
 * NORMAL priority.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.db.IpmSuspendable;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunnerAtomic;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunnerTx;
import com.tibco.pvm.infra.util.db.block.error.IpmDbBlockErrorHandlerImpl;

import javax.sql.DataSource;

public class IpmDbBlockRunnerManager implements IpmInitializeAware {

    private final IpmDbBlockRunnerTx                   txRunner;
    private final IpmDbBlockRunnerAtomic               atomicRunner;
    private final IpmDbBlockRunnerTx                   internalTxRunner;
    /**
     * One handler instance is shared by all three runners, so the suspendable set in initialize
     * reaches each of them.
     */
    private final IpmDbBlockErrorHandlerImpl           errorHandler = new IpmDbBlockErrorHandlerImpl(true, true);
    private final DataSource dataSource;

    public IpmDbBlockRunnerManager(DataSource dataSource) {
        txRunner = new IpmDbBlockRunnerTx(dataSource, errorHandler, false);
        atomicRunner = new IpmDbBlockRunnerAtomic(dataSource, errorHandler);
        internalTxRunner = new IpmDbBlockRunnerTx(dataSource, errorHandler, true);
        this.dataSource = dataSource;
    }

    @Override
    public Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        // Only an engine that implements IpmSuspendable is handed to the error handler; otherwise
        // the handler is left as constructed.
        if(context.getLocalEngine() instanceof IpmSuspendable){
            IpmSuspendable suspendable = (IpmSuspendable) context.getLocalEngine();
            errorHandler.setSuspendable(suspendable);           
        }
        // All three runners get the same context, with the remaining arguments passed as null.
        txRunner.init(context, null, null, null);
        atomicRunner.init(context, null, null, null);
        internalTxRunner.init(context, null, null, null);
    }

    public IpmDbBlockRunner getAtomicRunner() {
        return atomicRunner;
    }

    public IpmDbBlockRunner getInternalTxRunner() {
        return internalTxRunner;
    }

    public IpmDbBlockRunner getTxRunner() {
        return txRunner;
    }

    /**
     * true selects the runner built with the internal flag; false selects the ordinary
     * transactional runner.
     */
    public IpmDbBlockRunner getTxRunner(boolean internal) {
        if (internal) {
            return internalTxRunner;
        } else {
            return txRunner;
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
