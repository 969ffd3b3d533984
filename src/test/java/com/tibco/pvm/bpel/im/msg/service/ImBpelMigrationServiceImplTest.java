/*
 * Tests the BPEL migration service on an in-memory system. Each test boots a system and deploys a
 * module whose process has a First task linked to a Second task, then starts instances whose First
 * task parks. AlarmTaskBehavior puts each parked real task on WAITING and records each onMigrate
 * call on MIGRATED. Instances run on engine threads, so tests read both queues with timed polls.
 * The static queues are shared by every test and cleared in boot, so boot must come first in each
 * test; stop, after each test, stops the engine that boot started.
 */
package com.tibco.pvm.bpel.im.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.bpel.migr.PmBpelMigrationService;
import com.tibco.pvm.bpel.migr.PmBpelMigrationServiceManager;
import com.tibco.pvm.bpel.migr.util.PmBpelMigrateAware;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;

import example.PvmExample;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The migration service, with the example's process shape whose first task waits for an alarm job;
 * a job migrated to it reaches its behavior as the onMigrate event.
 */
class ImBpelMigrationServiceImplTest {

    /**
     * The behavior is registered by class name and holds no reference to the test object, so these
     * static queues are how it reports back.
     */
    static final BlockingQueue<PmTask> WAITING = new LinkedBlockingQueue<PmTask>();
    static final BlockingQueue<Object[]> MIGRATED = new LinkedBlockingQueue<Object[]>();

    /** The first task waits; onMigrate tells it where the job came from and it passes the token on. */
    public static class AlarmTaskBehavior extends PvmExample.TaskBehavior implements PmBpelMigrateAware {
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            // Only First has no predecessor link; Second falls through to the inherited enter and
            // so completes the process.
            if (task.getPredecessorLinks(context).isEmpty()) {
                task.instantiate(context);
                // The real task is found among the parent's children by name, not taken from the
                // argument; in this process exactly one child is named First.
                for (PmTask real : task.getParent(context).getChildTasks(context, null)) {
                    if (real.getName(context).equals(task.getName(context))) {
                        WAITING.add(real);
                    }
                }
                // Returning without the inherited enter keeps the token on First, so the instance
                // stays open until onMigrate moves it.
                return null;
            }
            return super.enter(context, task, event);
        }
        /**
         * data is the last argument given to scheduleMigration; the call is recorded, and then the
         * inherited enter runs on toTask with a null event, so the token moves on in the target
         * instance.
         */
        public void onMigrate(PmContext context, PmTask fromTask, PmTask toTask, Object data) {
            MIGRATED.add(new Object[] {fromTask.getId().getURI(), toTask.getId().getURI(), data});
            super.enter(context, toTask, null);
        }
    }

    PvmSystem system;
    PmContext ctx;
    PmModule module;
    PmBpelMigrationService migrations;

    /**
     * Order matters: the engine is started before deployment, deployment happens under the group
     * lock, and the migration service is fetched only once the module is deployed.
     */
    void boot(PvmSystem booted) {
        WAITING.clear();
        MIGRATED.clear();
        system = booted;
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        ctx.getGroup().acquireLock(ctx);
        module = define();
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        migrations = PmBpelMigrationServiceManager.getMigrationService(ctx);
    }

    @AfterEach
    void stop() {
        system.getLocalEngine().stop(ctx);
    }

    PmProcessInstance start(String name) {
        // Instances are in memory and START is only scheduled, so this returns before First is
        // entered; callers wait on WAITING.
        PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "AlarmProcess"), name);
        instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        return instance;
    }

    @Test
    void rulesAreFoundByTaskModuleAndDefinitionAndDeletedByTaskProcessAndModule() throws Exception {
        boot(PvmExample.newSystem("INMEM"));
        PmProcessInstance first = start("one");
        // poll gives null after 20 seconds, so an instance that never parks shows up as a failure
        // in later calls.
        PmTask one = WAITING.poll(20, TimeUnit.SECONDS);
        start("two");
        PmTask two = WAITING.poll(20, TimeUnit.SECONDS);
        start("three");
        PmTask three = WAITING.poll(20, TimeUnit.SECONDS);
        // Both rules target the task of instance three, which has no rule of its own; so getToTask
        // is null for three.
        migrations.createMigrationRule(ctx, one, three, "one to three");
        migrations.createMigrationRule(ctx, two, three, "two to three");

        assertEquals("one to three", migrations.getMigrationRule(ctx, one).getDescription());
        assertSame(three, migrations.getToTask(ctx, two));
        assertNull(migrations.getToTask(ctx, three));
        // Both rules lie in the same module and definition, so the overall, per-module and
        // per-definition queries each see 2.
        assertEquals(2, migrations.getAllMigrationRules(ctx).size());
        assertEquals(2, migrations.getAllMigrationRules(ctx, module).size());
        assertEquals(2, migrations.getAllMigrationRules(ctx, module.getDefinition(ctx, "AlarmProcess")).size());

        // Deleting by the first instance removes only the rule whose from-task belongs to it, so
        // two is left as the only from-task.
        migrations.deleteMigrationRules(ctx, first);
        assertEquals(Collections.singletonList(two), migrations.getAllFromTasks(ctx));
        migrations.deleteMigrationRule(ctx, two);
        assertTrue(migrations.getAllMigrationRules(ctx).isEmpty());
        // The rule is made again so that the module-wide delete has something to remove.
        migrations.createMigrationRule(ctx, one, three, "again");
        migrations.deleteMigrationRules(ctx, module);
        assertNull(migrations.getMigrationRule(ctx, one));
    }

    @Test
    void aSecondRuleForOneTaskIsRefused() throws Exception {
        boot(PvmExample.newSystem("INMEM"));
        start("one");
        PmTask one = WAITING.poll(20, TimeUnit.SECONDS);
        start("two");
        PmTask two = WAITING.poll(20, TimeUnit.SECONDS);
        migrations.createMigrationRule(ctx, one, two, "first");
        // A from-task has at most one rule: the second create throws and the first description
        // stays.
        assertThrows(RuntimeException.class, () -> migrations.createMigrationRule(ctx, one, two, "second"));
        assertEquals("first", migrations.getMigrationRule(ctx, one).getDescription());
    }

    @Test
    void aScheduledJobRunsOnTheTaskOfItsRuleAsOnMigrate() throws Exception {
        boot(PvmExample.newSystem("INMEM"));
        PmProcessInstance old = start("old");
        PmTask from = WAITING.poll(20, TimeUnit.SECONDS);
        PmProcessInstance current = start("current");
        PmTask to = WAITING.poll(20, TimeUnit.SECONDS);
        migrations.createMigrationRule(ctx, from, to, "alarm moves");

        // The target comes from the rule through getToTask; "alarm" arrives in onMigrate as data.
        migrations.scheduleMigration(ctx, from, migrations.getToTask(ctx, from), "alarm");
        Object[] migrated = MIGRATED.poll(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(from.getId().getURI(), to.getId().getURI(), "alarm"), Arrays.asList(migrated));
        long deadline = System.currentTimeMillis() + 20000;
        // The loop waits in 20 ms steps while the status stays below 500, up to 20 seconds; the
        // assertion then demands COMPLETED.
        while (current.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(PmLifeCycle.Status.COMPLETED, current.getLifeCycleStatus(ctx));
        // the task that was scheduled still waits
        assertTrue(old.getLifeCycleStatus(ctx) < 500);
    }

    /**
     * Builds one process whose root has First and Second joined by one link; both use the
     * AlarmTask type, and the link is what gives Second a predecessor.
     */
    PmModule define() {
        PmObjectType moduleType = register(PmObjectSpace.MODULE, "Module", PvmExample.ModuleBehavior.class);
        PmObjectType processType = register(PmObjectSpace.PROCESS, "Process", PvmExample.ProcessBehavior.class);
        PmObjectType taskType = register(PmObjectSpace.TASK, "AlarmTask", AlarmTaskBehavior.class);
        PmObjectType linkType = register(PmObjectSpace.LINK, "Link", PvmExample.LinkBehavior.class);
        PmModule module = ctx.getSession().getModuleManager().createModule(ctx, moduleType, "AlarmModule");
        PmProcessDefinition definition = module.createDefinition(ctx, processType, "AlarmProcess", taskType);
        PmTask root = definition.getRootTask(ctx);
        root.createChildLink(ctx, linkType, "First-Second", root.createChildTask(ctx, taskType, "First"),
            root.createChildTask(ctx, taskType, "Second"));
        // The module is finalized before boot deploys it.
        module.finalize(ctx);
        return module;
    }

    PmObjectType register(PmObjectSpace space, String name, Class<?> behavior) {
        // Types go into the "MIGR" type system and are read back from the session catalog by space
        // and name, to be used in the module definition.
        system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx,
            PmTypeSpecs.newObjectTypeSpec("MIGR", space, name, behavior.getName(), Collections.emptyList()), false);
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem("MIGR").getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }
}
