/*
 * Resolves model factories and script expression managers through the Java ServiceLoader. A
 * factory lookup maps its Type to one of five static loaders. It then walks that loader under the
 * loader's own lock, either to pick the first provider with the requested model name or to collect
 * all providers. Any failure during the walk is rethrown as a RuntimeException naming the type.
 * Script managers use a fresh loader on each call instead.
 */
package com.tibco.pvm.util.config.model.jsl;

import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.pvm.util.config.model.PmCheckpointModelFactory;
import com.tibco.pvm.util.config.model.PmDataModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory.Type;
import com.tibco.pvm.util.config.model.PmPagingModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PmJSLModelManager uses the Java Service Loader to load model factories.
 */
public class PmJSLModelManager
{

	private static final Logger LOGGER = LoggerFactory.getLogger(PmJSLModelManager.class);

    /**
     * Built once at class initialisation with the thread context class loader in force then;
     * ServiceLoader caches providers it has instantiated, so repeated lookups return the same
     * factory instances.
     */
    private static final ServiceLoader<PmRuntimeModelFactory> runtimeModelFactoryLoader = ServiceLoader.load(PmRuntimeModelFactory.class);

    private static final ServiceLoader<PmStorageModelFactory> storageModelFactoryLoader = ServiceLoader.load(PmStorageModelFactory.class);

    private static final ServiceLoader<PmDataModelFactory> dataModelFactoryLoader = ServiceLoader.load(PmDataModelFactory.class);

    private static final ServiceLoader<PmCheckpointModelFactory> checkpointModelFactoryLoader = ServiceLoader.load(PmCheckpointModelFactory.class);

    private static final ServiceLoader<PmPagingModelFactory> pagingModelFactoryLoader = ServiceLoader.load(PmPagingModelFactory.class);


	private PmJSLModelManager()
	{
	}

	/**
	 * The default branch leaves the result null; a null loader would fail at the callers'
	 * synchronized statement, and that failure is wrapped in their RuntimeException.
	 */
	private static ServiceLoader<? extends PmModelFactory> getServiceLoader(Type factoryType)
    {
        ServiceLoader<? extends PmModelFactory> serviceLoader = null;
        switch (factoryType) {
            case DataModelFactory:
                serviceLoader = dataModelFactoryLoader;
                break;
            case RuntimeModelFactory:
                serviceLoader = runtimeModelFactoryLoader;
                break;
            case StorageModelFactory:
                serviceLoader = storageModelFactoryLoader;
                break;
            case CheckpointModelFactory:
            	serviceLoader = checkpointModelFactoryLoader;
                break;
            case PagingModelFactory:
            	serviceLoader = pagingModelFactoryLoader;
                break;
            default:
                break;
        }
        return serviceLoader;
    }

	@SuppressWarnings("unchecked")
	public static <T extends PmModelFactory> T getModelFactory(Type factoryType, String modelName)
    {
		LOGGER.trace(String.format("Using Java ServiceLoader to load %s[%s]", factoryType, modelName));

		T factory = null;
		try
        {
			ServiceLoader<? extends PmModelFactory> serviceLoader = getServiceLoader(factoryType);

            // The iteration is synchronized on the loader, since concurrent use of a shared
            // ServiceLoader is not thread-safe.
            synchronized (serviceLoader)
            {
                Iterator<? extends PmModelFactory> iterator = serviceLoader.iterator();
                while (iterator.hasNext())
                {
                	PmModelFactory mf = iterator.next();
                	// Matching is exact and case-sensitive, and the first provider in load order
                	// wins, so of two providers both named "x" only the earlier is returned; a
                	// null modelName matches nothing.
                	if ( mf.getModelName().equals(modelName) )
                	{
                		factory = (T)mf;
                		break;
                	}
                }
            }
        }
        catch (Throwable th)
        {
            // Catching Throwable means a ServiceConfigurationError from a bad provider entry also
            // reaches the caller as one RuntimeException carrying type and name.
            throw new RuntimeException(String.format("Error loading %s[%s] via Java ServiceLoader", factoryType, modelName), th);
        }
		return factory;
    }

    @SuppressWarnings("unchecked")
    public static <T extends PmModelFactory> List<T> getModelFactories(Type factoryType)
    {
		List<T> factories = null;
        try
        {
			ServiceLoader<? extends PmModelFactory> serviceLoader = getServiceLoader(factoryType);

            // A new list on each call, empty when no providers are registered.
            factories = new ArrayList<T>();
            synchronized (serviceLoader)
            {
                for (PmModelFactory modelFactory : serviceLoader)
                {
                	// Unchecked cast; it holds only when the caller's T is the interface that
                	// matches factoryType.
                	factories.add((T)modelFactory);
                }
            }
        }
        catch (Throwable th)
        {
            throw new RuntimeException(String.format("Error listing %s instances via Java ServiceLoader", factoryType), th);
        }
		return factories;
    }

	public static ScriptExpressionManager getScriptManager(String name)
    {
        ScriptExpressionManager manager = null;
        // Uses ScriptExpressionManager's own class loader rather than the context loader, and a
        // new loader on each call, so no provider instances are shared between calls.
        ServiceLoader<ScriptExpressionManager> serviceLoader = ServiceLoader.load(ScriptExpressionManager.class,
        		ScriptExpressionManager.class.getClassLoader());
        Iterator<ScriptExpressionManager> iterator = serviceLoader.iterator();
        while (iterator.hasNext())
        {
        	manager = iterator.next();
        	if ( manager.getName().equals(name) )
        		break;
        	// Reset so that, when no name matches, the loop ends with null rather than the last
        	// provider seen.
        	manager = null;
        }
		return manager;
    }

}
