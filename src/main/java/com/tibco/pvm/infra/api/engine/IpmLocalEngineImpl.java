/*
 * Keeps the local engine's lifecycle state and moves it through each lifecycle command with a
 * state check and a guarded transition. newCommand builds a command only when the current state
 * allows it, and executeEngineCommand runs it under the object lock, either directly or later on a
 * single command thread created on first use. Start takes an id from the engine store, joins the
 * group if one is set and starts the services, and stop undoes these steps in reverse. The other
 * methods store settings such as alias, callbacks and fault handlers, or pass them to the
 * heartbeat and paging services.
 */
package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.PmEngineCallback;
import com.tibco.pvm.api.engine.PmEngineDiagnostics;
import com.tibco.pvm.api.engine.util.PmEngineFaultHandler;
import com.tibco.pvm.api.engine.util.PmEngineFaultHandlerDefault;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.paging.IpmPagingService;
import com.tibco.pvm.infra.system.engine.IpmEngineInfo;
import com.tibco.pvm.infra.system.engine.IpmEngineStore;
import com.tibco.pvm.infra.system.group.IpmGroupMessaging;
import com.tibco.pvm.infra.system.main.IpmServiceManager;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.infra.system.recovery.IpmHeartbeatService;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.services.paging.PmPagingListener;
import com.tibco.pvm.util.notification.PmNotification;

import java.net.InetAddress;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * The local engine (bean "pvm-engine-local"): its entry in the engine store, its group membership
 * when distributed, and the start, stop, suspend and resume of the system services.
 */
public class IpmLocalEngineImpl implements IpmLocalEngine {

    private final IpmServiceManager serviceManager;
    private final IpmEngineStore engineStore;
    private final IpmNotificationManager notificationManager;
    private final Logger logger;
    private final String name;
    private final String hostName;
    /**
     * The constructor fills every execution mode with a default handler, so a lookup by any mode
     * returns a handler unless setDefaultFaultHandler stored null for it.
     */
    private final Map<PmExecMode, PmEngineFaultHandler> faultHandlers =
        new EnumMap<PmExecMode, PmEngineFaultHandler>(PmExecMode.class);

    private IpmGroupMessaging groupMessaging;
    private IpmPagingService pagingService;
    private String groupName;
    private ExecutorService commandExecutor;

    /**
     * Stays -1 until the first start takes an id from the engine store, and _stop does not reset
     * it.
     */
    private volatile int id = -1;
    private volatile String alias;
    /**
     * Volatile because getState and the other getters read these fields without the lock that
     * command execution holds.
     */
    private volatile State state = State.STOPPED;
    private volatile Status status = Status.SHUTDOWN;
    private volatile PmEngineCallback engineCallback;
    /** Set by prepareForStop; cleared once the engine has stopped. */
    volatile boolean preparingForStop;

    public IpmLocalEngineImpl(IpmServiceManager serviceManager, IpmEngineStore engineStore,
        IpmNotificationManager notificationManager, Logger sysLogger) {
        this.serviceManager = serviceManager;
        this.engineStore = engineStore;
        this.notificationManager = notificationManager;
        this.logger = sysLogger;
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            // A failed host lookup falls back to a fixed name instead of failing construction.
            host = "localhost";
        }
        this.hostName = host;
        // Example: host "srv1", process id 4242 and identity hash 77 give "srv1-4242-77"; the
        // identity hash makes two engine objects in one process normally get different names.
        this.name = host + "-" + ProcessHandle.current().pid() + "-" + System.identityHashCode(this);
        for (PmExecMode mode : PmExecMode.values()) {
            faultHandlers.put(mode, new PmEngineFaultHandlerDefault());
        }
    }

    /**
     * Distributed groups only: the engine joins the group under the member name "name:id" when it
     * starts and leaves it when it stops.
     */
    public void setGroupMessaging(IpmGroupMessaging groupMessaging, String groupName) {
        this.groupMessaging = groupMessaging;
        this.groupName = groupName;
    }

    /**
     * A lifecycle command: the engine is in state ss while the command runs and in state ps after
     * it; if the command fails the engine goes back to the state it had before.
     */
    abstract class CmdRunnable implements Runnable {
        private final State ss;
        private final State ps;

        CmdRunnable(State ss, State ps) {
            this.ss = ss;
            this.ps = ps;
        }

        abstract void execute();

        @Override
        public void run() {
            // The state before the command is kept so that a failing command can restore it; only
            // RuntimeException is caught, so an Error leaves the transitional state in place.
            State before = state;
            state = ss;
            try {
                execute();
                state = ps;
            } catch (RuntimeException ex) {
                state = before;
                throw ex;
            }
        }
    }

    /**
     * Returns null when the command does not fit the current state, for example STOP while STOPPED
     * or RESUME while RUNNING, and executeEngineCommand then logs and ignores it.
     */
    private CmdRunnable newCommand(final PmContext context, EngineCommand command) {
        switch (command) {
            case START:
                if (state != State.STOPPED) return null;
                return new CmdRunnable(State.STARTING, State.RUNNING) {
                    @Override
                    void execute() {
                        _start(context);
                    }
                };
            case STOP:
                // Stop is accepted from both running and suspended, so a suspended engine need not
                // be resumed before it stops.
                if (state != State.RUNNING && state != State.SUSPENDED) return null;
                return new CmdRunnable(State.STOPPING, State.STOPPED) {
                    @Override
                    void execute() {
                        _stop(context);
                        // Cleared only after _stop returns, so if stopping fails the flag stays
                        // set and the previous state is restored.
                        preparingForStop = false;
                    }
                };
            case SUSPEND:
                if (state != State.RUNNING) return null;
                return new CmdRunnable(State.SUSPENDING, State.SUSPENDED) {
                    @Override
                    void execute() {
                        _suspend(context);
                    }
                };
            case RESUME:
                if (state != State.SUSPENDED) return null;
                return new CmdRunnable(State.RESUMING, State.RUNNING) {
                    @Override
                    void execute() {
                        _resume(context);
                    }
                };
            default:
                return null;
        }
    }

    @Override
    public synchronized void executeEngineCommand(PmContext context, EngineCommand command) {
        // The state check in newCommand and the run happen under the same lock, so two commands
        // cannot both pass the check for the same state.
        CmdRunnable cmd = newCommand(context, command);
        if (cmd == null) {
            logger.info("Engine " + name + " ignores " + command + " in state " + state);
            return;
        }
        // Runs on the calling thread, and a RuntimeException from the command reaches the caller
        // after the state has been restored.
        cmd.run();
    }

    /**
     * Runs the command later on the engine's own thread, so that a worker thread can ask for its
     * own engine to be suspended.
     */
    @Override
    public void scheduleEngineCommand(final PmContext context, final EngineCommand command) {
        synchronized (this) {
            // Created on first use and cleared by stop(), so a call after stop creates a fresh
            // executor.
            if (commandExecutor == null) {
                commandExecutor = Executors.newSingleThreadExecutor(
                    IpmThreadFactoryFactory.newSingleFactory(context, "Engine Command", true));
            }
            commandExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Goes through the synchronized executeEngineCommand, so it waits for any
                        // command that is running on another thread; failures are only logged
                        // because no caller waits for this thread.
                        executeEngineCommand(context, command);
                    } catch (RuntimeException ex) {
                        logger.error("Engine command " + command + " failed", ex);
                    }
                }
            });
        }
    }

    private void _start(PmContext context) {
        // The store entry comes first so that id holds its new value before the group join and the
        // services start; an alias set earlier through setAlias is passed here.
        id = engineStore.newEngineEntry(name, hostName, alias);
        if (groupMessaging != null) {
            groupMessaging.start(groupName, IpmEngineInfo.toMemberName(this));
        }
        serviceManager.start(context);
        // Status turns ACTIVE only after serviceManager.start has returned.
        status = Status.ACTIVE;
        logger.debug("PVM: Engine " + name + " started with id " + id);
    }

    void _stop(PmContext context) {
        // Status drops to SHUTDOWN before anything stops, and the steps then run in the reverse
        // order of _start: services, group, store entry.
        status = Status.SHUTDOWN;
        serviceManager.stop(context);
        if (groupMessaging != null) {
            groupMessaging.stop();
        }
        engineStore.engineShutdown(id);
        logger.debug("PVM: Engine " + name + " stopped");
    }

    void _suspend(PmContext context) {
        serviceManager.suspend(context);
    }

    private void _resume(PmContext context) {
        serviceManager.resume(context);
    }

    // PmLocalEngine ////////////////////////////////////////////////////////////

    @Override
    public void start(PmContext opCtx) {
        executeEngineCommand(opCtx, EngineCommand.START);
    }

    @Override
    public void stop(PmContext opCtx) {
        executeEngineCommand(opCtx, EngineCommand.STOP);
        synchronized (this) {
            if (commandExecutor != null) {
                // shutdown still runs commands already queued but accepts no new ones, and the
                // next scheduleEngineCommand starts a new executor.
                commandExecutor.shutdown();
                commandExecutor = null;
            }
        }
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void registerCallback(PmContext opCtx, PmEngineCallback cb, long delay) {
        this.engineCallback = cb;
        // The callback is kept here and also handed, with the delay, to each heartbeat service the
        // manager returns; the overload below does the same without a delay.
        for (IpmHeartbeatService heartbeat : serviceManager.getServices(IpmHeartbeatService.class)) {
            heartbeat.registerCallback(cb, delay);
        }
    }

    @Override
    public void registerCallback(PmContext opCtx, PmEngineCallback cb) {
        this.engineCallback = cb;
        for (IpmHeartbeatService heartbeat : serviceManager.getServices(IpmHeartbeatService.class)) {
            heartbeat.registerCallback(cb);
        }
    }

    @Override
    public void unregisterCallback() {
        this.engineCallback = null;
        for (IpmHeartbeatService heartbeat : serviceManager.getServices(IpmHeartbeatService.class)) {
            heartbeat.unregisterCallback();
        }
    }

    @Override
    public PmEngineCallback getEngineCallback() {
        return engineCallback;
    }

    @Override
    public void setAlias(PmContext opCtx, String alias) {
        this.alias = alias;
        // Before the first start the alias is only stored and reaches the store through
        // newEngineEntry; after that it is written at once, even after a stop, because id keeps
        // its value.
        if (id != -1) {
            engineStore.setAlias(opCtx, id, alias);
        }
    }

    @Override
    public void prepareForStop(PmContext opCtx) {
        // Only sets the flag and runs no command; the flag stays set until a STOP command
        // completes.
        preparingForStop = true;
    }

    @Override
    public boolean isPreparingForStop(PmContext context) {
        return preparingForStop;
    }

    /**
     * The paging service is an internal service, which the service catalog does not hand out, so
     * the Spring files give it to the engine.
     */
    public void setPagingService(IpmPagingService pagingService) {
        this.pagingService = pagingService;
    }

    @Override
    public void setPagingListener(PmPagingListener cb) {
        if (pagingService != null) {
            pagingService.setPagingListener(cb);
        }
    }

    @Override
    public PmEngineFaultHandler getDefaultFaultHandler(PmExecMode execMode) {
        return faultHandlers.get(execMode);
    }

    @Override
    public void setDefaultFaultHandler(PmExecMode execMode, PmEngineFaultHandler handler) {
        faultHandlers.put(execMode, handler);
    }

    @Override
    public boolean backendAvailable() {
        return engineStore.isStoreAccessible(false);
    }

    @Override
    public PmEngineDiagnostics getDiagnostics() {
        return new IpmEngineDiagnosticsImpl();
    }

    // PmEngine /////////////////////////////////////////////////////////////////

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public boolean isLeader() {
        // An engine without group messaging counts as leader, so a single engine always acts as
        // leader.
        return groupMessaging == null || groupMessaging.isLeader();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void sendNotification(PmContext opCtx, int code, Map<String, String> parms) {
        notificationManager.sendEngineNotification(PmNotification.Type.APPLICATION, this, code, parms);
    }
}
