/*
 * Factory contract for paging models, built from Properties or from a reference object plus
 * variable options.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.system.util.PmPagingModel;

import java.util.Properties;

public interface PmPagingModelFactory extends PmModelFactory
{
	public static final String SERVICE_NAME = "Paging";

	PmPagingModel newPagingModel(Properties properties);

    PmPagingModel newPagingModel(Object well_known_mref, Object... options);
}
