/*
 * Implements GenXDM's LanguageToolkit so that evaluation uses this program's dynamic context. A
 * wrapped XQExecuteToolkit builds the base dynamic arguments. Each result is wrapped in
 * IpmxGenxExprContextDynamic together with the shared static context, the variable resolver and
 * the serializer matching the typed context's node model. The model is chosen from the processing
 * context's class (XiNode, DOM, Axiom or Txdm), and any other class raises a RuntimeException.
 * Focus objects are plain DefaultFocus instances, and no key manager is offered.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.genxdm.bridge.txdm.TxdmProcessingContext;
import com.tibco.genxdm.bridge.xinode.XiProcessingContext;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;

import org.genxdm.bridge.axiom.AxiomProcessingContext;
import org.genxdm.bridge.dom.DomProcessingContext;
import org.genxdm.processor.xpath.v20.XQExecuteToolkit;
import org.genxdm.processor.xpath.v20.shared.DefaultFocus;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.Item;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.Focus;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.keys.KeyManager;

public class IpmxGenxLanguageToolkitImpl implements LanguageToolkit
{
    /**
     * Delegate that produces the base dynamic arguments; each wrapper created here decorates one
     * of its results.
     */
    private final LanguageToolkit toolkit = new XQExecuteToolkit();
    private final PmxGenxDataEnv dataEnv;
    /**
     * Passed to every dynamic context this toolkit creates, so variable and type lookups use the
     * same scope the expression was compiled with.
     */
    private final IpmxGenxExprContextStatic staticContext;
    private IpmxGenxVariableResolver variableResolver;

    public IpmxGenxLanguageToolkitImpl(
        IpmxGenxExprContextStatic staticContext,
        PmxGenxDataEnv dataEnv,
        IpmxGenxVariableResolver variableResolver)
    {
        this.dataEnv = dataEnv;
        this.staticContext = staticContext;
        this.variableResolver = variableResolver;
    }

    public <N, A> Focus<N, A> emptyFocus(TypedContext<N, A> typedContext)
    {
        // The raw DefaultFocus has no context item and is cast to the caller's node and atom
        // types.
        return (Focus) new DefaultFocus();
    }

    @Override
    public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(
        TypedContext<N, A> tpcx)
    {
        PmxDataMessageTypes msgType;
        // Maps the processing context class to a message type used to pick the serializer; for
        // example, a DomProcessingContext gives DOM, so the DOM serializer is handed to the
        // wrapper.
        if (tpcx.getProcessingContext() instanceof XiProcessingContext)
        {
            msgType = PmxDataMessageTypes.XiNode;
        }
        else if (tpcx.getProcessingContext() instanceof DomProcessingContext)
        {
            msgType = PmxDataMessageTypes.DOM;
        }
        else if (tpcx.getProcessingContext() instanceof AxiomProcessingContext)
        {
            msgType = PmxDataMessageTypes.Axiom;
        }
        else if (tpcx.getProcessingContext() instanceof TxdmProcessingContext)
        {
            msgType = PmxDataMessageTypes.Txdm;
        }
        else
        {
            // An unsupported node model fails here, before the delegate toolkit is called.
            throw new RuntimeException(
                "Processing context is of unknown type: " +
                    ((Object) tpcx.getProcessingContext()).getClass().toString());
        }
        // The serializer returned by the data environment is cast to IpmxGenxSerializerImpl; any
        // other implementation raises ClassCastException.
        return new IpmxGenxExprContextDynamic<N, A>(
            toolkit.newDynamicContextArgs(tpcx), staticContext, variableResolver,
            (IpmxGenxSerializerImpl )dataEnv.getSerializerByType(msgType));
    }

    @Override
    public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(
        TypedContext<N, A> tpcx, StaticContext staticContext)
    {
        // Repeats the mapping in the other overload; the two chains must stay in step.
        PmxDataMessageTypes msgType;
        if (tpcx.getProcessingContext() instanceof XiProcessingContext)
        {
            msgType = PmxDataMessageTypes.XiNode;
        }
        else if (tpcx.getProcessingContext() instanceof DomProcessingContext)
        {
            msgType = PmxDataMessageTypes.DOM;
        }
        else if (tpcx.getProcessingContext() instanceof AxiomProcessingContext)
        {
            msgType = PmxDataMessageTypes.Axiom;
        }
        else if (tpcx.getProcessingContext() instanceof TxdmProcessingContext)
        {
            msgType = PmxDataMessageTypes.Txdm;
        }
        else
        {
            throw new RuntimeException(
                "Processing context is of unknown type: " +
                    ((Object) tpcx.getProcessingContext()).getClass().toString());
        }
        // The static context argument goes only to the delegate; the wrapper still receives this
        // toolkit's own static context field.
        return new IpmxGenxExprContextDynamic<N, A>(
            toolkit.newDynamicContextArgs(tpcx, staticContext),
            this.staticContext, variableResolver,
            (IpmxGenxSerializerImpl )dataEnv.getSerializerByType(msgType));
    }

    /**
     * No key manager is provided
     */
    public KeyManager newKeyManager()
    {
        // Callers receive null and must handle the absence of key support.
        return null;
    }

    public <N, A> Focus<N, A> newDynamicFocus(Item<N, A> item, int position,
        int last)
    {
        // Position and last are passed through unchanged and describe the item's place in the
        // current sequence.
        return (Focus) new DefaultFocus(item, position, last);
    }
}
