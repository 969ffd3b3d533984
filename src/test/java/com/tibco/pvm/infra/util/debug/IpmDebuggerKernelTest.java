/*
 * Drives the debugger kernel against the example process and checks how breakpoints, step, run,
 * pause and stopDebugging hold or release the engine's worker. It also covers a monitor kernel and
 * two kernel-only edge cases. debugger() builds a fresh system, deploys the module and wires a
 * stop-point callback that feeds the shared stops queue. first(), start(), next(), at() and
 * completes() all read the system, ctx and module that debugger() sets, so each test that runs a
 * process calls it first. A test then waits on the queue for a stop point, asserts where it
 * stopped as a "name code when" string, releases it and waits for the instance to complete.
 */
package com.tibco.pvm.infra.util.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.PmDebuggerKernelFactory;
import com.tibco.pvm.util.debug.PmMonitorKernel;
import com.tibco.pvm.util.debug.PmMonitorKernelFactory;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointFactory;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestCallback;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestFactory;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The debugger and monitor kernels on the example's process, on the imr (INMEM) and xm (INMEM_XT) runtimes. */
class IpmDebuggerKernelTest {

    /**
     * Set by debugger() and stays null in tests that never call it, which tells stop() there is no
     * engine to stop; JUnit's default gives each test a new instance, so these fields start out
     * null.
     */
    PvmSystem system;
    PmContext ctx;
    PmModule module;
    /**
     * Filled by the kernel's callback and drained by the test thread; the blocking queue carries
     * stop points between the two and lets next() wait with a timeout.
     */
    final BlockingQueue<PmStopPoint> stops = new LinkedBlockingQueue<PmStopPoint>();

    /**
     * Order matters here: the engine is started before the module is deployed, and initKernel
     * comes before attachToEventStream, which otherwise throws IllegalStateException (see
     * aKernelNeedsInitKernelBeforeItAttaches).
     */
    PmDebuggerKernel debugger(String runtime) {
        system = PvmExample.newSystem(runtime);
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        module = PvmExample.deploy(system, ctx, new ArrayList<String>());
        PmDebuggerKernel kernel = PmDebuggerKernelFactory.createDebuggerKernel();
        kernel.initKernel(ctx, PmExecMode.IN_MEMORY);
        // Entry and return stop points both go into the same queue; add on this unbounded queue
        // always returns true, and that is what each callback method hands back to the kernel.
        kernel.addStopPointCallback(PmModelEvent.class, new PmStopPointCallback<PmModelEvent>() {
            public boolean onStopPointEntry(PmStopPoint sp) {
                return stops.add(sp);
            }
            public boolean onStopPointReturn(PmStopPoint sp) {
                return stops.add(sp);
            }
            public void onStopPointRelease(PmStopPoint sp) {
            }
        });
        kernel.attachToEventStream(PmModelEvent.class);
        return kernel;
    }

    @AfterEach
    void stop() {
        if (system != null) {
            system.getLocalEngine().stop(ctx);
        }
    }

    /**
     * Finds the id of the root task's child named "First", the work unit that every breakpoint and
     * monitor request here targets; the AssertionError fails the test if the deployed process has
     * no such child.
     */
    PmWuId first() {
        PmTask root = module.getDefinition(ctx, "ExampleProcess").getRootTask(ctx);
        for (PmTask task : root.getChildTasks(ctx, null)) {
            if (task.getName(ctx).equals("First")) {
                return task.getId();
            }
        }
        throw new AssertionError("no task First");
    }

    /**
     * Only schedules START and returns at once, so the instance runs on the engine while the test
     * goes on to wait for a stop point or for completion.
     */
    PmProcessInstance start() {
        PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "instance");
        instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        return instance;
    }

    /**
     * Renders a stop point as work unit name, event code and break phase, e.g. "First 1 ENTRY"; a
     * null from next() fails here with "no stop point".
     */
    String at(PmStopPoint stop) {
        assertTrue(stop != null, "no stop point");
        return stop.getWorkUnit().getName(ctx) + " " + stop.getEvent().getEventCode() + " " + stop.getWhen();
    }

    /** The next stop point, once the kernel holds its worker. */
    PmStopPoint next(PmDebuggerKernel kernel) throws InterruptedException {
        // Waits up to 10 seconds for the callback to queue a stop point, then spins until the
        // kernel's getStopPoints() lists it too, so a following step or run acts on a stop the
        // kernel already holds; returns null on timeout, which at() reports.
        PmStopPoint stop = stops.poll(10, TimeUnit.SECONDS);
        while (stop != null && !kernel.getStopPoints().contains(stop)) {
            Thread.sleep(10);
        }
        return stop;
    }

    /**
     * Polls every 20 ms for up to 10 seconds while the status stays below 500, then requires
     * exactly COMPLETED, so a status of 500 or more that is not COMPLETED still fails.
     */
    boolean completes(PmProcessInstance instance) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return instance.getLifeCycleStatus(ctx) == PmLifeCycle.Status.COMPLETED;
    }

    /**
     * An ENTRY breakpoint on First stops the instance before it completes and makes it the only
     * stopped process; step, run and the final non-blocking poll then show that nothing beyond the
     * two expected stops was queued.
     */
    @ParameterizedTest
    @ValueSource(strings = {"INMEM", "INMEM_XT"})
    void entryBreakpointHoldsTheWorkerUntilStepOrRun(String runtime) throws Exception {
        PmDebuggerKernel kernel = debugger(runtime);
        kernel.getBreakpointManager().addBreakpoint(PmBreakpointFactory.createBreakpoint(first(), PmObjectEvent.Type.MODEL,
            PmModelEvent.Code.WU_ENTER, PmBreakWhen.ENTRY, PmBreakpoint.StopType.PERMANENT, false));
        PmProcessInstance instance = start();
        assertEquals("First 1 ENTRY", at(next(kernel)));
        assertTrue(instance.getLifeCycleStatus(ctx) < 500);
        assertEquals(Collections.singletonList(instance), kernel.getStoppedProcesses());
        // step or run on an instance that is not stopped leaves the stopped one held
        PmProcessInstance idle = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "idle");
        kernel.step(idle);
        kernel.run(idle);
        assertEquals(Collections.singletonList(instance), kernel.getStoppedProcesses());
        // Step releases the entry stop, and the next queued stop is the return of the same
        // WU_ENTER event rather than a new entry.
        kernel.step(instance);
        assertEquals("First 1 RETURN", at(next(kernel)));
        kernel.run(instance);
        assertTrue(completes(instance));
        assertNull(stops.poll());
    }

    /**
     * INMEM only. The breakpoint is bound to parent's id, so otherChild, a subprocess of a
     * different instance, runs to completion with nothing queued. child, a subprocess of parent,
     * stops at First, and the stop's process is child itself, not parent.
     */
    @Test
    void aBreakpointWithAParentProcessStopsOnlyInThatParentsSubProcess() throws Exception {
        PmDebuggerKernel kernel = debugger("INMEM");
        PmBreakpoint breakpoint = PmBreakpointFactory.createBreakpoint(first(), PmObjectEvent.Type.MODEL,
            PmModelEvent.Code.WU_ENTER, PmBreakWhen.ENTRY, PmBreakpoint.StopType.PERMANENT, false);
        PmProcessInstance parent = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "parent");
        PmProcessInstance other = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "other");
        breakpoint.setParentProcessId(parent.getId());
        kernel.getBreakpointManager().addBreakpoint(breakpoint);
        PmProcessInstance otherChild = other.createSubProcess(ctx, PmExecMode.IN_MEMORY,
            module.getDefinition(ctx, "ExampleProcess"), "otherChild", null, true);
        otherChild.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        // otherChild must complete before child exists, so the empty poll can only concern
        // otherChild's run.
        assertTrue(completes(otherChild));
        assertNull(stops.poll());
        PmProcessInstance child = parent.createSubProcess(ctx, PmExecMode.IN_MEMORY,
            module.getDefinition(ctx, "ExampleProcess"), "child", null, true);
        child.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        PmStopPoint stop = next(kernel);
        assertEquals("First 1 ENTRY", at(stop));
        assertEquals(child, stop.getWorkUnit().getProcess(ctx));
        kernel.run(child);
        assertTrue(completes(child));
    }

    /**
     * A RETURN breakpoint yields no ENTRY stop: the first queued stop is already the return of
     * WU_ENTER, and the instance is still short of completion while held; run(null) here lets it
     * finish without naming the instance.
     */
    @ParameterizedTest
    @ValueSource(strings = {"INMEM", "INMEM_XT"})
    void exitBreakpointHoldsTheWorkerUntilRun(String runtime) throws Exception {
        PmDebuggerKernel kernel = debugger(runtime);
        kernel.getBreakpointManager().addBreakpoint(PmBreakpointFactory.createBreakpoint(first(), PmObjectEvent.Type.MODEL,
            PmModelEvent.Code.WU_ENTER, PmBreakWhen.RETURN, PmBreakpoint.StopType.PERMANENT, false));
        PmProcessInstance instance = start();
        assertEquals("First 1 RETURN", at(next(kernel)));
        assertTrue(instance.getLifeCycleStatus(ctx) < 500);
        kernel.run(null);
        assertTrue(completes(instance));
        assertNull(stops.poll());
    }

    /**
     * With no breakpoint set, pause(null) makes the kernel stop at the next model event, First's
     * entry. stopDebugging lets that held instance finish and queues nothing more. After
     * resumeDebugging, a newly added breakpoint stops the second instance again.
     */
    @ParameterizedTest
    @ValueSource(strings = {"INMEM", "INMEM_XT"})
    void pauseStopsAtTheNextEventAndStopDebuggingLetsItRunUntilResumed(String runtime) throws Exception {
        PmDebuggerKernel kernel = debugger(runtime);
        kernel.pause(null);
        PmProcessInstance instance = start();
        assertEquals("First 1 ENTRY", at(next(kernel)));
        kernel.stopDebugging();
        assertTrue(completes(instance));
        assertNull(stops.poll());
        kernel.resumeDebugging();
        kernel.getBreakpointManager().addBreakpoint(PmBreakpointFactory.createBreakpoint(first(), PmObjectEvent.Type.MODEL,
            PmModelEvent.Code.WU_ENTER, PmBreakWhen.ENTRY, PmBreakpoint.StopType.PERMANENT, false));
        PmProcessInstance second = start();
        assertEquals("First 1 ENTRY", at(next(kernel)));
        kernel.run(second);
        assertTrue(completes(second));
    }

    /**
     * The monitor kernel shares the debugger's ctx but has its own request and callback; the
     * debugger has no breakpoints, so nothing is held. A request for MODEL events on First yields
     * exactly one entry and one return, in that order, and no entries for other work units.
     */
    @ParameterizedTest
    @ValueSource(strings = {"INMEM", "INMEM_XT"})
    void monitorReceivesTheEventsItsRequestsMatch(String runtime) throws Exception {
        debugger(runtime);
        PmMonitorKernel monitor = PmMonitorKernelFactory.createMonitorKernel();
        monitor.initKernel(ctx, PmExecMode.IN_MEMORY);
        // Synchronized because the callbacks may be called from engine threads while the test
        // reads the list after completion.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        monitor.addMonitorRequestCallback(PmModelEvent.class, new PmMonitorRequestCallback<PmModelEvent>() {
            public void monitorEventEntry(PmWorkUnit wu, PmModelEvent event, PmStackTrace trace) {
                seen.add("entry " + wu.getName(ctx) + " " + event.getEventCode());
            }
            public void monitorEventReturn(PmWorkUnit wu, PmModelEvent event, PmStackTrace trace, Object status) {
                seen.add("return " + wu.getName(ctx) + " " + event.getEventCode());
            }
        });
        // The request is added before attachToEventStream, so it is in place before any event
        // reaches the monitor.
        monitor.getMonitorRequestManager().addRequest(PmMonitorRequestFactory.createMonitorRequest(PmObjectEvent.Type.MODEL, first(), false));
        monitor.attachToEventStream(PmModelEvent.class);
        assertTrue(completes(start()));
        assertEquals(List.of("entry First 1", "return First 1"), seen);
    }

    /**
     * A kernel fresh from the factory, without initKernel, rejects attaching with this exact
     * message.
     */
    @Test
    void aKernelNeedsInitKernelBeforeItAttaches() {
        PmDebuggerKernel kernel = PmDebuggerKernelFactory.createDebuggerKernel();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kernel.attachToEventStream(PmModelEvent.class));
        assertEquals("Kernel has not been initialized", e.getMessage());
    }

    /**
     * The breakpoint manager is used here without initKernel, and the breakpoint has a null work
     * unit id; a second remove of the same breakpoint does not throw and leaves the list empty.
     */
    @Test
    void aBreakpointRemovedTwiceIsGoneOnce() {
        PmDebuggerKernel kernel = PmDebuggerKernelFactory.createDebuggerKernel();
        PmBreakpoint breakpoint = PmBreakpointFactory.createBreakpoint(null, PmObjectEvent.Type.MODEL, PmModelEvent.Code.WU_ENTER,
            PmBreakWhen.ENTRY, PmBreakpoint.StopType.PERMANENT, false);
        kernel.getBreakpointManager().addBreakpoint(breakpoint);
        kernel.getBreakpointManager().removeBreakpoint(breakpoint);
        kernel.getBreakpointManager().removeBreakpoint(breakpoint);
        assertTrue(kernel.getBreakpointManager().getBreakpoints().isEmpty());
    }
}
