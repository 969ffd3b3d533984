package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.err.XPST0017;
import org.genxdm.processor.xpath.v20.widget.AbstractAtomFunction;
import org.genxdm.processor.xpath.v20.widget.XArgumentWidget;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Implementation of the getMilestoneCompetionTime BW xpath function.
 */
public class MilestoneCompetionTimeFunction extends AbstractAtomFunction
{
    /**
     * Construct an MilestoneCompetionTimeFunction given a function name and list of argument expressions.
     * @param name The name of the function.
     * @param args The list of argument expressions.
     */
    public MilestoneCompetionTimeFunction(final QName name, final Expr[] args)
    {
        super(name, args);
    }

    @Override
    public <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx)
            throws ExprException
    {
        final int argc = m_args.length;

        if (argc != 1)
        {
            // A count other than 1 raises XPST0017. The constructor does not check it.
            throw new XPST0017(m_name, m_args.length);
        }
        
	    String arg = XArgumentWidget.stringFunction(m_args, 0, focus, env, tcx);
	    // The lookup key is the function name as namespace plus the argument as local part. For
	    // "m1" the variable is {getMilestoneCompetionTime}m1.
	    ItemIterable<N, A> value = env.resolveVariable(new QName(MilestoneCompetionTimeSignature.getName(), arg));
	    // Returns the first atom as stored, or null for an empty variable. Only the signature
	    // declares dateTime.
	    return value.atomIterable().iterator().hasNext() ? value.atomIterable().iterator().next() : null;
    }

}
