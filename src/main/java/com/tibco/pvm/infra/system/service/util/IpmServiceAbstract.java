/*
 * Runs a service lifecycle as a status machine guarded by one reentrant lock. Each public
 * lifecycle call checks the current status, sets a transitional status, delegates to the matching
 * abstract hook, then sets the target status. A call made in the wrong status returns silently
 * without running the hook. If a hook throws, the finally block puts the transitional status back
 * to the one before the call, and the exception still propagates. Subclasses supply the four
 * underscore hooks and, for trace output, a logger through setSystemLogger.
 */
package com.tibco.pvm.infra.system.service.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.IpmService;
import com.tibco.pvm.system.util.service.PmService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public abstract class IpmServiceAbstract implements IpmService {

    /**
     * Stays null until setSystemLogger is called; both status methods swallow any error from using
     * it, so a missing logger does not block transitions.
     */
    public Logger LOG;

    private final String description;

    private final String serviceName;

    /**
     * Every service begins STOPPED, so start is the only call that has an effect first.
     */
    private Status status = Status.STOPPED;

    /**
     * Held for the whole of each lifecycle call, hooks included; getServiceLock exposes it so
     * subclasses can serialize their own work with transitions.
     */
    final Lock lock = new ReentrantLock();

    protected IpmServiceAbstract(String serviceName){
        this(serviceName, "");
    }

    protected IpmServiceAbstract(String serviceName, String description) {
        this.serviceName = serviceName;
        this.description = description;
    }

    public String getName() {
        return serviceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDescription() {
        return description;
    }

    public PmService.Status getServiceStatus() {
        return status;
    }

    public void start(PmContext context) {
        lock.lock();
        try {
            if (status != Status.STOPPED) {
                return;
            }
            updateStatus(Status.STARTING);
            _start(context);
            updateStatus(Status.RUNNING);
        }
        finally {
            // Rolls back before unlocking, so the rollback runs inside the lock. If _start threw,
            // the status is still STARTING and goes back to STOPPED; on success it is RUNNING and
            // stays.
            rollbackStatus(Status.STOPPED, Status.STARTING, Status.RUNNING);
            lock.unlock();
        }
    }

    public void stop(PmContext context) {
        // A placeholder only: it is replaced by the real status before anything moves to STOPPING,
        // and rollback reads it only when the status is STOPPING.
        Status prvStatus = Status.RUNNING;
        lock.lock();
        try {
            if (! (status == Status.RUNNING || status == Status.SUSPENDED) ) {
                return;
            }
            // Remembered so that a failed _stop returns to RUNNING or SUSPENDED, whichever it came
            // from.
            prvStatus = status;
            updateStatus(Status.STOPPING);
            _stop(context);
            updateStatus(Status.STOPPED);
        }
        finally {
            // A failed _stop leaves STOPPING, which is reset to the status it had before.
            rollbackStatus(prvStatus, Status.STOPPING, Status.STOPPED);
            lock.unlock();
        }
    }

    public void suspend(PmContext context) {
        lock.lock();
        try {
            if (status != Status.RUNNING) {
                return;
            }

            updateStatus(Status.SUSPENDING);
            _suspend(context);
            updateStatus(Status.SUSPENDED);
        }
        finally {
            // Example: from RUNNING, the status becomes SUSPENDING; if _suspend throws, it returns
            // to RUNNING; if it completes, SUSPENDED is kept because it no longer matches
            // SUSPENDING.
            rollbackStatus(Status.RUNNING, Status.SUSPENDING, Status.SUSPENDED);
            lock.unlock();
        }
    }

    public void resume(PmContext context) {
        lock.lock();
        try {
            if (status != Status.SUSPENDED) {
                return;
            }

            updateStatus(Status.RESUMING);
            _resume(context);
            updateStatus(Status.RUNNING);
        }
        finally {
            rollbackStatus(Status.SUSPENDED, Status.RESUMING, Status.RUNNING);
            lock.unlock();
        }
    }

    protected abstract void _start(PmContext context);
    protected abstract void _stop(PmContext context);
    protected abstract void _suspend(PmContext context);
    protected abstract void _resume(PmContext context);

    private void updateStatus(Status status){
        try {
            if(LOG.isTraceEnabled()) {
                LOG.trace(new StringBuilder("PVM: Service [").append(serviceName).append("] - ").append(status).toString());
            }
        }
        catch (Throwable ex)
        {}
        this.status = status;
    }

    private void rollbackStatus(Status prvStatus, Status tmpStatus, Status toStatus) {
        // This is fail safe method AKA rollback, if execution stop by an exception
        // on executing methods (start, stop, suspend, resume) this method rollback status
        // to his previous status.
        if (status == tmpStatus) {
            // rollback to prv. status
            try {
                if(LOG.isTraceEnabled()) {
                    LOG.trace(String.format("PVM: Service [%s] - Error %s Service", this.serviceName, tmpStatus));
                }
            }
            catch (Throwable ex) {
            }
            this.status = prvStatus;
        }
    }

    protected Lock getServiceLock() {
        return lock;
    }

    public void setSystemLogger(Logger LOG) {
        this.LOG = LOG;
    }

    public PmExecMode getExecMode() {
        return null;
    }

}
