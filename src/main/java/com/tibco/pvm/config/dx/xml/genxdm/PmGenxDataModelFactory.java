/*
 * Registers an XML data model under the name GENXDM. The shared INSTANCE reports its name,
 * description, factory type and XML model type. newDataModel builds a PmDataModel that carries a
 * Spring configuration pointing at one GenXdm config file. That configuration exposes no
 * singletons.
 */
package com.tibco.pvm.config.dx.xml.genxdm;

import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.util.config.model.PmDataModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PmGenxDataModelFactory implements PmDataModelFactory {
	public static final PmDataModelFactory INSTANCE = new PmGenxDataModelFactory();
	public static final String MODEL_NAME = "GENXDM";

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public String getDescription() {
		return "GenXdm DataModel Factory";
	}

	public PmModelFactory.Type getFactoryType() {
		return PmModelFactory.Type.DataModelFactory;
	}

	public PmDataModel.Type getModelType() {
		return PmDataModel.Type.XML;
	}

	public PmDataModel newDataModel() {
		return new PmDataModel(PmDataModel.Type.XML, MODEL_NAME, "GENXDM DataModel",
				new N2SpringConfig());
	}

	private static class N2SpringConfig implements IpmSpringConfig {
		private final List<String> springFiles;

		N2SpringConfig() {
			List<String> configFiles = new ArrayList<String>();
			Collections.addAll(configFiles, CONFIG_FILES);
			// Each config builds its own copy of CONFIG_FILES and wraps it, so callers cannot add
			// or remove entries.
			springFiles = Collections.unmodifiableList(configFiles);
		}

		public Map<String, Object> getSingletons() {
			return Collections.emptyMap();
		}

		/**
		 * The distributed flag is not consulted, so both modes get the same single config file.
		 */
		public List<String> getSpringFiles(boolean distributed) {
			return springFiles;
		}
	}

	final static String[] CONFIG_FILES = { "com/tibco/pvm/infra/dataexch/xml/genxdm/config/acfg-xml-genxdm.ssc.xml" };

}
