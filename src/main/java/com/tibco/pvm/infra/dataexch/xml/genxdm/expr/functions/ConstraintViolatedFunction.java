package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.err.XPST0017;
import org.genxdm.processor.xpath.v20.widget.AbstractBooleanTypeFunction;
import org.genxdm.processor.xpath.v20.widget.XArgumentWidget;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Implementation of the isConstraintViolated BW xpath function.
 */
public class ConstraintViolatedFunction extends AbstractBooleanTypeFunction
{
    /**
     * Construct an ConstraintViolatedFunction given a function name and list of argument expressions.
     * @param name The name of the function.
     * @param args The list of argument expressions.
     */
	public ConstraintViolatedFunction(final QName name, final Expr[] args)
    {
        super(name, args);
    }

    @Override
    public <N, A> boolean booleanFunction(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx)
            throws ExprException
    {
        final int argc = m_args.length;

        // The arity is checked again at evaluation, because the constructor accepts any argument
        // array. A count other than 1 raises XPST0017.
        if (argc != 1)
        {
            throw new XPST0017(m_name, m_args.length);
        }
        
	    String arg = XArgumentWidget.stringFunction(m_args, 0, focus, env, tcx);
	    // The lookup key uses the function name as namespace URI and the argument as local part.
	    // For argument "c1" the variable is {isConstraintViolated}c1.
	    ItemIterable<N, A> value = env.resolveVariable(new QName(ConstraintViolatedSignature.getName(), arg));
	    // Only the first atom is read. An empty variable gives false.
	    if (value.atomIterable().iterator().hasNext())
	    {
	    	return tcx.getAtomBridge().getBoolean(value.atomIterable().iterator().next());
	    }
        
        return false;
    }

}
