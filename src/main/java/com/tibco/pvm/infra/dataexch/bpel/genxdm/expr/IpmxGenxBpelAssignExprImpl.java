/*
 * Carries out one BPEL assign step: it reads a source value from a variable, a variable path, an
 * XPath/XSLT or JavaScript expression, or a literal, and writes it into a scope variable or into a
 * node chosen by a target expression. The constructor looks up the genxdm data environment and
 * compiles both sides through initFromSpec and initToSpec. eval then branches on the target kind:
 * each path reads the source with readFromItem and then converts and stores it, or passes it to
 * assignToXPath, which edits the selected node with copyNode2 or setNodeStringValue. An optional
 * transformer set through setTransformer reshapes the source first. The compiled expressions,
 * context, work unit and data environment are transient, so readObject rebuilds them from the work
 * unit URI that writeObject stores.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm.expr;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.core.util.ValueBridge;
import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.ScriptEmfExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;
import com.tibco.expr.script.util.ScriptSpecs;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactoryManager;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExpr;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignSpec;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignTransformer;
import com.tibco.pvm.dataexch.bpel.util.exceptions.PmxBpelException;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExpr;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.genxdm.NodeKind;
import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.atoms.NumericSupport;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.genxdm.typed.types.AtomBridge;

/**
 * Serializable through custom writeObject/readObject: only the representation, the work unit URI
 * and the optional transformer cross the stream, and everything else is rebuilt on read.
 */
public class IpmxGenxBpelAssignExprImpl implements PmxBpelAssignExpr, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The queryLanguage/expressionLanguage params are matched against these URIs. JavaScript
     * selects a script expression, either XSLT URI sets the XSLT flag passed to the expression
     * factory, and XPath 1.0 sets the legacy flag. Any other value, null included, goes to the
     * factory with both flags false.
     */
    private static final String LANG_JAVASCRIPT = "urn:tibco:wsbpel:2.0:sublang:javascript";
    private static final String LANG_XSLT10 = "urn:oasis:names:tc:wsbpel:2.0:sublang:xslt1.0";
    private static final String LANG_XSLT20 = "urn:oasis:names:tc:wsbpel:2.0:sublang:xslt2.0";
    private static final String LANG_XPATH10 = "urn:oasis:names:tc:wsbpel:2.0:sublang:xpath1.0";

    /**
     * The only configuration source for both sides; every spec param read at compile or eval time
     * comes from here.
     */
    private PmxBpelAssignExprRep m_assignExpr;
    /**
     * Stays null for a LITERAL source and for a VARIABLE source without a query or with a
     * JavaScript query; readFromItem then reads the whole variable or the literal directly.
     */
    private transient Expression<TypedValue, Object, String> fromExpression;
    /**
     * Stays null for a VARIABLE target without a query (or with a JavaScript query) and for
     * LITERAL; assignToVariable then replaces the whole variable instead of editing a node.
     */
    private transient Expression<TypedValue, Object, String> toExpression;
    private transient PmContext context;
    private transient PmWorkUnit workUnit;
    private transient PmxGenxDataEnv dataEnv;
    /**
     * m_transformer and m_transformerExists are updated together in setTransformer, and
     * writeObject writes the transformer only when the flag is set.
     */
    private PmxBpelAssignTransformer m_transformer;
    private boolean m_transformerExists;

    public IpmxGenxBpelAssignExprImpl(PmContext context, PmWorkUnit workUnit,
            PmxBpelAssignExprRep assignExpr)
    {
        // Any failure while looking up the environment or compiling, including the 106019 errors
        // for unsupported spec variants, reaches the caller as a PmxException with code 106018.
        try
        {
            this.context = context;
            this.workUnit = workUnit;
            this.m_assignExpr = assignExpr;
            this.m_transformerExists = false;
            // The cast requires the work unit's data environment to be the genxdm one; every node
            // and serializer call below goes through it.
            this.dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, workUnit);
            // context, workUnit and m_assignExpr are assigned first because both init methods
            // compile expressions against them.
            initFromSpec();
            initToSpec();
        }
        catch (Exception cause)
        {
            throw new PmxException(106018, new Object[1], cause);
        }
    }

    @Override
    public PmxBpelAssignExprRep getExprRepresentation()
    {
        return this.m_assignExpr;
    }

    /**
     * Only VARIABLE and EXPRESSION targets are dispatched; any other target type is rejected here
     * with 106017, even if construction accepted it.
     */
    public Object eval(Scope<TypedValue> scope)
    {
        Object result = null;

        switch (this.m_assignExpr.getToSpec().getAssignType())
        {
        case VARIABLE :
            result = assignToVariable(scope);
            break;
        case EXPRESSION :
            result = assignToExpression(scope);
            break;
        default :
            throw new PmxException(106017, new String[] {"Unsupported To Type: "
                    + this.m_assignExpr.getToSpec().getAssignType()}, null);

        }
        return result;
    }

    /**
     * Writes the source value into the target variable. With no target query, the value is
     * converted to the variable's declared type and stored whole. With a query, assignToXPath
     * edits the selected node inside the variable, and the variable name lets it fall back to a
     * whole-variable store.
     */
    private Object assignToVariable(Scope<TypedValue> scope)
    {
        // The name has its leading '$' removed and ".part" added when a part is given, matching
        // how variables are keyed in the scope.
        String toVariableName = getToVariableName();
        Object result = null;
        try
        {
            // from part can be an XPath expression; in this case, check for
            // node value or literal/atom value
            Object fromItem = null;
            try
            {
                fromItem = readFromItem(scope);
            }
            catch (PmxException e)
            {
                // if the element is missing ignore and fine...
                if (e.getErrorCode() == 106016 && m_assignExpr.ignoreMissingFromData())
                    return null;
                throw e;
            }

            // A null source follows the same rule: it is skipped when missing data is allowed,
            // otherwise 127002 is thrown, and the outer catch wraps it as 106017.
            if (fromItem == null)
            {
                if (m_assignExpr.ignoreMissingFromData())
                    return null;
                else
                {
                    throw new PmxBpelException(127002, new Object[] { "Mandatory from part of the assignment is either null or not provided: "
                            + m_assignExpr.getFromSpec() }, null);
                }
            }

            if (this.toExpression == null)
            {

                // The target's type is taken from its current TypedValue, so the variable must
                // already be in scope. The new value is stored under that same type.
                DataType toType = ((TypedValue) scope.getValue(toVariableName)).getDataType();
                // A transformer takes precedence over every conversion below, and its output is
                // stored unchanged.
                if (m_transformer != null)
                    result = m_transformer.transform(scope, fromItem);
                else
                {
                    // A null serializer means the data environment has no serializer for this
                    // item; the branches below then treat it as a plain Java value.
                    PmxSerializer ser = dataEnv.getSerializer(fromItem);
                    if (toType instanceof XmlDataType)
                    {
                        // Atomic XML target: a node gives its typed value for the target type's
                        // name, a non-node with a serializer is kept as it is, and a value with no
                        // serializer is deserialized into the target type.
                        if (dataEnv.isAtomicType((XmlDataType) toType))
                        {
                            if (ser != null)
                            {
                                if (ser.isNode(fromItem))
                                {
                                    result = ser.getValue(fromItem, ((XmlDataType) toType).getName());
                                }
                                else
                                {
                                    // fromItem is not a Xml node,
                                    // e.g. fromItem is a combination of multiple
                                    // tokens
                                    result = fromItem;
                                }
                            }
                            else
                            {
                                result = dataEnv.deserialize((XmlDataType) toType, fromItem);
                            }
                        }
                        else if (ser != null && ser.isNode(fromItem))
                        {
                            result = fromItem;
                        }
                        else
                        {
                            // if fromItem is simple content but toType is complex
                            PmxSerializer serializer = dataEnv.getDefaultSerializer();
                            // Element of simple type: a literal string that looks like markup is
                            // parsed into an element first. If that is not the case or the parse
                            // fails, result stays null and a new element is built from the value's
                            // text.
                            if (dataEnv.isElementOfSimpleType((XmlDataType) toType))
                            {
                                if ((fromItem instanceof String)
                                        && m_assignExpr.getFromSpec().getAssignType().equals(PmxBpelAssignSpec.AssignType.LITERAL))
                                {
                                    // For example, the literal "<qty>5</qty>" starts with '<' and
                                    // ends with '>', so parsing is tried; the literal "5" skips it
                                    // and becomes element text.
                                    if (((String) fromItem).startsWith("<") && ((String) fromItem).endsWith(">"))
                                    {
                                        try
                                        {
                                            result = serializer.getDocumentElement(serializer
                                                    .deserializeNode((String) fromItem));
                                        }
                                        catch (Exception e)
                                        {
                                            // we tried to deserialize but failed, so we just treat
                                            // it as a regular piece of string so
                                            // assign it as as simple content to the element.
                                        }
                                    }
                                }
                                // Reached when the parse was skipped or failed. The canonical
                                // string comes from the genxdm atom bridge when the item's
                                // serializer offers one, with lists joined through getC14NString;
                                // otherwise toString is used.
                                if (result == null)
                                {
                                    String value = null;
                                    AtomBridge atomBridge = (ser instanceof IpmxGenxSerializerImpl) ? ((IpmxGenxSerializerImpl) ser).getAtomBridge()
                                            : null;
                                    if (atomBridge != null)
                                    {
                                        if (fromItem instanceof List)
                                        {
                                            value = atomBridge.getC14NString((List) fromItem);
                                        }
                                        else
                                            value = atomBridge.getC14NForm(fromItem);
                                    }
                                    else
                                    {
                                        value = fromItem.toString();
                                    }
                                    // The new node takes its name from the target type's QName,
                                    // and the string becomes its content.
                                    result = serializer.createNode(((XmlDataType) toType).getName(), null, value);
                                }
                            }
                            else
                            {
                                // Complex target, neither simple content nor a node: the source
                                // must be a String holding XML markup. Any other type fails the
                                // cast and surfaces as 106017 from the outer catch.
                                result = serializer.getDocumentElement(serializer.deserializeNode((String) fromItem));
                            }
                        }
                    }
                    else if (ser != null)
                    {
                        // Non-XML target type: a node gives its value, a non-node item goes to
                        // the conversion as it is.
                        XmlDataType xmlType = dataEnv.convertDataType(toType);
                        QName type = null;
                        if (xmlType != null)
                            type = xmlType.getName();
                        // A node source first yields its value for the mapped XML type name (null
                        // when no mapping exists), then convertToJavaType turns it into the Java
                        // value stored in the variable.
                        result = dataEnv.convertToJavaType(type, ((ser.isNode(fromItem)) ? ser
                                .getValue(fromItem, type) : fromItem));
                    }
                    else
                    {
                        // No XML type and no serializer: the value is stored unchanged.
                        result = fromItem;
                    }
                }
                scope.setValue(toVariableName, new TypedValueImpl(toType, result));
            }
            else
            {
                // The variable name is passed so that a target expression that does not select a
                // node can still replace the whole variable.
                result = assignToXPath((PmxXPathExpr<TypedValue>) this.toExpression, fromItem, scope, toVariableName);
            }

        }
        catch (Exception ex)
        {
            // Every failure here, including the 127002 raised above and rethrown 106016 errors,
            // reaches the caller as 106017 carrying the assignment representation.
            throw new PmxException(106017, new Object[] { this.m_assignExpr }, ex);
        }
        return result;
    }

    /**
     * Produces the text written into a node when the source is not a node. Items with a serializer
     * use the genxdm canonical form, and plain Java values use XPath 1.0 number and boolean
     * formatting.
     */
    private String toXPathString(Object fromItem)
    {
        IpmxGenxSerializerImpl ser = (IpmxGenxSerializerImpl) dataEnv.getSerializer(fromItem);
        if (ser != null)
        {
            return ser.getAtomBridge().getC14NForm(fromItem);
        }
        else
        {
            if (fromItem instanceof Double)
                return NumericSupport.formatDoubleXPath10((Double) fromItem);
            else if (fromItem instanceof Boolean)
                return NumericSupport.formatBooleanC14N((Boolean) fromItem);
            else if (fromItem instanceof BigDecimal)
                return NumericSupport.formatDecimalXPath10((BigDecimal) fromItem);
            else if (fromItem instanceof Float)
                return NumericSupport.formatFloatXPath10((Float) fromItem);
            else if (fromItem instanceof Date)
            {
                // A new SimpleDateFormat is made on each call because instances are not safe to
                // share between threads. The date is written in the JVM's default time zone, with
                // no zone suffix and no fractional seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                return sdf.format((Date) fromItem);
            }
            else
                return fromItem.toString();
        }
    }

    /**
     * Same source handling as assignToVariable, but the target is a bare expression. A script
     * target is evaluated, while any other target is treated as XPath and edited in place.
     */
    private Object assignToExpression(Scope<TypedValue> scope)
    {
        Object result = null;
        try
        {
            // from part can be an XPath expression; in this case, check for
            // node value or literal/atom value
            Object fromItem = null;
            try
            {
                fromItem = readFromItem(scope);
            }
            catch (PmxException e)
            {
                // if the element is missing ignore and fine...
                if (e.getErrorCode() == 106016 && m_assignExpr.ignoreMissingFromData())
                    return null;
                throw e;
            }

            if (fromItem == null)
            {
                if (m_assignExpr.ignoreMissingFromData())
                    return null;
                else
                {
                    throw new PmxBpelException(127002, new Object[] { "Mandatory from part of the assignment is either null or not provided: "
                            + m_assignExpr.getFromSpec() }, null);
                }
            }

            if (this.toExpression instanceof ScriptExpression)
            {
                // fromItem is not passed to the script itself; it reaches the script only as
                // transformer input, and the transformer's return value is discarded here.
                if (m_transformer != null)
                    m_transformer.transform(scope, fromItem);

                // The script's own return value becomes the assignment result.
                result = this.toExpression.eval(scope);
            }
            else
            { // assume XPath for now
                // With no variable name, a target expression that does not select a node cannot
                // fall back and throws 127002 in assignToXPath.
                result = assignToXPath((PmxXPathExpr<TypedValue>) this.toExpression, fromItem, scope, null);
            }
        }
        catch (Exception ex)
        {
            throw new PmxException(106017, new Object[] { this.m_assignExpr }, ex);
        }
        return result;
    }

    /**
     * Evaluates the target expression to a node and writes the source into it. A node source is
     * copied; any other source is set as string content. Afterwards, every complex XML variable
     * the expression resolved is validated again and stored back into the scope.
     */
    private Object assignToXPath(PmxXPathExpr<TypedValue> toExpression, Object fromItem, Scope<TypedValue> scope, String toVariableName)
    {
        Object toItem = toExpression.eval(scope);

        // isNode returns the message type of a node and null for anything else; that type selects
        // the matching model and serializer.
        PmxDataMessageTypes t_type = dataEnv.isNode(toItem);
        if (t_type == null)
        {
            // Non-node target with a known variable: the transformed or raw source replaces the
            // whole variable.
            if (toVariableName != null)
            {
                Object result = null;
                if (m_transformer != null)
                    result = m_transformer.transform(scope, fromItem);
                else
                    result = fromItem;

                DataType type = ((TypedValue) scope.getValue(toVariableName)).getDataType();
                // Only complex XML types are validated, and the validated value is what gets
                // stored; atomic and non-XML values are stored as they are.
                if (type instanceof XmlDataType && !dataEnv.isAtomicType((XmlDataType) type))
                {
                    result = dataEnv.validate(result, (XmlDataType) type);
                }
                scope.setValue(toVariableName, new TypedValueImpl(type, result));
                return result;
            }

            throw new PmxBpelException(127002, new Object[] { "Expression in 'to' "
                    + "Part can't be evaluated to atom" }, null);
        }

        // The list is read before any edit; after the change these variables are validated again.
        List affectedVariables = toExpression.getResolvedVariables();

        // The target's mutable model comes from the processing context for its message type, so
        // edits happen in the tree the target node belongs to.
        MutableModel toModel = (MutableModel) dataEnv.getTypedContextByType(t_type)
                .getProcessingContext().getMutableContext().getModel();
        NodeKind toKind = toModel.getNodeKind(toItem);
        switch (toKind)
        {
        case ELEMENT :
        case ATTRIBUTE :
        case TEXT :
        {
            // The source may have a different message type from the target, so each side uses its
            // own processing context and model.
            PmxDataMessageTypes f_type = dataEnv.isNode(fromItem);

            if (f_type != null)
            {
                ProcessingContext fCtx = dataEnv
                        .getTypedContextByType(f_type).getProcessingContext();

                Object fromNode = fCtx.node(fromItem);
                if (m_transformer != null)
                    fromNode = m_transformer.transform(scope, fromNode);
                MutableModel fromModel = (MutableModel) fCtx.getMutableContext().getModel();

                copyNode2(toItem, toModel, toKind, fromNode, fromModel, m_assignExpr
                        .keepSrcElementName());
            }
            else
            {
                String value;
                if (m_transformer != null)
                    value = (String) m_transformer.transform(scope, fromItem);
                else
                    value = toXPathString(fromItem);
                setNodeStringValue(toItem, toModel, toKind, value);
            }
        }
            break;
        default :
            // Only element, attribute and text targets can take a value; any other node kind
            // throws 127003 with the target expression.
            throw new PmxBpelException(127003, new Object[] { toExpression
                    .getExprRepresentation() }, null);
        }
        if (affectedVariables != null)
        {
            // Each resolved name must be a variable in the scope. Complex XML variables are
            // replaced by their validated value; others are left as they are.
            for (Iterator iterator = affectedVariables.iterator(); iterator.hasNext();)
            {
                String variable = (String) iterator.next();
                DataType type = ((TypedValue) scope.getValue(variable)).getDataType();
                if (type instanceof XmlDataType && !dataEnv.isAtomicType((XmlDataType) type))
                {
                    scope.setValue(
                            variable,
                            new TypedValueImpl(type, dataEnv
                                    .validate(((TypedValue) scope.getValue(variable)).getValue(), (XmlDataType) type)));
                    continue;
                }
            }

        }
        // Returns the edited target node, not the source.
        return toItem;

    }

    /**
     * Compiles the source side once, at construction and after deserialization. For example,
     * variable "order", part "payload" and query "item" produce the XPath "$order.payload/item".
     */
    private void initFromSpec()
    {
        boolean legacy = false;
        switch (this.m_assignExpr.getFromSpec().getAssignType())
        {
        case VARIABLE :
            String fromVariable = (String) this.m_assignExpr.getFromSpecParam("variable");
            String query = (String) this.m_assignExpr.getFromSpecParam("query");
            String queryLanguage = (String) this.m_assignExpr.getFromSpecParam("queryLanguage");
            String part = (String) this.m_assignExpr.getFromSpecParam("part");

            if (LANG_XPATH10.equals(queryLanguage))
            {
                legacy = true;
            }
            // The part is joined with a dot, the same form getFromVariableName builds, so the
            // scope key and the expression variable match.
            fromVariable = (part != null) ? (fromVariable + '.' + part) : fromVariable;

            // A JavaScript query is not compiled, so the whole variable is read instead.
            if (query != null && !LANG_JAVASCRIPT.equals(queryLanguage))
            {
                fromVariable = fromVariable + '/' + query;
                // The '$' is added only when missing, so "$order" does not become "$$order".
                fromVariable = (fromVariable.startsWith("$")) ? fromVariable : ('$' + fromVariable);
                fromExpression = PmxBpelExprFactoryManager.newExpression(context, workUnit, fromVariable,
                        (LANG_XSLT10.equals(queryLanguage) || LANG_XSLT20.equals(queryLanguage)), true,
                        false, legacy);
            }
            break;
        // An EXPRESSION source is compiled as a script for JavaScript, using the representation's
        // ScriptConfig, and by the BPEL expression factory otherwise.
        case EXPRESSION :
            String expression = (String) this.m_assignExpr.getFromSpecParam("expression");
            String expressionLanguage = (String) this.m_assignExpr.getFromSpecParam("expressionLanguage");

            if (LANG_XPATH10.equals(expressionLanguage))
            {
                legacy = true;
            }

            if (LANG_JAVASCRIPT.equals(expressionLanguage))
            {
                fromExpression = newScriptExpression(expression, m_assignExpr.getScriptConfig());
                break;
            }
            else
            {
                fromExpression = PmxBpelExprFactoryManager.newExpression(context, workUnit, expression,
                        (LANG_XSLT10.equals(expressionLanguage) || LANG_XSLT20.equals(expressionLanguage)), true,
                        false, legacy);
            }
            break;

        // Nothing is compiled for a literal; readFromItem reads the "literal" param on each
        // evaluation.
        case LITERAL :
            break;
        // Property and partner-link sources are rejected when the object is built, and the
        // constructor rethrows them as 106018.
        case PROPERTY :
            throw new PmxException(106019, new Object[] { this.m_assignExpr,
                    "Unsupported fromSpec variant: Property" }, null);
        case PARTNERLINK :
            throw new PmxException(106019, new Object[] { this.m_assignExpr,
                    "Unsupported fromSpec variant: PartnerLink" }, null);
        default :
            throw new PmxException(106019, new Object[] { this.m_assignExpr,
                    "Unsupported fromSpec variant" }, null);
        }
    }

    /**
     * Mirrors initFromSpec for the target. For example, variable "out", part "body" and query
     * "a/b" compile to "$out.body/a/b". Target kinds other than VARIABLE, EXPRESSION and LITERAL
     * fall to the default branch and throw 106019.
     */
    private void initToSpec()
    {
        boolean legacy = false;
        switch (this.m_assignExpr.getToSpec().getAssignType())
        {
        case VARIABLE :
            String toVariable = (String) this.m_assignExpr.getToSpecParam("variable");
            String query = (String) this.m_assignExpr.getToSpecParam("query");
            String queryLanguage = (String) this.m_assignExpr.getToSpecParam("queryLanguage");
            String part = (String) this.m_assignExpr.getToSpecParam("part");

            if (LANG_XPATH10.equals(queryLanguage))
            {
                legacy = true;
            }

            toVariable = (part != null) ? (toVariable + '.' + part) : toVariable;

            if (query != null && !LANG_JAVASCRIPT.equals(queryLanguage))
            {
                toVariable = toVariable + '/' + query;
                toVariable = (toVariable.startsWith("$")) ? toVariable : ('$' + toVariable);
                toExpression = PmxBpelExprFactoryManager.newExpression(context, workUnit, toVariable,
                        (LANG_XSLT10.equals(queryLanguage) || LANG_XSLT20.equals(queryLanguage)), true,
                        false, legacy);
            }
            break;
        case EXPRESSION :
            String expression = (String) this.m_assignExpr.getToSpecParam("expression");
            // For EXPRESSION targets the language comes from "expressionLanguage" and is stored in
            // the queryLanguage local; the legacy flag is set only on the non-JavaScript path.
            queryLanguage = (String) this.m_assignExpr.getToSpecParam("expressionLanguage");
            if (LANG_JAVASCRIPT.equals(queryLanguage))
            {
                toExpression = newScriptExpression(expression, m_assignExpr.getScriptConfig());
            }
            else
            {
                if (LANG_XPATH10.equals(queryLanguage))
                {
                    legacy = true;
                }
                toExpression = PmxBpelExprFactoryManager.newExpression(context, workUnit, expression,
                        (LANG_XSLT10.equals(queryLanguage) || LANG_XSLT20.equals(queryLanguage)), true,
                        false, legacy);
            }
            break;
        case LITERAL :
            break;
        default :
            throw new PmxException(106019, new Object[] { this.m_assignExpr,
                    "Unsupported toSpec variant: " + this.m_assignExpr.getToSpec().getAssignType().toString() }, null);
        }
    }

    /**
     * Builds a JavaScript expression through the script manager with a type-agnostic value bridge.
     * Only an EMF factory receives the ScriptConfig; other factories compile the text without it.
     */
    private static Expression<TypedValue, Object, String> newScriptExpression(String expression,
            ScriptConfig scriptConfig)
    {
        ValueBridge valueBridge = ValueBridges.newTypeAgnosticBridge();
        ScriptExpressionFactory factory = PmConfigModelManager.getScriptManager("N2")
                .newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC, valueBridge, "BPEL");
        if (factory instanceof ScriptEmfExpressionFactory)
        {
            return (Expression) ((ScriptEmfExpressionFactory) factory).newExpression(expression, scriptConfig);
        }
        else
        {
            return (Expression) factory.newExpression(expression);
        }
    }

    /**
     * Produces the scope key for a whole-variable read. For example, "$order" with part "payload"
     * gives "order.payload"; without a part it gives "order".
     */
    private String getFromVariableName()
    {
        String fromVariableName = (String) this.m_assignExpr.getFromSpecParam("variable");
        String fromPart = (String) this.m_assignExpr.getFromSpecParam("part");

        if (fromPart != null)
        {
            fromVariableName = fromVariableName + '.' + fromPart;

        }

        fromVariableName = (fromVariableName.startsWith("$")) ? fromVariableName.substring(1)
                : fromVariableName;

        return fromVariableName;
    }

    /**
     * Same key rule for the target: for example, "out" with part "body" gives "out.body", and a
     * leading '$' is dropped.
     */
    private String getToVariableName()
    {
        String toVariableName = (String) this.m_assignExpr.getToSpecParam("variable");
        String part = (String) this.m_assignExpr.getToSpecParam("part");
        if (part != null)
            toVariableName = toVariableName + '.' + part;

        toVariableName = (toVariableName.startsWith("$")) ? toVariableName.substring(1)
                : toVariableName;

        return toVariableName;
    }

    /**
     * Returns the raw source value. It comes from the compiled expression when there is one,
     * otherwise from the whole variable or the literal param.
     */
    private Object readFromItem(Scope<TypedValue> scope)
    {
        Object fromItem;
        switch (this.m_assignExpr.getFromSpec().getAssignType())
        {
        case VARIABLE :
        case EXPRESSION :
        {
            if (fromExpression != null)
            {
                fromItem = fromExpression.eval(scope);
            }
            else
            {
                String fromVariableName = getFromVariableName();

                TypedValue fromValue = (TypedValue) scope.getValue(fromVariableName);
                Object fromItem1 = fromValue.getValue();
                PmxDataMessageTypes messageType = dataEnv.isNode(fromItem1);
                if (messageType != null)
                {
                    // A node read straight from a variable is passed through getDocumentElement of
                    // the serializer for its message type, and that result is returned.
                    return dataEnv.getSerializerByType(messageType).getDocumentElement(fromItem1);
                }
                else
                    return fromItem1;
            }

            break;
        }
        case LITERAL :
            fromItem = this.m_assignExpr.getFromSpecParam("literal");
            break;
        default :
            // Source kinds other than variable, expression or literal throw 106017, though
            // initFromSpec has already rejected property and partner-link.
            throw new PmxException(106017, new String[] {"Unsupported RHS Type: "
                    + this.m_assignExpr.getFromSpec().getAssignType()}, null);
        }

        return fromItem;
    }

    /**
     * Copies a source node into a target node that may belong to a different model. Element into
     * element replaces the target with a new element. Element into text or attribute copies the
     * element's string value. A text or attribute source sets string content. Other source kinds
     * throw 127002.
     */
    private <N, N1> void copyNode2(N toNode, MutableModel<N> toModel, NodeKind toKind,
            N1 fromNode, MutableModel<N1> fromModel, boolean keepElementName)
    {

        NodeKind fromKind = fromModel.getNodeKind(fromNode);
        switch (fromKind)
        {
        case ELEMENT :
            switch (toKind)
            {
            case ELEMENT :
            {
                // Nodes are created with the target model's factory so that they belong to the
                // target tree.
                NodeFactory factory = (NodeFactory) toModel.getFactory(toNode);

                PmxSerializer ser = dataEnv.getSerializer(toNode);
                Object newNode;
                // With keepElementName, the whole source element is deep-copied and converted, so
                // the target takes the source's name. Otherwise a new element keeps the target's
                // name, namespace and prefix and takes the source's attributes, namespaces and
                // children.
                if (keepElementName)
                {
                    // The serializer for the target converts the copy from the source model before
                    // it is inserted into the target tree.
                    newNode = ser.convert(fromModel.copyNode(fromNode, true));
                }
                else
                {
                    newNode = factory.createElement(((MutableModel<N>) toModel)
                            .getNamespaceURI(toNode), ((MutableModel<N>) toModel)
                            .getLocalName(toNode), ((MutableModel<N>) toModel).getPrefix(toNode));
                    if (fromModel.hasAttributes(fromNode))
                    {
                        for (Iterator<N1> it = fromModel.getAttributeAxis(fromNode, true).iterator(); it
                                .hasNext();)
                        {
                            N1 attrNode = it.next();
                            Object attr = factory.createAttribute(((MutableModel<N1>) fromModel)
                                    .getNamespaceURI(attrNode), ((MutableModel<N1>) fromModel)
                                    .getLocalName(attrNode), ((MutableModel<N1>) fromModel).getPrefix(attrNode),
                                    ((MutableModel<N1>) fromModel).getStringValue(attrNode));

                            ((MutableModel) toModel).insertAttribute(newNode, attr);
                        }
                    }
                    if (fromModel.hasNamespaces(fromNode))
                    {
                        for (Iterator<N1> it = fromModel.getNamespaceAxis(fromNode, true)
                                .iterator(); it.hasNext();)
                        {
                            N1 namespaceNode = it.next();
                            ((MutableModel) toModel).insertNamespace(newNode,
                                    ((MutableModel<N1>) fromModel).getLocalName(namespaceNode),
                                    ((MutableModel<N1>) fromModel).getStringValue(namespaceNode));
                        }
                    }
                    if (fromModel.hasChildren(fromNode))
                    {
                        // All children are copied, text included.
                        for (Iterator<N1> it = fromModel.getChildAxis(fromNode).iterator(); it
                                .hasNext();)
                        {
                            N1 child = it.next();
                            ((MutableModel) toModel).appendChild(newNode, ser
                                    .convert(((MutableModel<N1>) fromModel).copyNode(child, true)));
                        }
                    }
                }
                ((MutableModel) toModel).replace(toNode, newNode);
            }
                break;
            case TEXT :
            case ATTRIBUTE :
                // The element's string value (its text content under the XDM rules) replaces the
                // target's value.
                toModel.replaceValue(toNode, fromModel.getStringValue(fromNode));
                break;
            default :
                throw new PmxBpelException(127002, (Object[]) null, null);
            }
            break;
        case TEXT :
        case ATTRIBUTE :
            setNodeStringValue(toNode, toModel, toKind, fromModel.getStringValue(fromNode));
            break;
        default :
            throw new PmxBpelException(127002, (Object[]) null, null);
        }
    }

    /**
     * Sets a node's text: an element loses all its children and gets one new text child, while an
     * attribute or text node has its value replaced. Other node kinds are left unchanged;
     * assignToXPath lets only these three through.
     */
    private <N> void setNodeStringValue(N toNode, MutableModel<N> model, NodeKind toKind,
            String stringValue)
    {
        switch (toKind)
        {
        case ELEMENT :
            model.deleteChildren(toNode);
            ((MutableModel) model).appendChild(toNode, ((NodeFactory) model.getFactory(toNode))
                    .createText(stringValue));
            break;
        case TEXT :
        case ATTRIBUTE :
            model.replaceValue(toNode, stringValue);
            break;
        }
    }

    /**
     * The write order is representation, work unit URI, transformer flag, then the transformer
     * when the flag is set; readObject must read them in exactly this order. A work unit must be
     * present, since its URI is always written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        out.writeObject(m_assignExpr);
        out.writeUTF(workUnit.getId().getURI());
        out.writeBoolean(m_transformerExists);
        if (m_transformerExists)
            out.writeObject(m_transformer);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_assignExpr = (PmxBpelAssignExprRep) in.readObject();
        String uri = in.readUTF();
        if (uri != null)
        {
            // The stream must implement PmContextHolder. Its context finds the work unit by URI,
            // and then the data environment and both expressions are rebuilt as in the
            // constructor, but without the 106018 wrapping.
            this.context = ((PmContextHolder) in).getContext();
            workUnit = (PmWorkUnit) context.getObjectFinder().findObject((uri));
            dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, workUnit);
            initFromSpec();
            initToSpec();
        }

        // The flag decides whether a transformer object follows, matching what writeObject wrote.
        m_transformerExists = in.readBoolean();
        if (m_transformerExists)
        {
            m_transformer = (PmxBpelAssignTransformer) in.readObject();
        }
        else
        {
            m_transformer = null;
        }
    }

    /**
     * Passing null clears the transformer and its flag together, so the object serializes without
     * one.
     */
    public void setTransformer(PmxBpelAssignTransformer transformer)
    {
        m_transformer = transformer;
        m_transformerExists = (transformer != null);
    }
}
