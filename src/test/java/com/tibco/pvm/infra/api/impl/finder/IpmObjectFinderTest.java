/*
 * Tests lookup of objects by id and by URI through the context and its object finder, plus listing
 * and deletion by the in-memory process instance manager. boot deploys the example module under
 * the group lock and keeps its ExampleProcess definition and the IN_MEMORY instance manager for
 * the tests, and stop shuts the engine down. runToEnd starts an instance and polls until its
 * status reaches 500 or the time limit passes, which gives the finder test a finished instance
 * next to an unstarted one.
 */
package com.tibco.pvm.infra.api.impl.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;

import example.PvmExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IpmObjectFinderTest {

    private PvmSystem system;
    private PmContext ctx;
    private PmModule module;
    private PmProcessDefinition definition;
    private PmProcessInstanceManager manager;

    @BeforeEach
    void boot() {
        system = PvmExample.newSystem("INMEM");
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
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
     * Schedules START and checks every 20 ms while the status is below 500, for at most 30
     * seconds. It returns the instance either way, so a timeout shows up later as a failed count
     * rather than here.
     */
    private PmProcessInstance runToEnd(String name) throws InterruptedException {
        PmProcessInstance instance = manager.createInstance(ctx, module, definition, name);
        instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        long deadline = System.currentTimeMillis() + 30000;
        while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return instance;
    }

    @Test
    void findsObjectsByIdAndUriAndManagesInstances() throws Exception {
        PmProcessInstance instance = runToEnd("done");
        PmTask task = instance.getRootTask(ctx).getChildTasks(ctx, null).get(0);
        PmObjectFinder finder = ctx.getObjectFinder();
        // findObject accepts either the id or its URI string, and both must give back the same
        // instance.
        assertSame(instance, ctx.findObject(instance.getId()));
        assertSame(instance, ctx.findObject(instance.getId().getURI(ctx)));
        // For the module and the task only the ids are compared, not object identity.
        assertEquals(module.getId(), ctx.findObject(module.getId().getURI(ctx)).getId());
        assertSame(ctx.getGroup(), ctx.findObject(ctx.getGroup().getId().getURI(ctx)));
        assertEquals(task.getId(), ctx.findObject(task.getId().getURI(ctx)).getId());
        // findProcess locates the instance from its exec mode and primary id alone.
        assertSame(instance, finder.findProcess(PmExecMode.IN_MEMORY, instance.getId().getPrimaryId()));

        PmProcessInstance pending = manager.createInstance(ctx, module, definition, "pending");
        // The definition now has two instances, the finished "done" and the unstarted "pending",
        // and filtering by COMPLETED leaves only the first.
        assertEquals(2, manager.getProcessInstances(ctx, module, definition, null).size());
        assertEquals(1, manager.getProcessInstances(ctx, module, definition, PmLifeCycle.Status.COMPLETED).size());
        // With a null status, deleteInstances removes one of the two instances, and the finished
        // instance's URI no longer resolves.
        assertEquals(1, manager.deleteInstances(ctx, module, definition, null));
        assertNull(ctx.findObject(instance.getId().getURI(ctx)));
        // With a null definition the listing covers the whole module, and the only instance left
        // is "pending".
        assertSame(pending, manager.getProcessInstances(ctx, module, null, null).get(0));
        assertEquals(0, manager.purgeTruncatedInstances(ctx, definition, null, null, null));
        // forceDeleteInstances removes the pending instance that deleteInstances kept, leaving the
        // definition with no instances.
        assertEquals(1, manager.forceDeleteInstances(ctx, module, definition));
        assertEquals(0, manager.getProcessInstances(ctx, module, definition, null).size());
    }

    @Test
    void rejectsBadLookups() {
        PmObjectFinder finder = ctx.getObjectFinder();
        String uri = module.getId().getURI(ctx);
        // Replacing the URI's last character with "v" yields a URI that resolves to nothing, and
        // findObject returns null instead of throwing.
        assertNull(ctx.findObject(uri.substring(0, uri.length() - 1) + "v"));
        // Looking up process id 1 through the finder's space-and-id form raises
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> finder.findObject(PmObjectSpace.PROCESS, 1L));
    }
}
