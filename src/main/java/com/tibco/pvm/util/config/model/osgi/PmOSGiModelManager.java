package com.tibco.pvm.util.config.model.osgi;

import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PmOSGiModelManager uses the OSGi service registry to load model factories. Factories are
 * registered under their factory interface name (Type.getClassName) with a MODEL_NAME property.
 */
public class PmOSGiModelManager
{

    /**
     * Used for trace output only.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PmOSGiModelManager.class);


    private PmOSGiModelManager()
    {
    }

    /**
     * The context of the bundle this class was loaded from; only valid inside an OSGi framework,
     * where the class loader is a BundleReference.
     */
    private static BundleContext getBundleContext()
    {
        return ((BundleReference) PmOSGiModelManager.class.getClassLoader()).getBundle().getBundleContext();
    }

    /**
     * The first service whose MODEL_NAME property equals modelName, or null when none does.
     */
    @SuppressWarnings("unchecked")
    public static <T extends PmModelFactory> T getModelFactory(Type factoryType, String modelName)
    {
        LOGGER.trace(String.format("Using OSGi service registry to load %s[%s]", factoryType, modelName));

        T factory = null;
        try
        {
            BundleContext context = getBundleContext();
            String filter = String.format("(%s=%s)", PmModelFactory.MODEL_NAME, modelName);
            ServiceReference<?>[] references = context.getServiceReferences(factoryType.getClassName(), filter);
            if (references != null && references.length > 0)
                factory = (T) context.getService(references[0]);
        }
        catch (Throwable th)
        {
            throw new RuntimeException(String.format("Error loading %s[%s] via OSGi service registry", factoryType, modelName), th);
        }
        return factory;
    }

    /**
     * An empty list, never null, when no service of the type is registered.
     */
    @SuppressWarnings("unchecked")
    public static <T extends PmModelFactory> List<T> getModelFactories(Type factoryType)
    {
        List<T> factories = new ArrayList<T>();
        try
        {
            BundleContext context = getBundleContext();
            ServiceReference<?>[] references = context.getServiceReferences(factoryType.getClassName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    factories.add((T) context.getService(reference));
                }
            }
        }
        catch (Throwable th)
        {
            throw new RuntimeException(String.format("Error listing %s instances via OSGi service registry", factoryType), th);
        }
        return factories;
    }

    /**
     * The first ScriptExpressionManager service whose getName equals name, or null when none does.
     */
    public static ScriptExpressionManager getScriptManager(String name)
    {
        BundleContext context = getBundleContext();
        Collection<ServiceReference<ScriptExpressionManager>> references;
        try
        {
            references = context.getServiceReferences(ScriptExpressionManager.class, null);
        }
        catch (InvalidSyntaxException e)
        {
            // not reached: there is no filter
            throw new RuntimeException(e);
        }
        for (ServiceReference<ScriptExpressionManager> reference : references)
        {
            ScriptExpressionManager manager = context.getService(reference);
            if (manager.getName().equals(name))
                return manager;
        }
        return null;
    }

}
