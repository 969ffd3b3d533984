/*
 * A module-level BPEL data environment that adds correlation support and property-registry access
 * to the generic GenXDM environment. The registry accessor is stored on the module as the
 * attribute "_REGISTRY_ACCESSOR" and cached in m_propertyAccessor. An instance that never had the
 * setter called loads the accessor lazily from that attribute. Process environments made by
 * newProcessDataEnv receive this object and forward their BPEL calls to it, so they all share one
 * accessor.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm;

import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmOpaqueAccessor;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelAliasesByPart;
import com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelSimpleCorrelationEvaluator;
import com.tibco.pvm.dataexch.bpel.correlation.PmxBpelCorrelationSetEvaluator;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyRegistry;
import com.tibco.pvm.dataexch.bpel.util.exceptions.PmxBpelException;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.IpmxGenxDataEnvImpl;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.ProcessingContext;

public class IpmxGenxBpelDataEnvImpl extends IpmxGenxDataEnvImpl implements PmxBpelDataEnv {

    public IpmxGenxBpelDataEnvImpl(
        PmContext context,
        PmModule module,
        Map<PmxDataMessageTypes, ProcessingContext> contexts,
        IpmSystemSettings settings,
        PmxSchemaResolver resolver,
        Object schemaCache,
        boolean isPersistent)
    {
        super(context, module, contexts, settings, resolver, schemaCache, isPersistent);
    }

    /**
     * The registry is resolved for this definition first, and then each property name is
     * registered in list order; an empty list gives an aliases object with nothing registered.
     */
    public IpmxBpelAliasesByPart getAliasesByPart(PmProcessDefinition processDefinition, List<QName> propertyNames) {
        PmxBpelPropertyRegistry propertyRegistry = getPropertyRegistry(processDefinition);
        IpmxBpelAliasesByPart aliasesByPart = new IpmxBpelAliasesByPart(this, propertyRegistry);
        for (QName propertyName : propertyNames) {
            aliasesByPart.registerProperty(propertyName);
        }
        return aliasesByPart;
    }

    public PmxBpelCorrelationSetEvaluator getCorrelationEvaluator(PmProcessDefinition definition,
            List<QName> propertyNames) {
        // The correlation evaluator gets only the context, the definition and the names, and does
        // not touch the property registry.
        return new IpmxBpelSimpleCorrelationEvaluator(getContext(), definition, propertyNames);
    }

    public void setPropertyRegistryAccessor(PmOpaqueAccessor<PmxBpelPropertyRegistry> propertyAccessor) {
        // store the property accessor to module root
        if ( getModule().isAttributeDefined(getContext(), "_REGISTRY_ACCESSOR") ) {
            getModule().setAttributeValue(getContext(), "_REGISTRY_ACCESSOR", propertyAccessor);
        } else {
            getModule().defineAttribute(getContext(), "_REGISTRY_ACCESSOR", JavaDataTypes.SERIALIZABLE, propertyAccessor, null);
        }
        // Caching the accessor here lets later getPropertyRegistry calls on this instance skip the
        // module attribute read.
        m_propertyAccessor = propertyAccessor;
    }

    /**
     * Precondition: an accessor must have been set, either on this instance or stored on the
     * module by an earlier setter call on any environment of that module.
     */
    public PmxBpelPropertyRegistry getPropertyRegistry(PmProcessDefinition processDefinition) {
        if (m_propertyAccessor == null)
        {
            try {
                // An attribute holding some other type fails at this unchecked cast with
                // ClassCastException.
                m_propertyAccessor = ((PmOpaqueAccessor<PmxBpelPropertyRegistry>)getModule().getAttributeValue(getContext(), "_REGISTRY_ACCESSOR"));
            } catch (PmAttributeNotFoundException e) {
                // A missing attribute is wrapped in a PmxBpelException with code 127004 and the
                // module as its argument.
                throw new PmxBpelException(127004, new Object[] { getModule() }, e);
            }
        }
        // The accessor resolves a registry for each definition, so different definitions can get
        // different registries.
        return m_propertyAccessor.getData(getContext(), processDefinition);
    }

    @Override
    public IpmxGenxBpelProcessDataEnvImpl newProcessDataEnv(String processURI, PmProcess process, Object schemaCache) {
        // The constructor takes process before processURI, which is the reverse of this method's
        // parameters, and this instance is passed as the module environment.
        return new IpmxGenxBpelProcessDataEnvImpl(this, process, processURI, schemaCache);
    }

    /**
     * Null until setPropertyRegistryAccessor runs or getPropertyRegistry loads it from the module
     * attribute.
     */
    private PmOpaqueAccessor<PmxBpelPropertyRegistry> m_propertyAccessor;

}
