/*
 * Runs the example process on the xm runtime and checks two conditions under which that runtime
 * does not run a process. One test uses PvmExample.run end to end; the other two build their own
 * system, start the engine, and stop it in finally. The last test limits the engine to one step
 * and shows a deployed process staying STARTING until its module is set ready.
 */
package com.tibco.pvm.im.rt.xm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmCodeTranslator;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The example's process on the xm runtime (INMEM_XT), and what the xm runtime refuses to run. */
class ImxRuntimeTest {

    @Test
    void exampleProcessCompletesOnXm() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // PvmExample.run with a count of 3 returns printed lines and fills the events list, which
        // is synchronized because events are recorded as the engine delivers them.
        List<String> lines = PvmExample.run(3, "INMEM_XT", events);
        for (String line : lines.subList(0, 3)) {
            // Each of the first three lines must name an ImxWuId and end in COMPLETED; the line is
            // shown on failure.
            assertTrue(line.startsWith("ImxWuId[") && line.endsWith(" COMPLETED"), line);
        }
        // Exactly nine events end in WU_ENTER; the full list is printed if the count differs.
        assertEquals(9, events.stream().filter(e -> e.endsWith(" WU_ENTER")).count(), events.toString());
    }

    @Test
    void creatorRejectsADefinitionWhoseModuleIsNotDeployed() {
        PvmSystem system = PvmExample.newSystem("INMEM_XT");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            ctx.getGroup().acquireLock(ctx);
            // The module is only defined, never deployed, before an instance is asked for.
            PmModule module = PvmExample.defineModule(system, ctx);
            ctx.getGroup().releaseLock(ctx);
            PmProcessDefinition definition = module.getDefinition(ctx, "ExampleProcess");
            PmProcessInstanceManager instances = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY);
            PmSystemException e = assertThrows(PmSystemException.class,
                () -> instances.createInstance(ctx, module, definition, "instance"));
            // The same code 100302 is what newRunner gives in ImrProcessRunnerTest for an
            // undeployed module.
            assertEquals(100302, e.getErrorCode());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void stepLimitedWorkerHoldsAProcessUntilItsModuleIsReady() throws Exception {
        // Storage is INMEM and the runtime INMEM_XT, with pvm.inmem.engine.stepCount set to 1.
        PvmSystem system = PvmSystemForge.newSystem(new PvmSystemDescriptor.Builder(
                PmConfigModelManager.getStorageModelFactory("INMEM").newStorageModel())
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory("INMEM_XT").newRuntimeModel())
            .setProperty("pvm.inmem.engine.stepCount", "1")
            .build());
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            ctx.getGroup().acquireLock(ctx);
            PmModule module = PvmExample.defineModule(system, ctx);
            ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
            ctx.getGroup().releaseLock(ctx);
            PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
                .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "instance");
            instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            // After 300 ms the instance is still STARTING, since the module was deployed but not
            // set ready.
            Thread.sleep(300);
            PmCodeTranslator statuses = system.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_STATUS);
            assertEquals("STARTING", statuses.fromCode(instance.getLifeCycleStatus(ctx)));

            // Setting the module ready lets the held process go on; the loop then polls every 20
            // ms for up to 10 seconds until the status code reaches 500.
            module.setReady(ctx, true);
            long deadline = System.currentTimeMillis() + 10000;
            while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("COMPLETED", statuses.fromCode(instance.getLifeCycleStatus(ctx)));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
