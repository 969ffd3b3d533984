/*
 * Starts one embedded OSGi framework for the whole class, installs the example's bundles and loads
 * PmConfigModelManager through the example bundle. Its static lookups therefore run in the
 * bundle's class space and see the services that the bundles' activators registered. Tests reach
 * the manager only by reflection, through call() and getMethod. The framework is stopped after the
 * last test, waiting up to 10 seconds.
 */
package com.tibco.pvm.util.config.model.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.PvmOsgiExample;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The project's bundle in an embedded framework, as the OSGi example installs it (the build's
 * jars, so this runs after the package phase).
 */
class PmOSGiModelManagerIT {

    static Framework framework;
    static BundleContext context;
    static Bundle example;
    static Class<?> manager;

    @BeforeAll
    static void startFramework() throws Exception {
        framework = PvmOsgiExample.startFramework();
        context = framework.getBundleContext();
        example = PvmOsgiExample.installBundles(context);
        manager = example.loadClass("com.tibco.pvm.util.config.model.PmConfigModelManager");
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Invokes a static one-String-argument method of the manager; anything that method throws
     * arrives wrapped in InvocationTargetException, which is why aModelNameThatNoServiceHas
     * unwraps getCause().
     */
    static Object call(String method, String modelName) throws Exception {
        return manager.getMethod(method, String.class).invoke(null, modelName);
    }

    /**
     * Each expected line holds the interface, the model name and the implementing class, and the
     * lists are compared in order, so the order of listFactories' result is part of what is
     * checked.
     */
    @Test
    void activatorsRegisterEachFactoryUnderItsInterfaceWithItsModelName() throws Exception {
        assertEquals(Arrays.asList(
            "PmRuntimeModelFactory INMEM com.tibco.pvm.config.im.rt.imr.PmImrRuntimeModelFactory",
            "PmRuntimeModelFactory INMEM_XT com.tibco.pvm.config.im.rt.xm.PmXmRuntimeModelFactory",
            "PmStorageModelFactory INMEM com.tibco.pvm.config.im.PmImStorageModelFactory",
            "PmStorageModelFactory IM_JDBC com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactory",
            "PmDataModelFactory GENXDM com.tibco.pvm.config.dx.xml.genxdm.PmGenxDataModelFactory",
            "PmDataModelFactory BPEL_GENXDM com.tibco.pvm.config.dx.bpel.genxdm.PmGenxBpelDataModelFactory",
            "PmCheckpointModelFactory DB com.tibco.pvm.config.im.db.checkpoint.PmImJdbcCheckpointModelFactory",
            "PmPagingModelFactory DB com.tibco.pvm.config.im.db.paging.PmImJdbcPagingModelFactory"),
            PvmOsgiExample.listFactories(context));
    }

    @Test
    void configModelManagerInsideTheBundleFindsAndListsTheRegisteredFactories() throws Exception {
        // A class loader that is a BundleReference shows the manager class came from a bundle
        // rather than from the test's class path.
        assertTrue(manager.getClassLoader() instanceof BundleReference);
        for (String type : PvmOsgiExample.FACTORY_TYPES) {
            // Strips the "Pm" prefix and the "ModelFactory" suffix: for PmRuntimeModelFactory,
            // length 21 minus 12 gives substring(2, 9), "Runtime", which names
            // findRuntimeModelFactory and listRuntimeModelFactories.
            String kind = type.substring(2, type.length() - "ModelFactory".length());
            ServiceReference<?>[] references = context.getServiceReferences("com.tibco.pvm.util.config.model." + type, null);
            List<Object> registered = new ArrayList<Object>();
            for (ServiceReference<?> reference : references) {
                Object service = context.getService(reference);
                registered.add(service);
                // the registered object itself, where the ServiceLoader would make a new one
                assertSame(service, call("find" + kind + "ModelFactory", (String) reference.getProperty("MODEL_NAME")));
            }
            // list<Kind>ModelFactories must return the registered services in the order
            // getServiceReferences gave them.
            assertEquals(registered, manager.getMethod("list" + kind + "ModelFactories").invoke(null));
        }
    }

    @Test
    void aSystemBootsFromTheFactoriesFoundThroughOSGiAndRunsToCompleted() throws Exception {
        // Runs the example's run(int, List) inside the bundle with 2 instances; exactly two lines
        // must end with " COMPLETED", and all lines are shown on failure.
        List<?> lines = (List<?>) PvmOsgiExample.runInside(example, "run", new Class<?>[] {int.class, List.class}, 2,
            new ArrayList<String>());
        assertEquals(2, lines.stream().filter(line -> line.toString().endsWith(" COMPLETED")).count(), lines.toString());
    }

    /**
     * Contrasts how lookups fail for a name that no service carries: getRuntimeModelFactory and
     * newDataModel throw, and the runtime message names the model, while
     * findCheckpointModelFactory and newStorageModel return null.
     */
    @Test
    void aModelNameThatNoServiceHas() throws Exception {
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
            () -> call("getRuntimeModelFactory", "NO_SUCH_MODEL"));
        assertEquals("Unable to find RuntimeModelFactory: NO_SUCH_MODEL", thrown.getCause().getMessage());
        assertThrows(InvocationTargetException.class, () -> call("newDataModel", "NO_SUCH_MODEL"));
        assertNull(call("findCheckpointModelFactory", "NO_SUCH_MODEL"));
        assertNull(call("newStorageModel", "NO_SUCH_MODEL"));
    }
}
