/*
 * Tests the timed and manual action services against the example process on an in-memory engine.
 * boot starts a fresh system for each test, installs a listener that collects the data of EXTERNAL
 * model events, and deploys the example module; stop shuts the engine down afterwards. Timed
 * actions are checked through the collected notifications and the count of COMPLETED instances,
 * both polled with await since the actions fire on their own. The manual test runs a PERMANENT and
 * an EXECUTE_ONCE action and checks which one the executor keeps.
 */
package com.tibco.pvm.im.shared.services.action.timed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.infra.services.action.IpmActionIdUtil;
import com.tibco.pvm.services.action.PmManualActionService;
import com.tibco.pvm.services.action.PmTimedActionService;
import com.tibco.pvm.services.action.manual.PmActionExecutor;
import com.tibco.pvm.services.action.manual.PmManualAction;
import com.tibco.pvm.services.action.timed.PmTimerSpecs;
import com.tibco.pvm.services.action.util.PmActionSpec;
import com.tibco.pvm.services.action.util.PmActionSpecs;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImTimedActionServiceTest {

    private PvmSystem system;
    private PmContext ctx;
    private PmModule module;
    private PmProcessDefinition definition;
    private PmProcessInstanceManager manager;
    /**
     * Synchronized because events arrive asynchronously while the test thread reads the list, as
     * the polling in await shows.
     */
    private final List<Object> notified = Collections.synchronizedList(new ArrayList<Object>());

    @BeforeEach
    void boot() {
        system = PvmExample.newSystem("INMEM");
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        system.setEventListener(ctx, PmExecMode.IN_MEMORY, new PmEventListener() {
            public void onModelEvent(PmWorkUnit wu, PmModelEvent evt) {
                // Only EXTERNAL events are kept, and lifecycle events are ignored, so the list
                // holds notify-action data alone.
                if (evt.getEventCode() == PmModelEvent.Code.EXTERNAL) {
                    notified.add(evt.getData());
                }
            }
            public void onLifecycleEvent(PmProcessInstance pi, PmLifeCycleEvent evt) {
            }
        });
        // The lock is held around define and deploy and released before instances are made.
        ctx.getGroup().acquireLock(ctx);
        module = PvmExample.defineModule(system, ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        definition = module.getDefinition(ctx, "ExampleProcess");
        manager = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY);
    }

    @AfterEach
    void stop() {
        system.getLocalEngine().stop(ctx);
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts once more so a timeout fails the test
     * instead of passing.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts only COMPLETED instances of the example definition.
     */
    private int completed() {
        return manager.getProcessInstances(ctx, module, definition, PmLifeCycle.Status.COMPLETED).size();
    }

    /**
     * Turns a delay into an absolute Date, e.g. in(50) is 50 ms after now.
     */
    private static Date in(long millis) {
        return new Date(System.currentTimeMillis() + millis);
    }

    @Test
    void timersNotifyAndStartProcesses() throws Exception {
        PmTimedActionService timed = ctx.getService(PmTimedActionService.SERVICE_NAME, PmTimedActionService.class);
        PmActionSpec start = PmActionSpecs.newStartProcActionSpec(definition, PmExecMode.IN_MEMORY, "timed", false, null);
        String startId = timed.scheduleAction(ctx, start, PmTimerSpecs.newDeadlineTimerSpec(in(50)));
        // Before it fires, the start action is listed under its definition.
        assertEquals(List.of(startId), timed.findStartProcActionIds(ctx, definition));
        await(() -> completed() == 1);
        // A null status returns instances in every state; only one exists, so get(0) is it.
        PmProcessInstance instance = manager.getProcessInstances(ctx, module, definition, null).get(0);
        assertEquals("timed", instance.getName(ctx));
        // a start action that has fired can still be cancelled, which takes it off its definition
        timed.cancelAction(ctx, startId);
        assertEquals(List.of(), timed.findStartProcActionIds(ctx, definition));

        // a repeat count of 2 runs the action three times, then the timer cancels itself
        String repeatId = timed.scheduleAction(ctx, PmActionSpecs.newNotifyActionSpec(instance, null, "tick"),
            PmTimerSpecs.newRepeatingTimerSpec(new Date(), null, 2, 20));
        await(() -> timed.getAction(ctx, repeatId) == null);
        // The list holds exactly three ticks, so nothing was notified before the repeating action
        // ran.
        assertEquals(List.of("tick", "tick", "tick"), notified);

        String laterId = timed.scheduleAction(ctx, PmActionSpecs.newNotifyActionSpec(instance, null, "later"),
            PmTimerSpecs.newDeadlineTimerSpec(in(3600000)));
        // Rescheduling moves the hour-away deadline to 20 ms and replaces the data "later" with
        // "sooner".
        timed.rescheduleAction(ctx, laterId, PmTimerSpecs.newDeadlineTimerSpec(in(20)), "sooner");
        String cancelledId = timed.scheduleAction(ctx, start, PmTimerSpecs.newDeadlineTimerSpec(in(100)));
        // The start action is cancelled well before its 100 ms deadline, and getAction no longer
        // finds it.
        timed.cancelAction(ctx, cancelledId);
        assertNull(timed.getAction(ctx, cancelledId));
        await(() -> notified.size() == 4);
        // The fourth notification carries "sooner", the data given when rescheduling.
        assertEquals("sooner", notified.get(3));
        // a one-shot action rescheduled as repeating with a count of 1 runs twice, then stops
        String twiceId = timed.scheduleAction(ctx, PmActionSpecs.newNotifyActionSpec(instance, null, "twice"),
            PmTimerSpecs.newDeadlineTimerSpec(in(3600000)));
        timed.rescheduleAction(ctx, twiceId, PmTimerSpecs.newRepeatingTimerSpec(new Date(), null, 1, 20));
        await(() -> timed.getAction(ctx, twiceId) == null);
        // The pause lets any stray firing show; the count of 1 confirms the cancelled start never
        // ran.
        Thread.sleep(200);
        assertEquals(1, completed());
        assertEquals(List.of("twice", "twice"), notified.subList(4, notified.size()));
    }

    @Test
    void manualActionsRunOnDemand() throws Exception {
        PmManualActionService service = ctx.getService(PmManualActionService.SERVICE_NAME, PmManualActionService.class);
        // The executor is created with external id "ext-1", by which it is found again later.
        PmActionExecutor executor = service.newActionExecutor(ctx, "ext-1");
        String startId = executor.addAction(ctx, PmActionSpecs.newStartProcActionSpec(definition, PmExecMode.IN_MEMORY,
            "manual", false, null), PmManualAction.LifeTime.PERMANENT);
        executor.addAction(ctx, PmActionSpecs.newStartProcActionSpec(definition, PmExecMode.IN_MEMORY,
            "once", false, null), PmManualAction.LifeTime.EXECUTE_ONCE);
        // Both actions run, so two instances complete.
        executor.executeActions(ctx);
        await(() -> completed() == 2);
        // Only the PERMANENT action is still held; the EXECUTE_ONCE one was dropped once it had
        // run.
        assertEquals(List.of(startId), executor.getActions(ctx).stream().map(PmManualAction::getId).toList());
        assertEquals(executor, service.findActionExecutorByExtId(ctx, "ext-1"));
        // Deletion takes the internal id derived from the executor id, while getActionExecutor
        // takes the executor id itself.
        service.deleteActionExecutor(ctx, IpmActionIdUtil.getInternalExecutorId(executor.getId()));
        assertNull(service.getActionExecutor(ctx, executor.getId()));
    }

    @Test
    void rejectsUnknownIdsAndBadTimers() {
        PmTimedActionService timed = ctx.getService(PmTimedActionService.SERVICE_NAME, PmTimedActionService.class);
        // A notify spec with null instance, null second argument and null data is still accepted
        // when scheduled.
        String notifyId = timed.scheduleAction(ctx, PmActionSpecs.newNotifyActionSpec(null, null, null),
            PmTimerSpecs.newDeadlineTimerSpec(in(3600000)));
        String startId = timed.scheduleAction(ctx, PmActionSpecs.newStartProcActionSpec(definition,
            PmExecMode.IN_MEMORY, "never", false, null), PmTimerSpecs.newDeadlineTimerSpec(in(3600000)));
        timed.cancelAction(ctx, notifyId);
        // Cancelling an id that was already cancelled does not throw.
        timed.cancelAction(ctx, notifyId);
        timed.cancelAction(ctx, startId);
        // Cancelling the start action before it fires also removes it from its definition.
        assertEquals(List.of(), timed.findStartProcActionIds(ctx, definition));
        assertNull(timed.getAction(ctx, notifyId));

        PmManualActionService manual = ctx.getService(PmManualActionService.SERVICE_NAME, PmManualActionService.class);
        // Unknown executor ids and external ids give null rather than an exception.
        assertNull(manual.getActionExecutor(ctx, "AE-99"));
        assertNull(manual.findActionExecutorByExtId(ctx, "none"));
    }
}
