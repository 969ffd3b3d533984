/*
 * Schedules actions to run at a deadline or at a fixed rate on a thread pool, with each action
 * wrapped in an ImActionRunner and keyed by an id that encodes the action type. Start-process
 * actions are also indexed by definition primary id, and their action and timer specs are kept in
 * ImSingleKeyMaps. These maps are saved when the group lock is released and reloaded when the lock
 * is taken and when the persisted-map constructor runs. The scheduler exists only between _start
 * and _stop, so scheduling, cancelling and lookups need the service started.
 */
package com.tibco.pvm.im.shared.services.action.timed;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.shared.util.ImScheduledThreadPoolExecutor;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.services.action.PmTimedActionService;
import com.tibco.pvm.services.action.timed.PmTimedAction;
import com.tibco.pvm.services.action.timed.PmTimerSpec;
import com.tibco.pvm.services.action.timed.specs.PmDeadlineTimerSpec;
import com.tibco.pvm.services.action.timed.specs.PmRepeatingTimerSpec;
import com.tibco.pvm.services.action.util.PmActionSpec;
import com.tibco.pvm.services.action.util.PmActionSpecs;
import com.tibco.pvm.services.action.util.specs.PmStartProcActionSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ImTimedActionService extends IpmSystemServiceAbstract
                implements IpmGroupLockListener, PmTimedActionService {

    /**
     * Null until _start and set back to null by _stop.
     */
    private ImScheduledThreadPoolExecutor<String>       scheduler;

    /**
     * Definition primary id to its start-process action ids; CopyOnWriteArrayList lets callers
     * read the view returned by findStartProcActionIds while ids are added or removed.
     */
    private final Map<Long, List<String>>               actionIdsByDefinition;
    /**
     * Holds timer specs only for START_PROC actions, keyed by action id.
     */
    private final ImSingleKeyMap<String, PmTimerSpec>   timerSpecs;
    private final ImSingleKeyMap<String, PmStartProcActionSpec> startProcSpecs;

    public ImTimedActionService() {
        super("Timed Action");
        actionIdsByDefinition = new HashMap<Long, List<String>>();
        timerSpecs = new ImSingleKeyMap<String, PmTimerSpec>(null);
        startProcSpecs = new ImSingleKeyMap<String, PmStartProcActionSpec>(null);
    }

    public ImTimedActionService(ImSingleKeyMap<String, PmStartProcActionSpec> startProcSpecs,
                                ImSingleKeyMap<String, PmTimerSpec> timerSpecs) {
        super("Timed Action");
        this.startProcSpecs = startProcSpecs;
        this.timerSpecs = timerSpecs;
        actionIdsByDefinition = new HashMap<Long, List<String>>();
        // Loading at construction makes findStartProcActionIds see stored actions before any group
        // lock event.
        loadPersisted();
    }

    protected void _start(PmContext context) {
        ThreadFactory tf = IpmThreadFactoryFactory.newPoolFactory(context, getServiceName(), false);
        // Four worker threads; the runners are keyed by action id so they can be rescheduled or
        // cancelled later.
        scheduler = new ImScheduledThreadPoolExecutor<String>(4, tf);
    }

    protected void _stop(PmContext context) {
        scheduler.shutdownNow();
        scheduler = null;
    }

    protected void _suspend(PmContext context) {
        scheduler.suspend();
    }

    protected void _resume(PmContext context) {
        scheduler.resume();
    }

    public boolean isInternalService() {
        return false;
    }

    public String scheduleAction(PmContext context, PmActionSpec actionSpec, PmTimerSpec timerSpec) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(new StringBuilder("Scheduling Timer to fire at: ").append(timerSpec)
                            .toString());
        }
        String actionId = newActionId(actionSpec);
        final ImActionRunner runner = new ImActionRunner(this, context, actionId, actionSpec, timerSpec);
        // Registering before scheduling means a runner that fires and cancels at once finds its
        // entries to remove.
        registerStartProc(actionId, actionSpec, timerSpec);
        scheduleTimer(runner);
        return actionId;
    }

    public void rescheduleAction(PmContext context, String actionId, PmTimerSpec timerSpec) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(new StringBuilder("Rescheduling Timer to fire at: ").append(timerSpec)
                            .toString());
        }
        // false keeps the runner's current action spec and changes only its timing.
        rescheduleRunner(actionId, timerSpec, false, null);
    }

    public void rescheduleAction(PmContext context, String actionId, PmTimerSpec timerSpec, Object actionData) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(new StringBuilder("Rescheduling Timer to fire at: ").append(timerSpec)
                            .toString());
        }
        // true merges actionData into the current action spec through PmActionSpecs before
        // rescheduling.
        rescheduleRunner(actionId, timerSpec, true, actionData);
    }

    public void cancelAction(PmContext context, String actionId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(new StringBuilder("Canceling the action: ").append(actionId).toString());
        }
        // Unregistering reads the stored start-process spec to find its definition.
        unregisterStartProc(actionId);
        scheduler.cancelCommand(actionId);
    }

    public PmTimedAction getAction(PmContext context, String actionId) {
        return (PmTimedAction) scheduler.getCommand(actionId);
    }

    public synchronized List<String> findStartProcActionIds(PmContext context, PmProcessDefinition definition) {
        // Keyed by the definition's primary id; the returned list is a read-only view of the live
        // list, not a copy.
        List<String> ids = actionIdsByDefinition.get(definition.getId().getPrimaryId());
        if (ids == null) {
            return Collections.<String> emptyList();
        }
        return Collections.unmodifiableList(ids);
    }

    public PmExecMode getExecMode() {
        return PmExecMode.IN_MEMORY;
    }

    private void scheduleTimer(ImActionRunner runner) {
        // A timer type other than DEADLINE or REPEATING matches no case, so nothing is scheduled.
        switch (runner.getTimerSpec().getType()) {
        case DEADLINE:
            long dueDate = ((PmDeadlineTimerSpec) runner.getTimerSpec()).getDueDate().getTime();
            // For example, a due date 5000 ms after now gives a 5000 ms delay.
            long delay = dueDate - System.currentTimeMillis();
            scheduler.schedule(runner.getId(), runner, delay, TimeUnit.MILLISECONDS);
            break;
        case REPEATING:
            PmRepeatingTimerSpec timerSpec = (PmRepeatingTimerSpec) runner.getTimerSpec();
            dueDate = timerSpec.getStartDate().getTime();
            delay = dueDate - System.currentTimeMillis();
            // The first run waits until the start date, then repeats every getRepeatInterval()
            // milliseconds.
            scheduler.scheduleAtFixedRate(runner.getId(), runner, delay, timerSpec.getRepeatInterval(), TimeUnit.MILLISECONDS);
        }
    }

    private void rescheduleRunner(String id, PmTimerSpec timerSpec, boolean updateActionSpec, Object actionData) {
        ImActionRunner runner = (ImActionRunner) scheduler.getCommand(id);
        // The runner is updated in place, and its repeat budget is reset by setTimerSpec.
        runner.setTimerSpec(timerSpec);
        if (updateActionSpec) {
            PmActionSpec actionSpec = PmActionSpecs.updateActionSpecData(runner.getActionSpec(),
                                                                         actionData);
            runner.setActionSpec(actionSpec);
            // Only ids already stored, which are START_PROC actions, are overwritten, so other
            // action types stay out of the stored map and the cast holds.
            if (startProcSpecs.get(id) != null) {
                startProcSpecs.put(id, (PmStartProcActionSpec) actionSpec);
            }
        }

        long dueDate, delay;
        switch (timerSpec.getType()) {
        case DEADLINE:
            // Reads the runner's spec, which was just set to timerSpec.
            dueDate = ((PmDeadlineTimerSpec) runner.getTimerSpec()).getDueDate().getTime();
            delay = dueDate - System.currentTimeMillis();
            scheduler.reschedule(id, delay, TimeUnit.MILLISECONDS);
            break;
        case REPEATING:
            PmRepeatingTimerSpec rTimerSpec = (PmRepeatingTimerSpec) runner.getTimerSpec();
            dueDate = rTimerSpec.getStartDate().getTime();
            delay = dueDate - System.currentTimeMillis();
            scheduler.rescheduleAtFixedRate(id, delay, rTimerSpec.getRepeatInterval(),
                                            TimeUnit.MILLISECONDS);
            break;
        }
        // Same rule as for the action spec: only stored start-process timers are replaced.
        if (timerSpecs.get(id) != null) {
            timerSpecs.put(id, timerSpec);
        }
    }

    private static String newActionId(PmActionSpec actionSpec) {
        StringBuilder builder = new StringBuilder(64);
        // Ids look like "A<type code>-<random UUID>"; actionTypeOf relies on this layout.
        builder.append('A'); // A for Action
        builder.append(actionSpec.getType().toCode());
        builder.append('-');
        builder.append(UUID.randomUUID().toString());
        return builder.toString();
    }

    private static PmActionSpec.Type actionTypeOf(String actionId) {
        // The first dash is the one after the type code, since the UUID's dashes come later.
        int dashIdx = actionId.indexOf('-'); // must exist
        // For an id such as "A7-…", substring(1, 2) is "7"; an id not built by newActionId can
        // make Short.valueOf throw NumberFormatException.
        short code = Short.valueOf(actionId.substring(1, dashIdx));
        return PmActionSpec.Type.fromCode(code);
    }

    private synchronized void registerStartProc(String actionId, PmActionSpec actionSpec, PmTimerSpec timerSpec) {
        // Other action types are only scheduled, not indexed or stored.
        if (actionSpec.getType() == PmActionSpec.Type.START_PROC) {
            PmStartProcActionSpec sActionSpec = (PmStartProcActionSpec) actionSpec;
            Long defId = sActionSpec.getDefinition().getId().getPrimaryId();
            List<String> ids = actionIdsByDefinition.get(defId);
            if (ids == null) {
                ids = new CopyOnWriteArrayList<String>();
                actionIdsByDefinition.put(defId, ids);
            }
            ids.add(actionId);
            // Storing the spec and the timer lets them be saved on group unlock and the index be
            // rebuilt by loadPersisted.
            startProcSpecs.put(actionId, sActionSpec);
            timerSpecs.put(actionId, timerSpec);
        }
    }

    private synchronized void unregisterStartProc(String actionId) {
        PmActionSpec.Type type = actionTypeOf(actionId);
        if (type == PmActionSpec.Type.START_PROC) {
            PmStartProcActionSpec actionSpec = startProcSpecs.get(actionId);
            // If no spec is stored, the lookup below uses a null key.
            Long defId = actionSpec == null ? null : actionSpec.getDefinition().getId().getPrimaryId();
            List<String> ids = actionIdsByDefinition.get(defId);
            if (ids != null) {
                ids.remove(actionId);
                // Emptied lists are dropped so definitions with no actions leave no key behind.
                if (ids.isEmpty()) {
                    actionIdsByDefinition.remove(defId);
                }
            }
            timerSpecs.remove(actionId);
            startProcSpecs.remove(actionId);
        }
    }

    /**
     * Rebuilds the per-definition index from the stored start-process specs; the index is only
     * added to, never cleared here, and ids already listed are not added again.
     */
    private synchronized void loadPersisted() {
        startProcSpecs.update();
        if (startProcSpecs.update()) {
            for (final String actionId : startProcSpecs.keySet()) {
                PmStartProcActionSpec actionSpec = startProcSpecs.get(actionId);

                // Each stored spec is filed under its definition's primary id.
                Long definitionId = actionSpec.getDefinition().getId().getPrimaryId();
                List<String> actions = actionIdsByDefinition.get(definitionId);
                if (actions == null) {
                    actions = new CopyOnWriteArrayList<String>();
                    actionIdsByDefinition.put(definitionId, actions);
                }
                // The contains check keeps repeated reloads, one per group lock, from listing an
                // id twice.
                if (!actions.contains(actionId)) {
                    actions.add(actionId);
                }
            }
        }
        // Timer specs are refreshed from storage but not used here to rebuild runners.
        timerSpecs.update();
    }

    // IpmGroupLockListener
    public void groupLocked() {
        // Taking the group lock reloads the stored specs and rebuilds the index.
        this.loadPersisted();
    }

    public void groupUnLocked() {
        // Releasing the lock saves both stored maps.
        timerSpecs.save();
        startProcSpecs.save();
    }
}
