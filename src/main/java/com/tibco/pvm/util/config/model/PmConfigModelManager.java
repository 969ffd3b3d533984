/*
 * Static facade that resolves model factories of five kinds (runtime, storage, data, checkpoint,
 * paging) and script expression managers by name. Each request goes to the OSGi manager or the
 * Java ServiceLoader manager, based on a class-loader test that is repeated on every call. Each
 * kind has three entry points: find returns null when no factory matches, get wraps find and
 * throws a RuntimeException instead, and list returns every registered factory of that kind. The
 * quick helpers chain a lookup with the factory's creation method.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.system.util.PmRuntimeModel;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.config.model.PmModelFactory.Type;
import com.tibco.pvm.util.config.model.jsl.PmJSLModelManager;
import com.tibco.pvm.util.config.model.osgi.PmOSGiModelManager;

import java.util.List;

import org.osgi.framework.BundleReference;

/**
 * Configuration Model Manager.
 * Looks up model factories through OSGi when running in a bundle, otherwise through the Java ServiceLoader.
 */
public class PmConfigModelManager
{

	/**
	 * Private constructor: all members are static.
	 */
	private PmConfigModelManager()
	{
	}


    //---------------------------------------------------------------------------------------
    // RUNTIME MODEL METHODS
    //---------------------------------------------------------------------------------------

	public static PmRuntimeModelFactory getRuntimeModelFactory(String modelName)
	{
		// Delegates to find, which makes the OSGi-or-ServiceLoader choice; a null result becomes
		// an exception naming the model, e.g. getRuntimeModelFactory("x") with no factory named
		// "x" fails with "Unable to find RuntimeModelFactory: x".
		PmRuntimeModelFactory rmf = findRuntimeModelFactory(modelName);
		if ( rmf == null )
			throw new RuntimeException ("Unable to find RuntimeModelFactory: "+modelName);
		return rmf;
	}

	public static PmRuntimeModelFactory findRuntimeModelFactory(String modelName)
	{
		// The environment test is not cached, so each lookup pays for one class-loader check; both
		// branches receive the same Type constant and name.
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactory(Type.RuntimeModelFactory, modelName);
		else
			return PmJSLModelManager.getModelFactory(Type.RuntimeModelFactory, modelName);
	}

	public static List<PmRuntimeModelFactory> listRuntimeModelFactories()
	{
		// Returns all factories of this kind rather than one; in the ServiceLoader branch the list
		// is built anew per call and is empty when no provider is registered.
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactories(Type.RuntimeModelFactory);
		else
			return PmJSLModelManager.getModelFactories(Type.RuntimeModelFactory);
	}


    //---------------------------------------------------------------------------------------
    // STORAGE MODEL METHODS
    //---------------------------------------------------------------------------------------

	public static PmStorageModelFactory getStorageModelFactory(String modelName)
	{
		// Same contract as getRuntimeModelFactory: a missing factory raises a RuntimeException
		// instead of returning null.
		PmStorageModelFactory smf = findStorageModelFactory(modelName);
		if ( smf == null )
			throw new RuntimeException ("Unable to find StorageModelFactory: "+modelName);
		return smf;
	}

	public static PmStorageModelFactory findStorageModelFactory(String modelName)
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactory(Type.StorageModelFactory, modelName);
		else
			return PmJSLModelManager.getModelFactory(Type.StorageModelFactory, modelName);
	}

	public static List<PmStorageModelFactory> listStorageModelFactories()
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactories(Type.StorageModelFactory);
		else
			return PmJSLModelManager.getModelFactories(Type.StorageModelFactory);
	}


    //---------------------------------------------------------------------------------------
    // DATA MODEL METHODS
    //---------------------------------------------------------------------------------------

	public static PmDataModelFactory getDataModelFactory(String modelName)
	{
		// Callers that must tolerate an absent data model should use findDataModelFactory, which
		// returns null instead of throwing.
		PmDataModelFactory dmf = findDataModelFactory(modelName);
		if ( dmf == null )
			throw new RuntimeException ("Unable to find DataModelFactory: "+modelName);
		return dmf;
	}

	public static PmDataModelFactory findDataModelFactory(String modelName)
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactory(Type.DataModelFactory, modelName);
		else
			return PmJSLModelManager.getModelFactory(Type.DataModelFactory, modelName);
	}

	public static List<PmDataModelFactory> listDataModelFactories()
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactories(Type.DataModelFactory);
		else
			return PmJSLModelManager.getModelFactories(Type.DataModelFactory);
	}


    //---------------------------------------------------------------------------------------
    // CHECKPOINT MODEL METHODS
    //---------------------------------------------------------------------------------------

	public static PmCheckpointModelFactory getCheckpointModelFactory(String modelName)
	{
		// Throws rather than returning null; findCheckpointModelFactory is the non-throwing
		// variant.
		PmCheckpointModelFactory cmf = findCheckpointModelFactory(modelName);
		if ( cmf == null )
			throw new RuntimeException ("Unable to find CheckpointModelFactory: "+modelName);
		return cmf;
	}

	public static PmCheckpointModelFactory findCheckpointModelFactory(String modelName)
	{
		// Checkpoint factories follow the same environment switch as the other kinds, keyed by
		// Type.CheckpointModelFactory.
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactory(Type.CheckpointModelFactory, modelName);
		else
			return PmJSLModelManager.getModelFactory(Type.CheckpointModelFactory, modelName);
	}

	public static List<PmCheckpointModelFactory> listCheckpointModelFactories()
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactories(Type.CheckpointModelFactory);
		else
			return PmJSLModelManager.getModelFactories(Type.CheckpointModelFactory);
	}


    //---------------------------------------------------------------------------------------
    // PAGING MODEL METHODS
    //---------------------------------------------------------------------------------------

	public static PmPagingModelFactory getPagingModelFactory(String modelName)
	{
		// Throws when no paging factory has the given name, with the name included in the message.
		PmPagingModelFactory pmf = findPagingModelFactory(modelName);
		if ( pmf == null )
			throw new RuntimeException ("Unable to find PagingModelFactory: "+modelName);
		return pmf;
	}

	public static PmPagingModelFactory findPagingModelFactory(String modelName)
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactory(Type.PagingModelFactory, modelName);
		else
			return PmJSLModelManager.getModelFactory(Type.PagingModelFactory, modelName);
	}

	public static List<PmPagingModelFactory> listPagingModelFactories()
	{
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getModelFactories(Type.PagingModelFactory);
		else
			return PmJSLModelManager.getModelFactories(Type.PagingModelFactory);
	}


    //---------------------------------------------------------------------------------------
    // UTIL METHODS
    //---------------------------------------------------------------------------------------

	public static ScriptExpressionManager getScriptManager(String name)
	{
		// Script managers are resolved by name through the same environment switch as the
		// factories; in the ServiceLoader branch the result is null when no manager has that name.
		if ( isOSGiEnvironment() )
			return PmOSGiModelManager.getScriptManager(name);
		else
			return PmJSLModelManager.getScriptManager(name);
	}


    //---------------------------------------------------------------------------------------
    // QUICK HELPER METHODS
    //---------------------------------------------------------------------------------------

	public static PmDataModel newDataModel(String modelName)
	{
		// Goes through the throwing get variant, so an unknown data model name surfaces as a
		// RuntimeException rather than a null return.
		PmDataModelFactory factory = PmConfigModelManager.getDataModelFactory(modelName);
		return ( factory == null)? null : factory.newDataModel();
	}

	public static PmRuntimeModel newRuntimeModel(String modelName)
	{
		// Also uses the throwing get variant, so an unknown runtime model name raises a
		// RuntimeException.
		PmRuntimeModelFactory factory = PmConfigModelManager.getRuntimeModelFactory(modelName);
		return ( factory == null)? null : factory.newRuntimeModel();
	}

	public static PmStorageModel newStorageModel(String modelName)
	{
		// Uses find instead of get, so an unknown storage model name yields null here rather than
		// an exception.
		PmStorageModelFactory factory = PmConfigModelManager.findStorageModelFactory(modelName);
		return ( factory == null)? null : factory.newStorageModel();
	}


    //---------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //---------------------------------------------------------------------------------------

	private static boolean isOSGiEnvironment()
	{
		// Starts as false, so an exception during the test selects the ServiceLoader path.
		boolean isOSGi = false;

		try {
			// Bundle class loaders in an OSGi framework implement BundleReference, so a match
			// means this class was loaded inside a bundle; under an ordinary class loader the test
			// fails and the ServiceLoader path is used.
			if ( PmConfigModelManager.class.getClassLoader() instanceof BundleReference )
				isOSGi = true;
		}
		catch (Exception e) {
			// ignore the exception
		}

		return isOSGi;
	}
}
