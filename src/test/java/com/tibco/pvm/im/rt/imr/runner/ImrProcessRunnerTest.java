/*
 * Drives process runners through halting, passivation, Java serialization, rehydration and
 * finalization on an in-memory engine. Each test boots its own system, deploys a two-task module
 * built by define, and stops the engine in finally. HoldTaskBehavior halts a runner on its first
 * task entry and stores that task's name in the runner context, so a stopped runner still has
 * queued work to carry across passivation. deploy must both deploy the module and report it to the
 * runner manager before newRunner works. The last two tests cover refusals: an undeployed module,
 * an unfinished runner, a plain stream reading Pm-written state, and runners cancelled by
 * undeploy.
 */
package com.tibco.pvm.im.rt.imr.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.im.rt.imr.impl.ImrInstTokenImpl;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.PmProcessRunnerManager;
import com.tibco.pvm.runner.util.PmRunnerContext;
import com.tibco.pvm.runner.util.PmRunnerException;
import com.tibco.pvm.runner.util.PmRunnerHelper;
import com.tibco.pvm.runner.util.PmRunnerState;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmCodeTranslator;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;

import example.PvmExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ImrProcessRunnerTest {

    /**
     * Task that the first time it is entered passes the token on and halts the runner, so the
     * link's work is still queued when the runner stops.
     */
    public static class HoldTaskBehavior extends PvmExample.TaskBehavior {
        /**
         * The runner context is the one for the task's process instance, and its "held" value
         * survives passivation, which the rehydration test relies on.
         */
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            PmRunnerContext runnerContext = PmRunnerHelper.getRunnerContext(context, (PmProcessInstance) task.getProcess(context));
            // Only the first entry per runner halts it; later entries, including those after
            // rehydration, find "held" set and just run.
            if (runnerContext.getValue("held") == null) {
                runnerContext.setValue("held", task.getName(context));
                runnerContext.haltRunner();
            }
            // The token is passed on even when halting, so the link's work is queued before the
            // runner stops.
            return super.enter(context, task, event);
        }
    }

    @Test
    void runnersPassivatedWithQueuedWorkAreRehydratedToFinish() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmProcessRunnerManager runners = system.getProcessRunnerManager();
            PmModule module = deploy(system, ctx);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                for (String name : new String[] {"one", "two"}) {
                    // Both runners share one definition and one output stream, so their states are
                    // written, and must be read, in the order "one" then "two".
                    PmProcessRunner runner = runners.newRunner(ctx, module, module.getDefinition(ctx, "HoldProcess"), name);
                    runner.getMainInstance().scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
                    runner.run(ctx);
                    assertEquals(PmProcessRunner.Status.STOPPED, runner.getStatus());
                    // The status code is still below 500 here; after rehydration the same instance
                    // must translate to COMPLETED.
                    assertTrue(runner.getMainInstance().getLifeCycleStatus(ctx) < 500);
                    // passivate returns the state object written to the stream, and leaves the
                    // runner PASSIVATED.
                    out.writeObject(runner.passivate(ctx));
                    assertEquals(PmProcessRunner.Status.PASSIVATED, runner.getStatus());
                    // A passivated runner can no longer run; only its serialized state goes on.
                    assertThrows(IllegalStateException.class, () -> runner.run(ctx));
                }
            }
            // Reading from one stream returns the states in written order, so first is runner
            // "one".
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            PmRunnerState first = (PmRunnerState) in.readObject();
            // the second state, read back, is stored again before it is rehydrated
            ByteArrayOutputStream again = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(again)) {
                out.writeObject(in.readObject());
            }
            PmRunnerState second = (PmRunnerState) new ObjectInputStream(new ByteArrayInputStream(again.toByteArray())).readObject();
            for (PmRunnerState state : new PmRunnerState[] {first, second}) {
                PmProcessRunner rehydrated = runners.rehydrateRunner(ctx, state);
                // "First" shows the halt happened on entering task First, and the context value
                // came back with the state.
                assertEquals("First", rehydrated.getRunnerContext().getValue("held"));
                // Running again finds "held" set, so the queued work runs to the end without
                // halting.
                rehydrated.run(ctx);
                assertEquals(PmProcessRunner.Status.STOPPED, rehydrated.getStatus());
                assertEquals("COMPLETED", system.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_STATUS)
                    .fromCode(rehydrated.getMainInstance().getLifeCycleStatus(ctx)));
                // a finished runner is finalized once only
                rehydrated.finalize(ctx);
                // The second finalize on the same runner throws.
                assertThrows(IllegalStateException.class, () -> rehydrated.finalize(ctx));
            }
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    /** Task made real on entering, so the instance holds it and the link proxy it entered. */
    public static class RealTaskBehavior extends HoldTaskBehavior {
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            // Traits 3 are set on each entered task before delegating, so the halt path still
            // applies and task First keeps them.
            task.setTraits(context, 3);
            return super.enter(context, task, event);
        }
    }

    @Test
    void aRehydratedInstanceKeepsTraitsTokenDataAndTheLinksItsTasksEntered() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmProcessRunnerManager runners = system.getProcessRunnerManager();
            PmModule module = deploy(system, ctx, RealTaskBehavior.class);
            PmProcessRunner runner = runners.newRunner(ctx, module, module.getDefinition(ctx, "HoldProcess"), "real");
            runner.getMainInstance().scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            runner.run(ctx);
            ImrInstProcess instance = (ImrInstProcess) runner.getMainInstance();
            // Instance-level traits and token data are set after the halt, so only passivation can
            // carry them to the rehydrated copy.
            instance.setTraits(ctx, 7);
            ImrInstToken token = new ImrInstTokenImpl(null, null, instance.getTask(1), (short) 0, instance);
            // addToken returns the int that getToken takes; the data 5 is set on the token found
            // there.
            instance.setTokenData(ctx, instance.getToken(instance.addToken(token)), 5);
            // rehydrated, the real First task enters the link; stored again, that entry is read back
            PmProcessRunner rehydrated = passivateAndRehydrate(runners, ctx, runner);
            rehydrated.run(ctx);
            // The second round trip starts from a runner that was itself rehydrated and run.
            ImrInstProcess again = (ImrInstProcess) passivateAndRehydrate(runners, ctx, rehydrated).getMainInstance();
            assertEquals(7, again.getTraits(ctx));
            // The id of the original token object is used to find the restored one, so that id
            // must survive both round trips.
            assertEquals(5, again.getToken((int) token.getId()).getData());
            PmTask first = again.getTask(1);
            assertEquals(3, first.getTraits(ctx));
            // Task 1 of the twice-restored instance must still list its successor link by name and
            // class.
            assertEquals("First-Second", first.getSuccessorLinks(ctx).get(0).getName(ctx));
            assertEquals(PmLinkClass.CONTROL_FLOW, first.getSuccessorLinks(ctx).get(0).getLinkClass());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    /**
     * One round trip through plain Java serialization; the runner passed in is left passivated and
     * the new runner is returned.
     */
    private static PmProcessRunner passivateAndRehydrate(PmProcessRunnerManager runners, PmContext ctx, PmProcessRunner runner) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(runner.passivate(ctx));
        }
        return runners.rehydrateRunner(ctx, (PmRunnerState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    @Test
    void newRunnerNeedsAModuleDeployedToTheRunners() {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmProcessRunnerManager runners = system.getProcessRunnerManager();
            // The group lock is held while the module is defined and deployed, and released only
            // after deployModule.
            ctx.getGroup().acquireLock(ctx);
            PmModule module = define(system, ctx);
            PmProcessDefinition definition = module.getDefinition(ctx, "HoldProcess");
            // not deployed at all: its definition is in no cache
            assertEquals(100302, assertThrows(PmSystemException.class,
                () -> runners.newRunner(ctx, module, definition, "r")).getErrorCode());
            // deployed, but the runners were not told
            ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
            ctx.getGroup().releaseLock(ctx);
            // deployModule succeeded but moduleDeployed was never called on the runner manager, so
            // the runner layer reports MODULE_NOT_DEPLOYED.
            PmRunnerException e = assertThrows(PmRunnerException.class, () -> runners.newRunner(ctx, module, definition, "r"));
            assertEquals(PmRunnerException.ErrorCode.MODULE_NOT_DEPLOYED, e.getErrorCode());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void cancelledUnfinishedAndBadStatesAreRefused() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmProcessRunnerManager runners = system.getProcessRunnerManager();
            PmModule module = deploy(system, ctx);
            PmProcessDefinition definition = module.getDefinition(ctx, "HoldProcess");
            PmProcessRunner runner = runners.newRunner(ctx, module, definition, "a");
            runner.getMainInstance().scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            runner.run(ctx);
            // Runner "a" halted with work left, so finalizing it throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> runner.finalize(ctx));

            // state written with a Pm stream cannot be read back from a plain one
            PmRunnerState state = runner.passivate(ctx);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The second argument of PmObjectOutputStream is null here.
            try (ObjectOutputStream out = new PmObjectOutputStream(ctx, null, bytes)) {
                out.writeObject(state);
            }
            IllegalStateException bad = assertThrows(IllegalStateException.class,
                () -> new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
            // The message names PmObjectInputStream, the reader such state needs.
            assertTrue(bad.getMessage().contains("PmObjectInputStream"));

            // a runner run before its instance is started stops at once
            PmProcessRunner cancelled = runners.newRunner(ctx, module, definition, "b");
            // No START action was scheduled for runner "b"'s instance.
            cancelled.run(ctx);
            assertEquals(PmProcessRunner.Status.STOPPED, cancelled.getStatus());

            // undeploying the module cancels its live runners, also those made before a redeploy
            runners.moduleDeployed(ctx, module);
            runners.moduleUnDeployed(ctx, module);
            // Runner "b" was created before the moduleDeployed call, yet undeploy still cancels
            // it.
            assertEquals(PmProcessRunner.Status.CANCELLED, cancelled.getStatus());
            // A cancelled runner refuses both running and passivation with IllegalStateException.
            assertThrows(IllegalStateException.class, () -> cancelled.run(ctx));
            assertThrows(IllegalStateException.class, () -> cancelled.passivate(ctx));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    /** Defines and deploys the module, and tells the runners about it. */
    private static PmModule deploy(PvmSystem system, PmContext ctx) {
        return deploy(system, ctx, HoldTaskBehavior.class);
    }

    /**
     * The order is lock, define, deployModule, unlock, then moduleDeployed; without the last step
     * newRunner throws MODULE_NOT_DEPLOYED, as the test at
     * newRunnerNeedsAModuleDeployedToTheRunners shows.
     */
    private static PmModule deploy(PvmSystem system, PmContext ctx, Class<?> taskBehavior) {
        ctx.getGroup().acquireLock(ctx);
        PmModule module = define(system, ctx, taskBehavior);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        system.getProcessRunnerManager().moduleDeployed(ctx, module);
        return module;
    }

    /** The example's process shape, two tasks joined by a link, with tasks that hold the runner once. */
    private static PmModule define(PvmSystem system, PmContext ctx) {
        return define(system, ctx, HoldTaskBehavior.class);
    }

    /**
     * Module, process, task and link types are registered in the "RUNNER" type system; the chosen
     * behavior goes only on the "HoldTask" type, which is also passed to createDefinition and used
     * for both child tasks.
     */
    private static PmModule define(PvmSystem system, PmContext ctx, Class<?> taskBehavior) {
        PmObjectType moduleType = register(system, ctx, PmObjectSpace.MODULE, "Module", PvmExample.ModuleBehavior.class);
        PmObjectType processType = register(system, ctx, PmObjectSpace.PROCESS, "Process", PvmExample.ProcessBehavior.class);
        PmObjectType taskType = register(system, ctx, PmObjectSpace.TASK, "HoldTask", taskBehavior);
        PmObjectType linkType = register(system, ctx, PmObjectSpace.LINK, "Link", PvmExample.LinkBehavior.class);
        PmModule module = ctx.getSession().getModuleManager().createModule(ctx, moduleType, "HoldModule");
        PmProcessDefinition definition = module.createDefinition(ctx, processType, "HoldProcess", taskType);
        PmTask root = definition.getRootTask(ctx);
        PmTask first = root.createChildTask(ctx, taskType, "First");
        PmTask second = root.createChildTask(ctx, taskType, "Second");
        // The link is created under the root and joins First to Second; the rehydration test finds
        // it by its name "First-Second".
        root.createChildLink(ctx, linkType, "First-Second", first, second, PmLinkClass.CONTROL_FLOW);
        // The module is finalized before it is returned for deployment.
        module.finalize(ctx);
        return module;
    }

    /**
     * Registers a type spec with no extra entries, then looks the type up again in the session's
     * "RUNNER" type system by space and name.
     */
    private static PmObjectType register(PvmSystem system, PmContext ctx, PmObjectSpace space, String name, Class<?> behavior) {
        system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx,
            PmTypeSpecs.newObjectTypeSpec("RUNNER", space, name, behavior.getName(), Collections.emptyList()), false);
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem("RUNNER")
            .getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }
}
