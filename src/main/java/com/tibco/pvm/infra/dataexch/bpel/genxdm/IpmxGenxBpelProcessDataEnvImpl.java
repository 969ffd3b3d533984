/*
 * A per-process BPEL data environment that keeps none of its own BPEL state: each of the four BPEL
 * methods forwards to the module environment. As a result, every process environment of a module
 * shares one registry accessor, one module attribute and one correlation behaviour.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm;

import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.util.PmOpaqueAccessor;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelAliasesByPart;
import com.tibco.pvm.dataexch.bpel.correlation.PmxBpelCorrelationSetEvaluator;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyRegistry;
import com.tibco.pvm.infra.dataexch.xml.genxdm.IpmxGenxProcessDataEnvImpl;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.util.List;

import javax.xml.namespace.QName;

public class IpmxGenxBpelProcessDataEnvImpl extends IpmxGenxProcessDataEnvImpl implements PmxBpelDataEnv {

    public IpmxGenxBpelProcessDataEnvImpl(PmxGenxDataEnv moduleDataEnv, PmProcess process,
            String processURI, Object schemaCache) {
        super(moduleDataEnv, process, processURI, schemaCache);
    }

    @Override
    public IpmxGenxBpelDataEnvImpl getModuleDataEnv() {
        // The cast holds when the module environment came from
        // IpmxGenxBpelDataEnvImpl.newProcessDataEnv; building this with any other PmxGenxDataEnv
        // makes every BPEL method fail with ClassCastException.
        return (IpmxGenxBpelDataEnvImpl)m_moduleDataEnv;
    }

    public IpmxBpelAliasesByPart getAliasesByPart(PmProcessDefinition processDefinition, List<QName> propertyNames) {
        return getModuleDataEnv().getAliasesByPart(processDefinition, propertyNames);
    }

    public PmxBpelCorrelationSetEvaluator getCorrelationEvaluator(PmProcessDefinition definition, List<QName> propertyNames) {
        return getModuleDataEnv().getCorrelationEvaluator(definition, propertyNames);
    }

    public void setPropertyRegistryAccessor(PmOpaqueAccessor<PmxBpelPropertyRegistry> propertyAccessor) {
        // The accessor is stored at module level, so setting it through one process environment
        // also changes what every other process environment of the module sees.
        getModuleDataEnv().setPropertyRegistryAccessor(propertyAccessor);
    }

    public PmxBpelPropertyRegistry getPropertyRegistry(PmProcessDefinition processDefinition) {
        return getModuleDataEnv().getPropertyRegistry(processDefinition);
    }

}
