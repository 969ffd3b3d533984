package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.err.XPST0017;
import org.genxdm.processor.xpath.v20.widget.AbstractBooleanTypeFunction;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Implementation of the restartedFromCheckpoint BW xpath function.
 */
public class ProcessCheckpointedFunction extends AbstractBooleanTypeFunction
{
    /**
     * Construct an ProcessCheckpointedFunction given a function name and list of argument expressions.
     * @param name The name of the function.
     * @param args The list of argument expressions.
     */
	public ProcessCheckpointedFunction(final QName name, final Expr[] args)
    {
        super(name, args);
    }

    @Override
    public <N, A> boolean booleanFunction(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx)
            throws ExprException
    {
        final int argc = m_args.length;

        // The function takes no arguments. Passing any raises XPST0017.
        if (argc != 0)
        {
            throw new XPST0017(m_name, m_args.length);
        }
        
	    // Without an argument to key on, the variable is looked up with the function name as
	    // namespace and an empty local part.
	    ItemIterable<N, A> value = env.resolveVariable(new QName(ProcessCheckpointedSignature.getName(), ""));
	    // Only the first atom is read. An absent value gives false.
	    if (value.atomIterable().iterator().hasNext())
	    {
	    	return tcx.getAtomBridge().getBoolean(value.atomIterable().iterator().next());
	    }
        
        return false;
    }

}
