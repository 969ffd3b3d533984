/*
 * Drives model events, life-cycle actions and sub-processes through an in-memory engine, and
 * checks what reaches the behaviors and a system-wide event listener. boot registers module,
 * process and task types in an "EVENTS" type system, builds three definitions (Parent with task
 * Spawn, Child with Work, Waiting with Wait), deploys them, and installs a listener that records
 * into heard. The behaviors are registered by class name and record into the static SEEN list and
 * CHILDREN_DONE counter, so boot resets those before each test. Work that finishes on other
 * threads is checked by polling with await.
 */
package com.tibco.pvm.infra.api.impl.util.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IpmEventDirectorTest {

    /**
     * Appended to by behavior code that can run on engine threads, hence synchronized; await also
     * prints it as the failure message when it times out.
     */
    static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts CHILD_DONE events handled by tasks; the second one completes the spawning process.
     */
    static final AtomicInteger CHILDREN_DONE = new AtomicInteger();
    /**
     * The Child definition, set by boot and read by TaskBehavior.enter to create sub-processes; it
     * is volatile so other threads see the value boot wrote.
     */
    static volatile PmProcessDefinition child;

    private PvmSystem system;
    private PmContext ctx;
    private PmModule module;
    /**
     * Filled by the listener as "model <code>" for model events and "<process name> <code>" for
     * life-cycle events.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @BeforeEach
    void boot() {
        // The static lists and counters survive from earlier tests, so they are cleared first.
        SEEN.clear();
        CHILDREN_DONE.set(0);
        system = PvmExample.newSystem("INMEM");
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        system.setEventListener(ctx, PmExecMode.IN_MEMORY, new PmEventListener() {
            public void onModelEvent(PmWorkUnit wu, PmModelEvent evt) {
                heard.add("model " + evt.getEventCode());
            }
            public void onLifecycleEvent(PmProcessInstance pi, PmLifeCycleEvent evt) {
                heard.add(pi.getName(ctx) + " " + evt.getEventCode());
            }
        });
        ctx.getGroup().acquireLock(ctx);
        PmObjectType moduleType = register(PmObjectSpace.MODULE, "Module", PvmExample.ModuleBehavior.class);
        PmObjectType processType = register(PmObjectSpace.PROCESS, "Process", ProcessBehavior.class);
        PmObjectType taskType = register(PmObjectSpace.TASK, "Task", TaskBehavior.class);
        module = ctx.getSession().getModuleManager().createModule(ctx, moduleType, "EventsModule");
        // Each pair names a definition and the single child task created under its root.
        for (String[] def : new String[][] {{"Parent", "Spawn"}, {"Child", "Work"}, {"Waiting", "Wait"}}) {
            module.createDefinition(ctx, processType, def[0], taskType).getRootTask(ctx)
                .createChildTask(ctx, taskType, def[1]);
        }
        module.finalize(ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        // child is set before any test starts a Parent instance whose Spawn task needs it.
        child = module.getDefinition(ctx, "Child");
    }

    @AfterEach
    void stop() {
        system.getLocalEngine().stop(ctx);
    }

    @Test
    void eventsLifeCycleActionsAndSubProcessesReachBehavioursAndListener() throws Exception {
        PmProcessInstance parent = newInstance("Parent");
        parent.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        // Parent completes only after its Spawn task has counted two CHILD_DONE events.
        await(() -> parent.getLifeCycleStatus(ctx) == PmLifeCycle.Status.COMPLETED);
        // Spawn created one independent and one inline sub-process.
        assertEquals(2, parent.getSubProcesses(ctx, null).size());
        // The parent can complete before both children are final, so their final status is awaited
        // on its own.
        await(() -> parent.allSubProcessesInFinalStatus(ctx, PmExecMode.IN_MEMORY));

        PmProcessInstance waiting = newInstance("Waiting");
        waiting.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        // Events are sent only once Wait has been entered, so its task is there to receive them.
        await(() -> SEEN.contains("enter Wait"));
        PmTask wait = waiting.getRootTask(ctx).getChildTasks(ctx, null).get(0);
        // Scheduled events are delivered on another thread, so the test polls until SEEN shows
        // code 100 with its data.
        wait.scheduleModelEvent(ctx, PmModelEventFactory.newEvent(PmModelEvent.Code.CUSTOM_CODE_MIN, null, "scheduled"));
        await(() -> SEEN.contains("Wait 100 scheduled"));
        // invokeModelEvent returns what the handler returned, here the event data, and SEEN holds
        // the entry at once without waiting.
        assertEquals("invoked", wait.invokeModelEvent(ctx, PmModelEventFactory.newEvent(101, null, "invoked")));
        assertTrue(SEEN.contains("Wait 101 invoked"));
        // Each action is scheduled and then awaited until its status appears, taking Waiting
        // through suspend, resume, halt and cancel in that order.
        act(waiting, PmLifeCycle.Action.SUSPEND, PmLifeCycle.Status.SUSPENDED);
        act(waiting, PmLifeCycle.Action.RESUME, PmLifeCycle.Status.ACTIVE);
        act(waiting, PmLifeCycle.Action.HALT, PmLifeCycle.Status.HALTED);
        act(waiting, PmLifeCycle.Action.CANCEL, PmLifeCycle.Status.CANCELLED);

        // containsAll ignores order and extra entries. Codes 1 and 32 must be heard for Parent and
        // for both children, and 2, 4, 3 and 16 for Waiting.
        assertTrue(heard.containsAll(List.of("model 1", "model 90", "model 100",
            "Parent 1", "Parent 32", "independent 1", "independent 32", "inline 1", "inline 32",
            "Waiting 2", "Waiting 4", "Waiting 3", "Waiting 16")), heard.toString());
        // Model code 90 must be heard exactly twice, not just at least once.
        assertEquals(2, heard.stream().filter("model 90"::equals).count());
    }

    @Test
    void lifeCycleActionsThatTheStatusOrTheBehaviourRefuse() {
        PmProcessInstance instance = newInstance("Waiting");
        // SUSPEND on an instance that has never been started is refused with 102501.
        assertEquals(102501, assertThrows(PmLifeCycleException.class,
            () -> instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.SUSPEND, null)).getErrorCode());
        // START with the detail "refuse" is turned down by ProcessBehavior.acceptLifeCycleAction,
        // which gives 102503.
        assertEquals(102503, assertThrows(PmLifeCycleException.class,
            () -> instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, "refuse")).getErrorCode());
        // Neither refusal changes the status, which stays NOT_STARTED.
        assertEquals(PmLifeCycle.Status.NOT_STARTED, instance.getLifeCycleStatus(ctx));
    }

    @Test
    void eventsAndSubProcessesThatTheProcessRejects() {
        PmProcessInstance instance = newInstance("Waiting");
        // The root task of a different instance serves as a spawner that does not belong to this
        // process.
        PmTask foreign = newInstance("Parent").getRootTask(ctx);
        // An UNPAUSE model event is rejected by a process instance with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> instance.scheduleModelEvent(ctx,
            PmModelEventFactory.newEvent(PmModelEvent.Code.UNPAUSE, null, null)));
        // A PERSISTENT sub-process of an in-memory process is refused with 102305.
        assertEquals(102305, assertThrows(PmModelException.class,
            () -> instance.createSubProcess(ctx, PmExecMode.PERSISTENT, child, "sub", null, false)).getErrorCode());
        // A spawner task taken from another process is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> instance.createSubProcess(ctx, PmExecMode.IN_MEMORY, child, "sub", foreign, false));
        // An inline sub-process with an empty name is rejected.
        assertThrows(IllegalArgumentException.class, () -> instance.createInlineSubProcess(ctx, child, "", null, false));
    }

    /**
     * Registers the type in the EVENTS type system and then reads it back from the session's
     * catalog, so callers get the registered PmObjectType.
     */
    private PmObjectType register(PmObjectSpace space, String name, Class<?> behavior) {
        system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx,
            PmTypeSpecs.newObjectTypeSpec("EVENTS", space, name, behavior.getName(), Collections.emptyList()), false);
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem("EVENTS")
            .getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }

    /**
     * Each instance is named after its definition, and the listener prints that name.
     */
    private PmProcessInstance newInstance(String definition) {
        return ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, definition), definition);
    }

    /**
     * Schedules the action and then blocks until the instance reaches the given status or await
     * times out.
     */
    private void act(PmProcessInstance instance, PmLifeCycle.Action action, short status) throws Exception {
        instance.scheduleLifeCycleAction(ctx, action, null);
        await(() -> instance.getLifeCycleStatus(ctx) == status);
    }

    /**
     * Checks the condition before the deadline, so a condition that is already true returns at
     * once. It then polls every 10 ms for up to 10 seconds and fails with SEEN's contents, which
     * shows which behavior steps ran.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, SEEN.toString());
            Thread.sleep(10);
        }
    }

    /** Starts the root's tasks, refuses an action whose detail is "refuse"; a completing child tells its spawner. */
    public static class ProcessBehavior extends PvmExample.ProcessBehavior {
        /**
         * Any detail other than "refuse", including null, is accepted.
         */
        public boolean acceptLifeCycleAction(PmContext context, PmProcessInstance target, PmLifeCycle.Action action,
                Object detail) {
            return !"refuse".equals(detail);
        }
        /**
         * When a process that has a spawner completes, a CHILD_DONE event carrying that process is
         * scheduled on the spawner before the default handling runs.
         */
        public boolean handleLifeCycleEvent(PmContext context, PmProcessInstance process, PmLifeCycleEvent event) {
            if (event.getEventCode() == PmLifeCycleEvent.Code.COMPLETE && process.getSpawner(context) != null) {
                process.getSpawner(context).scheduleModelEvent(context,
                    PmModelEventFactory.newEvent(PmModelEvent.Code.CHILD_DONE, process, null));
            }
            return super.handleLifeCycleEvent(context, process, event);
        }
    }

    /** Spawn starts two children and completes once both are done; Work completes at once; Wait waits. */
    public static class TaskBehavior extends PvmExample.Behavior<PmTask> {
        /**
         * Spawn starts an independent and an inline Child sub-process, both spawned from this task
         * so their completions come back to it. Work completes its own process at once, and any
         * other task, such as Wait, only records its entry.
         */
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            PmProcessInstance process = (PmProcessInstance) task.getProcess(context);
            String name = task.getName(context);
            SEEN.add("enter " + name);
            if (name.equals("Spawn")) {
                process.createSubProcess(context, PmExecMode.IN_MEMORY, child, "independent", task, false)
                    .scheduleLifeCycleAction(context, PmLifeCycle.Action.START, null);
                process.createInlineSubProcess(context, child, "inline", task, false)
                    .scheduleLifeCycleAction(context, PmLifeCycle.Action.START, null);
            } else if (name.equals("Work")) {
                process.scheduleLifeCycleAction(context, PmLifeCycle.Action.COMPLETE, null);
            }
            return null;
        }
        public Object handleModelEvent(PmContext context, PmTask task, PmModelEvent event) {
            SEEN.add(task.getName(context) + " " + event.getEventCode() + " " + event.getData());
            // The counter is shared by all tasks and is reset only in boot, so the second
            // CHILD_DONE overall completes the spawning process.
            if (event.getEventCode() == PmModelEvent.Code.CHILD_DONE && CHILDREN_DONE.incrementAndGet() == 2) {
                ((PmProcessInstance) task.getProcess(context))
                    .scheduleLifeCycleAction(context, PmLifeCycle.Action.COMPLETE, null);
            }
            // The returned data is what invokeModelEvent hands back to its caller.
            return event.getData();
        }
    }
}
