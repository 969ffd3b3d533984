/*
 * Builds GenXdm-backed data environments. newDataEnv pairs the settings given at construction with
 * a fresh map of processing contexts, one for each of DOM, XiNode, Axiom and Txdm. It passes
 * these, with the caller's context, module, resolver, cache and persistence flag, to
 * IpmxGenxDataEnvImpl. The supported-bridge list names the same four types as the map's keys.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvCreator;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.genxdm.ProcessingContext;

public class IpmxGenxDataEnvCreator implements PmxDataEnvCreator {
	@SuppressWarnings("unchecked")
	public static final Collection<PmxDataMessageTypes> supportedBridges = Arrays
			.asList(PmxDataMessageTypes.DOM, PmxDataMessageTypes.XiNode,
					PmxDataMessageTypes.Axiom, PmxDataMessageTypes.Txdm);

	public IpmxGenxDataEnvCreator(IpmSystemSettings settings) {
		this.settings = settings;
	}

	public PmxDataEnv newDataEnv(PmContext context, PmModule module,
			PmxSchemaResolver resolver, Object cache, boolean persistent) {
		return new IpmxGenxDataEnvImpl(context, module, newProcessingContexts(),
				settings, resolver, cache, persistent);
	}

	/**
	 * Static, so it can be called without a creator instance. Every call builds new context
	 * objects, so two environments made here never share one.
	 */
	public static Map<PmxDataMessageTypes, ProcessingContext> newProcessingContexts() {
		Map<PmxDataMessageTypes, ProcessingContext> result = new HashMap<PmxDataMessageTypes, ProcessingContext>();

		result.put(PmxDataMessageTypes.DOM,
				new DomProcessingContextFactory().newProcessingContext());
		result.put(PmxDataMessageTypes.XiNode,
				new XiNodeProcessingContextFactory().newProcessingContext());
		result.put(PmxDataMessageTypes.Axiom,
				new AxiomProcessingFactory().newProcessingContext());
		result.put(PmxDataMessageTypes.Txdm,
				new TxdmProcessingContextFactory().newProcessingContext());

		return result;
	}

	public Collection<PmxDataMessageTypes> getSupportedBridgeTypes() {
		return supportedBridges;
	}

	private final IpmSystemSettings settings;
}
