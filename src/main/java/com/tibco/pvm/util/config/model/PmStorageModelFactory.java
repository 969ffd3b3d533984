/*
 * Factory contract for storage models, created without arguments, from Properties, or from a
 * reference plus options, and reporting their type.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.system.util.PmStorageModel;

import java.util.Properties;

public interface PmStorageModelFactory extends PmModelFactory
{
	PmStorageModel newStorageModel();

	PmStorageModel newStorageModel(Properties properties);

    PmStorageModel newStorageModel(Object well_known_mref, Object... options);
	
	PmStorageModel.Type getModelType();
}
