package com.tibco.pvm.dataexch.bpel.correlation;

import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;

import java.util.List;

/**
 * Extracts correlation values either from a message or from explicit property nodes.
 */
public interface PmxBpelCorrelationSetEvaluator {

    /**
     * @param message message to extract correlations from
     * @return a correlations set
     */
    public PmxBpelCorrelationSet evaluateCorrelations(PmxWSDLMessage message);

    /**
     * Builds a set from property nodes and may return null when there are no nodes.
     */
    public PmxBpelCorrelationSet setCorrelations(PmxBpelDataEnv origin, List nodeOfProperties);

}
