package com.tibco.pvm.dataexch.bpel;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.util.PmOpaqueAccessor;
import com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelAliasesByPart;
import com.tibco.pvm.dataexch.bpel.correlation.PmxBpelCorrelationSetEvaluator;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyRegistry;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Data environment bpel specific extensions.
 */
public interface PmxBpelDataEnv extends PmxDataEnv {

    /**
     * Names of system attributes this data environment may carry. REG_ACCESSOR is the key under
     * which the property registry accessor is stored.
     */
    public interface SysAttr {
        static final String REG_ACCESSOR = "_REGISTRY_ACCESSOR";
    }

    /**
     * Creates a correlation set evaluator for the process and correlations
     * 
     * @param pd
     * @param correlationSet
     * @return a correlation evaluator
     */
    public PmxBpelCorrelationSetEvaluator getCorrelationEvaluator(PmProcessDefinition pd, List<QName> correlationSet);

    /**
     * Sets the accessor used to obtain the property registry.
     * 
     * @param accessor
     */
    public void setPropertyRegistryAccessor(PmOpaqueAccessor<PmxBpelPropertyRegistry> accessor);

    /**
     * @param pd
     * @return the BPEL PropertyRegistry for the specified process definition
     */
    public PmxBpelPropertyRegistry getPropertyRegistry(PmProcessDefinition pd);

    /**
     * Get a BPEL aliases grouped by part.
     * 
     * @param pd
     * @param properties
     * @return an aliases-by-part structure
     */
    IpmxBpelAliasesByPart getAliasesByPart(PmProcessDefinition pd, List<QName> properties);

}
