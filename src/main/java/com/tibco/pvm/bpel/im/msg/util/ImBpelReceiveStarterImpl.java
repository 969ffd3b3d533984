/*
 * Holds a receive-start record: its id, service id, process definition id, process instance id,
 * correlation id and correlation data. It resolves the definition and the in-memory instance
 * through the context's object finder on every call and caches neither.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelReceiveStarter;

public class ImBpelReceiveStarterImpl implements PmBpelReceiveStarter {

    private Long id;
    private Long serviceId;
    private Long processDefId;
    private Long evalCorrelationId;
    private Object evalCorrelationData;
    /**
     * A primitive field, so a null processInstanceId throws a NullPointerException in the
     * constructor; the other ids stay boxed until a getter unboxes them.
     */
    private long processInstanceId;

    public ImBpelReceiveStarterImpl(Long id, Long processDefId, Long processInstanceId, Long serviceId,
            Long evalCorrelationId, String data) {
        this.id = id;
        this.processDefId = processDefId;
        this.processInstanceId = processInstanceId;
        this.serviceId = serviceId;
        this.evalCorrelationId = evalCorrelationId;
        this.evalCorrelationData = data;
    }

    public long getProcessDbId() {
        return this.processInstanceId;
    }

    public long getDefinitionDbId() {
        return this.processDefId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getServiceId() {
        return serviceId;
    }

    @Override
    public Long getEvalCorrelationId() {
        // Returned boxed, so a null correlation id passes through unchanged.
        return this.evalCorrelationId;
    }

    @Override
    public String getEvalCorrelationData(PmContext pmContext) {
        // The field is typed Object but only ever set from a String parameter, so this cast holds.
        return (String) this.evalCorrelationData;
    }

    public PmProcessDefinition getProcessDefinition(PmContext pmContext) {
        // The definition is looked up with a null exec mode, while the instance below is looked up
        // in IN_MEMORY mode.
        return (PmProcessDefinition) pmContext.getObjectFinder().findProcess(null, processDefId);
    }

    @Override
    public PmProcessInstance getProcessInstance(PmContext pmContext) {
        return (PmProcessInstance) pmContext.getObjectFinder().findProcess(PmExecMode.IN_MEMORY, processInstanceId);
    }
}
