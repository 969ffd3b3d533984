package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.PmxVariableResolver;
import com.tibco.pvm.dataexch.xml.expr.IpmxPathHelper;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.XPath2Toolkit;
import org.genxdm.processor.xpath.v20.shared.DefaultFocus;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.ExprResult;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Expression Helper for evaluating single expressions
 */
public class IpmxGenxPathHelper implements IpmxPathHelper
{
    /**
     * One XPath2Toolkit is shared by all paths compiled and evaluated by this helper.
     */
    private final XPath2Toolkit toolkit = new XPath2Toolkit();

    @Override
    public <N, A> Object evaluate(PmxExpr path, PmxVariableResolver variableResolver)
    {
        try
        {
            // The resolver and path must be the GenXDM implementations; other implementations fail
            // with a ClassCastException.
            IpmxGenxVariableResolver genxVarResolver = (IpmxGenxVariableResolver) variableResolver;
            ExprResult compiledPath = 
                ((IpmxGenxPath) path).getCompiledExpression();

            // desired type of output returned by path processor 
            PmxDataMessageTypes outputType =
                genxVarResolver.getDataEnv().getDefaultMessageType();
            IpmxGenxSerializerImpl serializer =
                (IpmxGenxSerializerImpl) genxVarResolver.getDataEnv().getSerializerByType(outputType);

            // prepare typed context and focus
            TypedContext tpcx = genxVarResolver.getDataEnv().getTypedContextByType(outputType);
            DynamicContextArgs mEnv = toolkit.newDynamicContextArgs(tpcx);
            
            // The emulation flag is set on the dynamic args as well; the static context alone does
            // not carry it into evaluation.
            if (path.isLegacy())
            {
                mEnv.setEmulation(Emulation.LEGACY);
            }
            
            IpmxGenxExprContextDynamic dargs = new IpmxGenxExprContextDynamic(mEnv,
                ((IpmxGenxPath) path).getArgs(), (IpmxGenxVariableResolver) variableResolver,
                serializer);

            // Evaluation starts with an empty focus, so the expression reaches data only through
            // variables.
            ItemIterable itemIterable = compiledPath.getExpr().evaluate((Focus) new DefaultFocus(),
                dargs, tpcx);

            // atomic result: a single atom is expected
            if (itemIterable.isAtomIterable())
            {
                Object ret = null;
                Iterator<A> i = itemIterable.atomIterable().iterator();
                if (i.hasNext())
                {
                    // extract the value from the atom iteration
                    ret = i.next();
                    // More than one atom is an error; an empty atom sequence returns null.
                    if (i.hasNext())
                    {
                        // The message text comes from a fresh iterator, so it shows the first
                        // atom, not the extra one.
                        throw new PmxException(106016, new Object[] {"Unexpected value in atom iterable: "
                            + itemIterable.atomIterable().iterator().next()}, null);
                    }
                }
                if (ret != null && ((IpmxGenxPath) path).convertToJava())
                {
                    return serializer.convertToJavaType(null, ret);
                }
                // else return XDM type itself as caller is XDMTyped so presumable he wants XDM back
                return ret;
            }
            // otherwise return the first node, if any
            else if (itemIterable.nodeIterable().iterator().hasNext())
            {
                // For a node result only the first node is returned; any others are dropped
                // silently.
                return itemIterable.nodeIterable().iterator().next();
            }
        }
        catch (ExprException e)
        {
            throw new PmxException(106005, new Object[] {path.getStringExpression()}, e);
        }
        // Reached only when the result is a node sequence with no nodes.
        return null;
    }

    @SuppressWarnings("unchecked")
    public <N, A> Object evaluate(PmxExpr path, @SuppressWarnings("rawtypes") Object context)
    {
        try
        {
            // compiled expression
            ExprResult compiledPath = 
                ((IpmxGenxPath) path).getCompiledExpression();

            // prepare a serializer appropriate for the input context object
            IpmxGenxSerializerImpl ser =
                (IpmxGenxSerializerImpl)((IpmxGenxPath) path).getDataEnv().getSerializer(context);

            // get a typed context capable of handling this type of data
            TypedContext cntx;
            Item focusItem;
            // A null serializer means the data env found no serializer for this object type.
            if (ser != null)
            {
                cntx = ser.getTypedContext();
                // wrap the context object as a node or atom item
                if (ser.isNode(context))
                {
                    focusItem = new Item.NodeItem(context);
                }
                else
                {
                    focusItem = new Item.AtomItem(context);
                }
            }
            else
            {
                ser = (IpmxGenxSerializerImpl) ((IpmxGenxPath) path).getDataEnv().getDefaultSerializer();
                cntx = ser.getTypedContext();
                // no matching serializer: use the string value of the context as an atom
                Object genxAtom = cntx.getAtomBridge().createString(context.toString());
                focusItem = new Item.AtomItem(genxAtom);
            }
            
            // evaluate the statement and return the singular result
            DynamicContextArgs mEnv = toolkit.newDynamicContextArgs(cntx);
            if (path.isLegacy())
            {
                mEnv.setEmulation(Emulation.LEGACY);
            }
            DynamicContextArgs dargs =
                new IpmxGenxExprContextDynamic<N, A>(mEnv,
                        ((IpmxGenxPath) path).getArgs(), null, null); 
            // atom() expects at most one atom; the context item sits at position 1 of 1.
            Object result =
                compiledPath.getExpr().atom(
                    (Focus) new DefaultFocus(focusItem, 1, 1),
                    dargs,
                    cntx);
            if (result != null)
            {
                if (((IpmxGenxPath) path).convertToJava())
                {
                    Object retVal = ser.convertToJavaType(null, result);
                    return retVal;
                }
            }
            // else return XDM type itself as caller is XDM so presumable he wants XDM back
            return result;
        }
        catch (ExprException e)
        {
            throw new PmxException(106005, new Object[] {path.getStringExpression()}, e);
        }
    }

    @Override
    public PmxExpr createXslt(PmxDataEnv dataEnv, String xsltPath, TypedScope scope)
    {
        return new IpmxGenxXslt((PmxGenxDataEnv) dataEnv, xsltPath, scope);
    }

    @Override
    public <N, A, N1, A1> N1 doXslTransform(PmxExpr xslt, PmxVariableResolver variableResolver,
        boolean toDocumentNode, N1 sourceAsDocument)
    {
        IpmxGenxXslt genxslt = (IpmxGenxXslt) xslt;
        IpmxGenxVariableResolver genxVarResolver = (IpmxGenxVariableResolver) variableResolver;
        PmxDataMessageTypes outputType = null;
        @SuppressWarnings("unchecked")
        N1 result = null;

        try
        {
            // if explicit argument not supplied by caller
            if (sourceAsDocument == null)
            {
                // construct a param objects derived from pre-defined parameters
                QName[] xslParamQNames = genxslt.getArgs();

                // perform the transformation on document node with explicit parameters
                PmxDataMessageTypes inputType =
                    genxVarResolver.getDataEnv().getDefaultMessageType();

                // Each declared stylesheet parameter is resolved up front using the default
                // message type's serializer.
                Map<QName, Object> params = new HashMap<QName, Object>(xslParamQNames.length);
                IpmxGenxSerializerImpl ser = (IpmxGenxSerializerImpl)genxVarResolver.getDataEnv().getSerializerByType(inputType);
                for(int i = 0; i < xslParamQNames.length; i++)
                {
                    Object val = genxVarResolver.resolveVariable(xslParamQNames[i], ser);
                    params.put(xslParamQNames[i], val);
                }

                // prepare outputs
                TypedContext tpcx = genxVarResolver.getDataEnv().getTypedContextByType(inputType);
                outputType = genxVarResolver.getOutputType();
                // Any or an unset output type falls back to the default message type.
                if (outputType == null || outputType.equals(PmxDataMessageTypes.Any) )
                {
                    outputType = genxVarResolver.getDataEnv().getDefaultMessageType();
                }
                TypedContext tcxOut = genxVarResolver.getDataEnv().getTypedContextByType(outputType);
                // apply the transformation
                result = (N1)genxslt.getTransformer().transform(
                    null,
                    params,
                    tpcx,
                    tcxOut,
                    genxslt.getLanguageToolkit(genxVarResolver));
            }
            else // a node was supplied by caller as source
            {
                // if this is a node, get the processing context corresponding to this node
                outputType = genxVarResolver.getDataEnv().isNode(sourceAsDocument);
                
                // perform transformation on explicitly supplied document element node
                TypedContext inputCntxt =
                    genxVarResolver.getDataEnv().getTypedContextByType(outputType);
                // With an explicit source no parameters or toolkit are passed, so stylesheet
                // variables are not resolved.
                result = (N1)genxslt.getTransformer().transform(
                    sourceAsDocument,
                    null,
                    inputCntxt,
                    inputCntxt,
                    null);
            }
        }
        catch (ExprException e)
        {
            throw new PmxException(106027, new Object[] {xslt.getStringExpression()}, e);
        }

        // Unwrapping uses the serializer for outputType, which both branches set before this
        // point.
        if (toDocumentNode)
        {
            PmxSerializer outSerializer = genxVarResolver.getDataEnv().getSerializerByType(outputType);
            result = (N1) outSerializer.getDocumentElement(result);
        }
        
        return result;
    }

    /**
     * Create XPath statement context.
     *
     * @param dataEnv           owner data environment (includes typing capabilities)
     * @param xpathString       xpath string
     * @param namespaceContext  namespace context representing in scope namespaces at place where expression occurs
     * @param scope             evaluation scope for the expression (used for variable resolution)
     * @param legacyMode        whether the expression is handled in legacy emulation mode
     * @return                  An XPath expression context
     */
    @Override
    public PmxExpr createPath(
        PmxDataEnv dataEnv,
        String xpathString,
        PmxNamespaceContext namespaceContext,
        TypedScope scope,
        boolean hasContext,
        boolean convertToJavaFlag,
        boolean legacyMode)
    {
        // local reference to concrete environment
        PmxGenxDataEnv localDataEnv = (PmxGenxDataEnv) dataEnv;
        return new IpmxGenxPath(toolkit, localDataEnv, scope, xpathString, namespaceContext,
                hasContext, convertToJavaFlag, legacyMode);
    }
}
