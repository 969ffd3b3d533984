/*
 * Builds correlation sets of property name and value items for a process. evaluateCorrelations
 * walks each WSDL message part and fetches its contents. It looks up the compiled aliases for the
 * message name and part, evaluates each alias and records one item per alias. setCorrelations
 * instead builds items from explicit property nodes, converting each through the data
 * environment's serializer and the property's declared type. Serialization writes only the
 * property list and the process definition id. Reading resolves the definition again and rebuilds
 * the transient alias lookup.
 */
package com.tibco.pvm.dataexch.bpel.correlation;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnvManager;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyDefinition;
import com.tibco.pvm.dataexch.bpel.util.exceptions.PmxBpelException;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessagePart;
import com.tibco.pvm.infra.dataexch.bpel.util.IpmxBpelCompiledPropertyAlias;
import com.tibco.pvm.infra.util.s11n.IpmProcessDsCtx;
import com.tibco.pvm.util.exception.PmRuntimeException;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

public class IpmxBpelSimpleCorrelationEvaluator implements PmxBpelCorrelationSetEvaluator, Serializable {

    private static final long serialVersionUID = 1L;

    // May be null if the aliasesByPart constructor was used
    private transient PmProcessDefinition processDefinition;

    /**
     * Not serialized; readObject takes it from the PmObjectInputStream.
     */
    private transient PmContext context;

    /**
     * Not serialized; rebuilt by initAliasesByPart once a process definition is known.
     */
    private transient IpmxBpelAliasesByPart aliasesByPart;

    /**
     * Serialized names of the correlation properties; setCorrelations rejects any node whose name
     * is not in this list.
     */
    private List<QName> m_propertyList;

    /**
     * Leaves context, process definition and property list null, so part contents are fetched with
     * null context and definition.
     */
    public IpmxBpelSimpleCorrelationEvaluator(IpmxBpelAliasesByPart aliasesByPart) {
        this.aliasesByPart = aliasesByPart;
    }

    public IpmxBpelSimpleCorrelationEvaluator(PmContext context, PmProcessDefinition pd, List<QName> propertyList) {
        processDefinition = pd;
        m_propertyList = propertyList;
        this.context = context;
        // Must run after processDefinition and m_propertyList are assigned, because
        // initAliasesByPart reads both.
        initAliasesByPart(context);
    }

    /**
     * Does nothing when there is no process definition, leaving aliasesByPart as it was.
     */
    private void initAliasesByPart(PmContext context) {
        if (processDefinition != null) {
            PmxBpelDataEnv dataEnv = PmxBpelDataEnvManager.getDataEnv(context, processDefinition);
            aliasesByPart = dataEnv.getAliasesByPart(processDefinition, m_propertyList);
        }
    }

    /**
     * Yields one item per alias per part. For example, parts a and b with two aliases on a and
     * none on b give two items.
     */
    public PmxBpelCorrelationSet evaluateCorrelations(PmxWSDLMessage message) {
        IpmxBpelSimpleCorrelationSet set = new IpmxBpelSimpleCorrelationSet();
        QName messageName = message.getName();
        for (PmxWSDLMessagePart part : message.getParts()) {
            // get the contents of the part:
            Object value = part.getContents(context, processDefinition, true, true);
            // get the aliasesForPart for the specific part
            Iterable<IpmxBpelCompiledPropertyAlias> aliasesForPart = aliasesByPart.getAliasesForPart(messageName, part.getName(), part.getTypeDesignator());
            // aliasesForPart may be null when the part has no aliases; addCorrelationItems then
            // adds nothing.
            addCorrelationItems(aliasesForPart, set, value);
        }
        return set;
    }

    /**
     * Returns null, not an empty set, for a null or empty node list.
     */
    public PmxBpelCorrelationSet setCorrelations(PmxBpelDataEnv dataEnv, List nodeOfProperties) {

        // Ensure correlations set is not empty
        if (nodeOfProperties != null && !nodeOfProperties.isEmpty()) {
            IpmxBpelSimpleCorrelationSet set = new IpmxBpelSimpleCorrelationSet();

            Object firstObj = nodeOfProperties.get(0);
            // The serializer is chosen from the first node only and then used for every node.
            PmxSerializer serializer = dataEnv.getSerializer(firstObj);
            for (Object object : nodeOfProperties) {

                // Get object as a qName by using serialzer
                QName qName = serializer.createQName(object);

                // Ensure property for the correlation is in the property list
                if (!m_propertyList.contains(qName)) {
                    throw new PmRuntimeException(new StringBuilder().append("Cannot find a property with the name ").append(qName.toString()).toString());
                }

                // Find type designator for property
                PmxBpelPropertyDefinition propertyDefinition = dataEnv.getPropertyRegistry(processDefinition).getPropertyDefinition(qName);
                // The node is read as the property's declared type, looked up in the process
                // definition's property registry.
                Object correlationValue = serializer.getValue(object, propertyDefinition.getTypeDesignator().getName());

                if (correlationValue == null) {
                    // A single null property aborts the whole set with error 127001.
                    throw new PmxBpelException(127001, new Object[] { new StringBuilder().append(
                            "Property ").append(qName.toString()).append(" evaluated to null").toString() }, null);
                }

                // Conversion to a Java value happens only when the environment reports it needs
                // atom conversion.
                if (dataEnv.needsAtomConversion())
                    correlationValue = dataEnv.convertToJavaType(propertyDefinition.getTypeDesignator().getName(), correlationValue);

                // Create correlation item and add to correlation set
                IpmxBpelSimpleCorrelationItem correlationItem = new IpmxBpelSimpleCorrelationItem(qName, correlationValue);
                set.add(correlationItem);
            }
            return set;
        }
        return null;
    }

    /**
     * Null aliases add nothing. A null evaluation throws after earlier items were already added,
     * but the caller never returns that partial set.
     */
    private static void addCorrelationItems(Iterable<IpmxBpelCompiledPropertyAlias> aliases, IpmxBpelSimpleCorrelationSet set, Object aliasedObject) {
        if (aliases != null) {
            for (IpmxBpelCompiledPropertyAlias alias : aliases) {
                Object value = alias.evaluate(aliasedObject);
                if (value == null) {
                    throw new PmxBpelException(127001, new Object[] { new StringBuilder().append(
                            "Expression ").append(alias.getAliasDefinition().getQueryString()).append(" for property ").append(
                            alias.getPropertyName().toString()).append(" evaluated to null. Message part: ").append(aliasedObject).toString() }, null);
                }
                IpmxBpelSimpleCorrelationItem item = new IpmxBpelSimpleCorrelationItem(alias.getPropertyName(), value);
                set.add(item);
            }
        }
    }

    /**
     * No default field writing is done; only the property list and the definition's id are
     * written, or null when there is no definition.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeObject(m_propertyList);
        out.writeObject(processDefinition == null ? null : processDefinition.getId());
    }

    /**
     * Reads in the same order writeObject wrote: property list first, then the definition id.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        // Context must be restored first, since the definition lookup and alias rebuild below
        // depend on it.
        context = ois.getContext();

        m_propertyList = (List) in.readObject();

        PmWuId pdWuId = (PmWuId) in.readObject();
        if (pdWuId != null) {

            IpmProcessDsCtx dsCtx = (IpmProcessDsCtx) ois.getDeserializationCtx();
            // Reuses the deserialization context's working object, or the stream's owner object
            // when there is no context, if its id matches. Otherwise the definition is found by
            // id.
            PmObject workingObject = dsCtx == null ? ois.getOwnerObject() : dsCtx.getWorkingObject();
            if (workingObject != null && pdWuId.equals(workingObject.getId()))
                processDefinition = (PmProcessDefinition) workingObject;
            else
                processDefinition = (PmProcessDefinition) context.getObjectFinder().findObject(pdWuId);

            // Only reached with a non-null id; a null id leaves processDefinition and
            // aliasesByPart null.
            initAliasesByPart(context);
        }
    }

}
