package example;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The example inside an OSGi framework. Starts an embedded framework (Equinox, found through
 * FrameworkFactory), installs the project's bundle and the example's bundle (the build's jars,
 * named by the system properties pvm.bundle and pvm.example.bundle), starts the project's bundle
 * so that its activators register the model factories, prints the factories registered, runs
 * PvmExample with the given arguments inside the framework, where PmConfigModelManager finds the
 * models as OSGi services, and stops the framework.
 * Usage: PvmOsgiExample [the arguments of PvmExample]
 */
public class PvmOsgiExample {

    public static final String[] FACTORY_TYPES = {"PmRuntimeModelFactory", "PmStorageModelFactory", "PmDataModelFactory",
        "PmCheckpointModelFactory", "PmPagingModelFactory"};

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework();
        try {
            Bundle example = installBundles(framework.getBundleContext());
            for (String line : listFactories(framework.getBundleContext())) {
                System.out.println(line);
            }
            runInside(example, "main", new Class<?>[] {String[].class}, (Object) args);
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /** Starts a framework whose storage is a new temporary folder. */
    public static Framework startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("pvm-osgi").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        return framework;
    }

    /** Installs both bundles, starts the project's and returns the example's. */
    public static Bundle installBundles(BundleContext context) throws Exception {
        Bundle pvm = context.installBundle(new File(System.getProperty("pvm.bundle")).toURI().toString());
        Bundle example = context.installBundle(new File(System.getProperty("pvm.example.bundle")).toURI().toString());
        pvm.start();
        return example;
    }

    /** One line per registered model factory: its interface, MODEL_NAME and class. */
    public static List<String> listFactories(BundleContext context) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String type : FACTORY_TYPES) {
            ServiceReference<?>[] references = context.getServiceReferences("com.tibco.pvm.util.config.model." + type, null);
            for (ServiceReference<?> reference : references == null ? new ServiceReference<?>[0] : references) {
                lines.add(type + " " + reference.getProperty("MODEL_NAME") + " " + reference.getProperty(Constants.SERVICE_PID));
            }
        }
        return lines;
    }

    /**
     * Calls a static method of PvmExample as loaded by the example's bundle, with that bundle's
     * class loader as the thread's context class loader.
     */
    public static Object runInside(Bundle example, String method, Class<?>[] types, Object... args) throws Exception {
        Class<?> main = example.loadClass("example.PvmExample");
        Method target = main.getMethod(method, types);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(main.getClassLoader());
        try {
            return target.invoke(null, args);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
