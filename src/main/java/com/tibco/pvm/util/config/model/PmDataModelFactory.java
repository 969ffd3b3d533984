/*
 * Factory contract for data models, also reporting the data model type produced.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.system.util.PmDataModel;

public interface PmDataModelFactory extends PmModelFactory
{
	PmDataModel newDataModel();

	PmDataModel.Type getModelType();
}
