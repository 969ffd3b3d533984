/*
 * Resolves expression variables against a Scope for the genxdm XPath and XSLT evaluators, turning
 * each scope value into a node or atom sequence through the target serializer's converters and
 * atom bridge. Each resolveVariable call first records the variable's local part, so after an
 * evaluation getResolvedVariables lists the names it touched, in first-use order and without
 * duplicates. The property, milestone, constraint, checkpoint and output-type methods delegate to
 * the scope when it also implements PmxCustomXpathFunctions. findBestMessageTypeForVariables picks
 * the message type that most node-valued variables share, falling back to the data environment's
 * default.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.typed.TypedScope;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.variant.ItemIterable;

public class IpmxGenxVariableResolverImpl<V> implements IpmxGenxVariableResolver {
    private final PmxGenxDataEnv dataEnv;

    private final Scope<V> scope;

    /**
     * When true, node values are replaced by their document element before being returned; callers
     * in this package pass their extract-document-element flag here.
     */
    private final boolean isBpel;

    /**
     * Local parts of resolved variables in first-resolution order; it lives as long as the
     * resolver, so one resolver per evaluation gives a per-evaluation record.
     */
    private final List<String> resolvedVariables;

    public IpmxGenxVariableResolverImpl(PmxGenxDataEnv dataEnv, Scope<V> scope,
            boolean isBpel) {
        this.dataEnv = dataEnv;
        this.scope = scope;
        this.isBpel = isBpel;
        this.resolvedVariables = new ArrayList<String>();
    }

    public PmxGenxDataEnv getDataEnv() {
        return dataEnv;
    }

    /**
     * Returns null rather than throwing when the scope is not typed, so callers must check the
     * result.
     */
    public TypedScope getScope() {
        if (scope instanceof TypedScope) {
            return (TypedScope) scope;
        }

        return null;
    }

    /**
     * Read-only view over the live list: later resolutions show through it, but callers cannot
     * modify it.
     */
    public List<String> getResolvedVariables() {
        return Collections.unmodifiableList(resolvedVariables);
    }

    /**
     * Only the local part is looked up, so two names that differ only in namespace map to the same
     * scope variable.
     */
    public boolean containsVariable(QName qName) {
        return scope.hasVariable(qName.getLocalPart());
    }

    private void addResolvedVariable(String localPart) {
        if (!resolvedVariables.contains(localPart)) {
            resolvedVariables.add(localPart);
        }
    }

    /**
     * The custom-function methods share this pattern: delegate when the scope implements
     * PmxCustomXpathFunctions, otherwise throw PmxException.
     */
    public String getProperty(String name, String key) {
        if (scope instanceof PmxCustomXpathFunctions) {
            return ((PmxCustomXpathFunctions) scope).getProperty(name, key);
        }

        throw new PmxException(106017,
                new Object[] { "Invalid scope" }, null);
    }

    /**
     * The name is recorded before lookup, so it is listed even if conversion later throws. Node
     * values become a one-item node sequence, a null value with a non-atomic XML type becomes an
     * empty node sequence, and anything else becomes a single atom sequence.
     */
    public <N, A> ItemIterable<N, A> resolveVariable(QName qName,
            IpmxGenxSerializerImpl<N, A> target) {
        addResolvedVariable(qName.getLocalPart());

        Object value = scope.getValue(qName.getLocalPart());
        // The TypedValue is unwrapped for the node test and conversion, but the wrapper stays in
        // value because its DataType steers the atomic branches below.
        Object resolvedValue = (value instanceof TypedValue) ? ((TypedValue) value)
                .getValue() : value;

        // A non-null result marks the value as a node; here the returned type is used only as that
        // flag.
        PmxDataMessageTypes messageType = this.dataEnv.isNode(resolvedValue);
        if (messageType != null) {
            N node = (N) target.convert(resolvedValue);
            List<N> iter = new ArrayList<N>(1);

            // The serializer first converts the value to a node; the flag then decides whether the
            // result of getDocumentElement or the node itself is returned.
            if (isBpel) {
                iter.add(target.getDocumentElement(node));
            } else {
                iter.add(node);
            }
            return (ItemIterable<N, A>) new ItemIterable.NodeIterable(iter);
        }

        // Stays null for a null typed value whose type is atomic or not an XML type, and for a
        // non-XML type that maps to a non-atomic XML type; that null is passed to wrapAtom.
        Object atom = null;
        if (value instanceof TypedValue) {
            DataType dt = ((TypedValue) value).getDataType();

            // A null value with a structured XML type yields an empty node sequence instead of an
            // atom.
            if (resolvedValue == null) {
                if ((dt instanceof XmlDataType)
                        && !this.dataEnv.isAtomicType((XmlDataType) dt)) {
                    List<N> list = Collections.emptyList();
                    return (ItemIterable<N, A>) new ItemIterable.NodeIterable(list);
                }
            } else if (!(dt instanceof XmlDataType)) {
                // Non-XML data types are mapped to an XML type first, so that the atom can be
                // built from the XML type's name.
                XmlDataType dataType = this.dataEnv.convertDataType(dt);
                if (this.dataEnv.isAtomicType(dataType)) {
                    atom = target.convertToAtom(dataType.getName(),
                            resolvedValue);
                }
            } else if (((AtomBridge) target.getAtomBridge()).isAtom(resolvedValue)) {
                atom = ((AtomBridge) target.getAtomBridge()).atom(resolvedValue);
            } else {
                atom = target.convertToAtom(((XmlDataType) dt).getName(),
                        resolvedValue);
            }
        } else {
            // Untyped scope values go straight to the atom bridge, with no type-driven conversion.
            atom = ((AtomBridge) target.getAtomBridge()).atom(resolvedValue);
        }

        return (ItemIterable<N, A>) new ItemIterable.AtomIterable(
                ((AtomBridge) target.getAtomBridge()).wrapAtom(atom));
    }

    /**
     * Returns null when the scope offers no custom functions, unlike the delegating methods that
     * throw.
     */
    public PmxDataMessageTypes getOutputType() {
        PmxDataMessageTypes messageType = null;

        if (scope instanceof PmxCustomXpathFunctions) {
            messageType = ((PmxCustomXpathFunctions) scope).getOutputType();
        }
        return messageType;
    }

    /**
     * Both overloads count only variables whose values are nodes; null and atomic values add
     * nothing to the tally.
     */
    public PmxDataMessageTypes findBestMessageTypeForVariables(QName[] varNames) {
        Map<PmxDataMessageTypes, Integer> messageTypesToCount = new HashMap<PmxDataMessageTypes, Integer>();
        for (QName varName : varNames) {
            countVariableType(messageTypesToCount, varName.getLocalPart());
        }

        return selectBestType(messageTypesToCount);
    }

    public PmxDataMessageTypes findBestMessageTypeForVariables(Set<String> varSet) {
        Map<PmxDataMessageTypes, Integer> messageTypesToCount = new HashMap<PmxDataMessageTypes, Integer>();
        for (String varName : varSet) {
            countVariableType(messageTypesToCount, varName);
        }

        return selectBestType(messageTypesToCount);
    }

    /**
     * Example: if variables a and b hold nodes of type X and c holds a node of type Y, the map
     * ends as {X=2, Y=1}.
     */
    private void countVariableType(
            Map<PmxDataMessageTypes, Integer> messageTypesToCount,
            String varName) {
        Object value = scope.getValue(varName);
        Object resolvedValue = (value instanceof TypedValue) ? ((TypedValue) value)
                .getValue() : value;

        if (resolvedValue != null) {
            PmxDataMessageTypes messageType = this.dataEnv.isNode(resolvedValue);
            if (messageType != null) {
                Integer count = messageTypesToCount.get(messageType);
                if (count == null) {
                    count = 0;
                }
                messageTypesToCount.put(messageType, ++count);
            }
        }
    }

    /**
     * Only a strictly larger count replaces the current pick, so ties go to whichever entry the
     * HashMap iterates first; with {X=2, Y=1} the loop settles on X.
     */
    private PmxDataMessageTypes selectBestType(
            Map<PmxDataMessageTypes, Integer> messageTypesToCount) {
        if (messageTypesToCount.isEmpty()) {
            return this.dataEnv.getDefaultMessageType();
        }

        PmxDataMessageTypes bestMessageType = null;
        Integer count = 0;

        for (Map.Entry<PmxDataMessageTypes, Integer> entry : messageTypesToCount
                .entrySet()) {
            if (count < entry.getValue()) {
                count = entry.getValue();
                bestMessageType = entry.getKey();
            }
        }

        if (bestMessageType == null)
            return this.dataEnv.getDefaultMessageType();
        else
            return bestMessageType;
    }

    public boolean isMilestoneCompleted(String milestone) {
        if (scope instanceof PmxCustomXpathFunctions) {
            return ((PmxCustomXpathFunctions) scope)
                    .isMilestoneCompleted(milestone);
        }

        throw new PmxException(106017,
                new Object[] { "Invalid scope" }, null);
    }

    public long getMilestoneCompetionTime(String milestone) {
        if (scope instanceof PmxCustomXpathFunctions) {
            return ((PmxCustomXpathFunctions) scope)
                    .getMilestoneCompetionTime(milestone);
        }

        throw new PmxException(106017,
                new Object[] { "Invalid scope" }, null);
    }

    public boolean isConstraintViolated(String constraint) {
        if (scope instanceof PmxCustomXpathFunctions) {
            return ((PmxCustomXpathFunctions) scope)
                    .isConstraintViolated(constraint);
        }

        throw new PmxException(106017,
                new Object[] { "Invalid scope" }, null);
    }

    public boolean restartedFromCheckpoint() {
        if (scope instanceof PmxCustomXpathFunctions) {
            return ((PmxCustomXpathFunctions) scope).restartedFromCheckpoint();
        }

        throw new PmxException(106017,
                new Object[] { "Invalid scope" }, null);
    }
}
