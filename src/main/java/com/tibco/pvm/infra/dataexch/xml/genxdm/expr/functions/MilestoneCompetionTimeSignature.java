/*
 * Describes getMilestoneCompetionTime for static checking: it takes exactly one xs:string
 * milestone name and declares an xs:dateTime result. newImpl creates a
 * MilestoneCompetionTimeFunction for each call. That function resolves a variable whose namespace
 * is this function's name and whose local part is the argument, and it returns the variable's
 * first atom, or null when the variable is empty.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import java.util.List;

import javax.xml.namespace.QName;

import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.types.TypesBridge;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.SequenceInfo;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.functions.FunctionSignEx;
import org.genxdm.xs.ComponentProvider;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SequenceType;

/**
 * Function signature for BW xpath function getMilestoneCompetionTime(milestoneName)
 */
public class MilestoneCompetionTimeSignature implements FunctionSignEx
{
    /**
     * Name of the xpath function.
     */
    private static final String FUNCTION_NAME = "getMilestoneCompetionTime";

    /**
     * The name doubles as the variable namespace; for example, argument "m1" reads the variable
     * {getMilestoneCompetionTime}m1.
     */
    public static String getName()
	{
		return FUNCTION_NAME;
	}

	@Override
	public int getMinArity(Emulation emulation)
	{
		return 1;
	}

	@Override
	public int getMaxArity(Emulation emulation)
	{
		return 1;
	}
	
    public boolean getLastArgRepeats(final int argIndex)
    {
        return false;
    }

	@Override
	public SequenceType argType(int index, int arity,
			Emulation emulation, TypesBridge metaBridge,
			ComponentProvider cp)
	{
        // Arity is fixed at one, so index 0 is the only valid argument position; any other index
        // throws an AssertionError.
        switch (index)
        {
		        case 0:
		        {
		            return cp.getTypeDefinition(NativeType.STRING);
		        }
		        default:
		        {
		        	throw new AssertionError(index);
		        }
        }
	}

	@Override
	public <N, A> SequenceInfo returnType(List<SequenceInfo> argInfos,
			int arity, SequenceType expectedType,
			StaticContext staticContext,
			TypedContext<N, A> typedContext)
	{
		// This is the declared result type only; MilestoneCompetionTimeFunction returns the
		// variable's first atom as it is, without converting it.
		return new SequenceInfo(typedContext.getSchema().getComponentProvider().getTypeDefinition(NativeType.DATETIME));
	}

	@Override
    public Expr newImpl(final QName name, final Expr[] args)
            throws ExprException
    {
        return new MilestoneCompetionTimeFunction(name, args);
    }
}
