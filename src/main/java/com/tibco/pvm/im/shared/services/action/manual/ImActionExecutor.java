/*
 * Keeps one owner's manual actions in memory, keyed by generated action id, and runs them on
 * request. addAction wraps each spec with its life time under an id built from the spec and a
 * counter that is handed in from outside, so ids from several executors can share one sequence.
 * executeActions runs every stored spec through IpmActionExecutor and then drops the ones marked
 * EXECUTE_ONCE, so other life times stay and run again on the next call.
 */
package com.tibco.pvm.im.shared.services.action.manual;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.action.IpmActionExecutor;
import com.tibco.pvm.infra.services.action.IpmActionIdUtil;
import com.tibco.pvm.services.action.manual.PmActionExecutor;
import com.tibco.pvm.services.action.manual.PmManualAction;
import com.tibco.pvm.services.action.util.PmActionSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ImActionExecutor implements PmActionExecutor {

    private final String                       id;
    private final String                       externalId;
    /**
     * Shared counter supplied by the creating service and never reset here; each added action
     * takes the next value.
     */
    private final AtomicLong                   actionIdGenerator;
    private final Map<String, PmManualAction>  actions;

    ImActionExecutor(String id, String extId, AtomicLong idGenerator) {
        this.id = id;
        this.externalId = extId;
        this.actionIdGenerator = idGenerator;
        this.actions = new HashMap<String, PmManualAction>();
    }

    public String getId() {
        return id;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public String addAction(PmContext context, PmActionSpec spec, PmManualAction.LifeTime lifeTime) {
        // incrementAndGet makes the first action from a fresh counter use 1, and a counter shared
        // with other executors leaves gaps in this executor's sequence.
        String actionId = IpmActionIdUtil.newActionId(spec, actionIdGenerator.incrementAndGet());
        actions.put(actionId, new PmManualActionImpl(actionId, spec, lifeTime));
        return actionId;
    }

    public PmManualAction getAction(PmContext context, String actionId) {
        return actions.get(actionId);
    }

    public List<PmManualAction> getActions(PmContext context) {
        // A copy is returned, so a caller changing the list does not change the stored actions.
        return new ArrayList<PmManualAction>(actions.values());
    }

    public void removeAction(PmContext context, String actionId) {
        actions.remove(actionId);
    }

    @Override
    public void removeActions(PmContext context) {
        actions.clear();
    }

    public void executeActions(PmContext context) {
        // An explicit iterator is used so it.remove() can drop entries while looping without a
        // ConcurrentModificationException.
        for (Iterator<PmManualAction> it = actions.values().iterator(); it.hasNext();) {
            PmManualAction action = it.next();
            // An exception thrown here ends the loop, leaving this action and the ones not yet
            // reached in the map.
            IpmActionExecutor.executeAction(context, action.getActionSpec());
            if (action.getLifeTime() == PmManualAction.LifeTime.EXECUTE_ONCE) {
                it.remove();
            }
        }
    }

    /**
     * Immutable holder for an id, a spec and a life time; the executor never replaces one, it only
     * adds or removes.
     */
    private static class PmManualActionImpl implements PmManualAction {

        private final String          id;
        private final PmActionSpec    actionSpec;
        private final PmManualAction.LifeTime lifeTime;

        PmManualActionImpl(String id, PmActionSpec actionSpec, PmManualAction.LifeTime lifeTime) {
            this.id = id;
            this.actionSpec = actionSpec;
            this.lifeTime = lifeTime;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public PmActionSpec getActionSpec() {
            return actionSpec;
        }

        @Override
        public LifeTime getLifeTime() {
            return lifeTime;
        }
    }
}
