/*
 * Exercises the application, module-deletion, behavior-initialization and resource managers of an
 * in-memory system built by PvmExample. Each test gets a fresh system: boot opens one session
 * context, starts the local engine and defines the example module while holding the context
 * group's lock, and stop shuts the engine down afterwards. Tests that deploy, undeploy or register
 * types take the group lock around those calls themselves, while application and resource calls
 * run without it. Refusals are checked by the raw error code of the thrown PmModelException.
 */
package com.tibco.pvm.im.system.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttrDetail;
import com.tibco.pvm.api.util.attr.filters.PmFilterAttrsByNamePattern;
import com.tibco.pvm.api.util.attr.filters.PmFilterIndexedAttrsByDataType;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;

import example.PvmExample;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImManagersTest {

    /**
     * Rebuilt by boot before every test; every manager call goes through the single context ctx.
     */
    private PvmSystem system;
    private PmContext ctx;
    private PmModule module;

    @BeforeEach
    void boot() {
        system = PvmExample.newSystem("INMEM");
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        // The module is defined while the group lock is held, and the lock is released again so
        // each test starts without it.
        ctx.getGroup().acquireLock(ctx);
        module = PvmExample.defineModule(system, ctx);
        ctx.getGroup().releaseLock(ctx);
    }

    @AfterEach
    void stop() {
        // Stops the engine with the same context that started it, so each test's system is shut
        // down before the next boot.
        system.getLocalEngine().stop(ctx);
    }

    @Test
    void applicationIsCreatedFoundAndDeleted() {
        PmApplicationManager apps = ctx.getSession().getApplicationManager();
        PmApplication app = apps.createApplication(ctx, "App", module);
        app.defineAttribute(ctx, "count", JavaDataTypes.INTEGER, 1, null);
        // The value set here, 2, replaces the default of 1 given when the attribute was defined.
        app.setAttributeValue(ctx, "count", 2);
        assertEquals(2, app.getAttributeValue(ctx, "count"));
        // a name pattern must match the whole name
        app.defineAttribute(ctx, "recount", JavaDataTypes.INTEGER, 1, null);
        // Of "count" and "recount", only "count" matches "count*", because the pattern is not
        // found inside "recount".
        assertEquals(List.of("count"), app.getAttributes(ctx, new PmFilterAttrsByNamePattern("count*")).stream()
            .map(PmAttribute::getName).collect(Collectors.toList()));
        // indexed attributes are asked for by data type
        app.defineAttribute(ctx, "number", JavaDataTypes.INTEGER, 1, PmAttrDetail.INDEXED);
        app.defineAttribute(ctx, "text", JavaDataTypes.STRING, "a", PmAttrDetail.INDEXED);
        // "count" and "recount" are also INTEGER but were defined with a null detail, so only
        // "number" is both indexed and INTEGER, and "text" is excluded by its type.
        assertEquals(List.of("number"), app.getAttributes(ctx, new PmFilterIndexedAttrsByDataType(JavaDataTypes.INTEGER)).stream()
            .map(PmAttribute::getName).collect(Collectors.toList()));
        // The name lookup must return the very instance createApplication gave, not an equal one.
        assertSame(app, apps.getApplication(ctx, "App"));
        // findApplicationsByName takes a wildcard pattern, and "A*" matches "App".
        assertEquals(List.of(app), apps.findApplicationsByName(ctx, "A*"));
        apps.deleteApplication(ctx, app);
        assertNull(apps.getApplication(ctx, "App"));
        // App was the only application, so after its deletion the name lookup gives null and the
        // full listing is empty.
        assertTrue(apps.getApplications(ctx).isEmpty());
    }

    @Test
    void aModuleWithInstancesKeepsItsSettingsAndReadyStateWhenItsDeletionIsRefused() {
        // The lock is held through deploy, instance creation, undeploy and the refused delete, and
        // is released only before the final checks.
        ctx.getGroup().acquireLock(ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        // The instance named "waiting" is left in place, so the module still has an instance when
        // its deletion is attempted.
        ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "waiting");
        ctx.getSession().getDeploymentManager().undeployModule(ctx, module);
        module.setReady(ctx, true);
        // The settings object is captured before the delete attempt so that its identity can be
        // compared afterwards.
        PmLocalSettings settings = ctx.getLocalSettingsManager().getLocalSettings(module);
        // Deleting a module that still has an instance is refused with error code 102800.
        assertEquals(102800, assertThrows(PmModelException.class,
            () -> ctx.getSession().getModuleManager().deleteModule(ctx, module)).getErrorCode());
        ctx.getGroup().releaseLock(ctx);
        // The same local settings instance, not just an equivalent one, must still be returned
        // after the refused delete, and the module must still be ready.
        assertSame(settings, ctx.getLocalSettingsManager().getLocalSettings(module));
        assertTrue(module.isReady());
    }

    /** Task behavior that keeps the init object it was given. */
    public static class InitBehavior extends PvmExample.TaskBehavior {
        /**
         * Set by initialize; the test reads it back to see which init object this behavior
         * received.
         */
        Object initObject;

        public void initialize(PmContext context, Object object) {
            // The object is stored as given, and the test compares it by equals with the
            // lower-cased type-system name.
            initObject = object;
        }
    }

    @Test
    void eachTypeSystemGetsItsOwnInitializedBehavior() {
        ctx.getGroup().acquireLock(ctx);
        for (String typeSystem : new String[] {"ONE", "TWO"}) {
            // In each pass the init object is set before the type is registered, so "ONE" gets
            // "one" and "TWO" gets "two".
            system.setBehaviorInitObject(ctx, typeSystem, typeSystem.toLowerCase());
            system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx, PmTypeSpecs.newObjectTypeSpec(
                typeSystem, PmObjectSpace.TASK, "Task", InitBehavior.class.getName(), Collections.emptyList()), false);
        }
        ctx.getGroup().releaseLock(ctx);
        for (String typeSystem : new String[] {"ONE", "TWO"}) {
            PmObjectType type = ctx.getSession().getObjectSystemCatalog().getTypeSystem(typeSystem)
                .getType(new TypeNameImpl<PmObjectSpace>(PmObjectSpace.TASK, "Task"));
            // Each type system's Task behavior must hold its own value ("one" for ONE, "two" for
            // TWO), so a setting made for one type system does not reach the other's behavior.
            assertEquals(typeSystem.toLowerCase(), ((InitBehavior) type.getBehavior()).initObject);
        }
    }

    @Test
    void applicationRejectsDuplicatesAndUnknownAttributes() {
        PmApplicationManager apps = ctx.getSession().getApplicationManager();
        PmApplication app = apps.createApplication(ctx, "App", module);
        // A second application with the same name is refused with 102003.
        assertEquals(102003, assertThrows(PmModelException.class,
            () -> apps.createApplication(ctx, "App", module)).getErrorCode());
        app.defineAttribute(ctx, "count", JavaDataTypes.INTEGER, 1, null);
        // Defining "count" a second time is refused with 102102.
        assertEquals(102102, assertThrows(PmModelException.class,
            () -> app.defineAttribute(ctx, "count", JavaDataTypes.INTEGER, 1, null)).getErrorCode());
        // Setting an undefined attribute raises PmModelException 102103, while reading one raises
        // PmAttributeNotFoundException.
        assertEquals(102103, assertThrows(PmModelException.class,
            () -> app.setAttributeValue(ctx, "missing", 1)).getErrorCode());
        String message = assertThrows(PmAttributeNotFoundException.class, () -> app.getAttributeValue(ctx, "missing")).getMessage();
        // The message must name the attribute and must contain no "{" character; the message
        // itself is the failure text if the check fails.
        assertTrue(message.contains("Attribute missing not found") && !message.contains("{"), message);
    }

    @Test
    void lockHeldByAnotherTaskIsRefusedUntilReleased() {
        PmApplication app = ctx.getSession().getApplicationManager().createApplication(ctx, "App", module);
        // The example process's root has at least two child tasks, and the first two act as
        // competing lock holders.
        List<PmTask> tasks = module.getDefinition(ctx, "ExampleProcess").getRootTask(ctx).getChildTasks(ctx, null);
        PmTask first = tasks.get(0);
        PmTask second = tasks.get(1);
        assertTrue(app.lock(ctx, "lock", first));
        // While the first task holds "lock", the second task is refused.
        assertFalse(app.lock(ctx, "lock", second));
        // Locking again by the task that already holds the lock is accepted.
        assertTrue(app.lock(ctx, "lock", first));
        // The non-holder's unlock is accepted without an exception, and only after the holder
        // unlocks is the second task's lock checked.
        app.unLock(ctx, "lock", second);
        app.unLock(ctx, "lock", first);
        assertTrue(app.lock(ctx, "lock", second));
    }

    @Test
    void resourceIsCreatedFoundAndDeleted() {
        PmResourceManager resources = ctx.getSession().getResourceManager();
        PmEngine engine = ctx.getLocalEngine();
        PmResource resource = resources.newResource(ctx, engine,
            new PmResourceSpec.Builder(0, "res", module).setSingleton(false, false).setTraits(5).build());
        assertSame(resource, resources.getResource(ctx, engine, "res"));
        // A mask of 4 selects the resource because 5 & 4 = 4. The dependent resource does not
        // exist yet, so exactly one resource is expected.
        PmResourceFilter filter = new PmResourceFilter.Builder().byTraitsBitMask(4).build();
        assertEquals(List.of(resource), resources.getResources(ctx, filter));
        // one given no engine belongs to the local engine and is found by name without one
        PmResource dependent = resources.newResource(ctx, null,
            new PmResourceSpec.Builder(0, "dependent", module).setDependency(resource).build());
        assertSame(dependent, resources.getResource(ctx, null, "dependent"));
        // without an engine only pending resources are listed, and none is pending in memory
        assertEquals(List.of(), resources.getResources(ctx, null, null));
        // of the engine's resources, only the dependent one depends on the first
        assertEquals(List.of(dependent), resources.getResources(ctx, engine,
            new PmResourceFilter.Builder().byDependency(resource).build()));
        // deleteResource returns true when a resource was removed, and afterwards the name lookup
        // on the engine gives null.
        assertTrue(resources.deleteResource(ctx, resource));
        assertNull(resources.getResource(ctx, engine, "res"));
    }

    @Test
    void resourceRejectsOtherEnginesAndUnknownResources() {
        PmResourceManager resources = ctx.getSession().getResourceManager();
        PmResourceSpec spec = new PmResourceSpec.Builder(0, "res", module).build();
        // A proxy PmEngine whose handler answers every call with -1 is an engine other than the
        // local one, so creating or looking up a resource on it raises IllegalStateException.
        PmEngine other = (PmEngine) Proxy.newProxyInstance(PmEngine.class.getClassLoader(),
            new Class<?>[] { PmEngine.class }, (proxy, method, args) -> -1);
        assertThrows(IllegalStateException.class, () -> resources.newResource(ctx, other, spec));
        assertThrows(IllegalStateException.class, () -> resources.getResource(ctx, other, "res"));
        PmResource resource = resources.newResource(ctx, ctx.getLocalEngine(), spec);
        assertTrue(resources.deleteResource(ctx, resource));
        // Deleting the same resource a second time returns false instead of throwing.
        assertFalse(resources.deleteResource(ctx, resource));
    }
}
