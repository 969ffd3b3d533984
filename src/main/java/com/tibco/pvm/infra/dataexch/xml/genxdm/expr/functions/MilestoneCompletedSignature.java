/*
 * Names the isMilestoneCompleted function and creates a MilestoneCompletedFunction for each call,
 * inheriting the string argument and boolean result.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import javax.xml.namespace.QName;

import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.Expr;

/**
 * Function signature for BW xpath function isMilestoneCompleted(milestoneName)
 */
public class MilestoneCompletedSignature extends AbstractBooleanSignature
{
    /**
     * Name of the xpath function.
     */
    private static final String FUNCTION_NAME = "isMilestoneCompleted";

    /**
     * MilestoneCompletedFunction uses this name as the namespace of the variable it resolves.
     */
    public static String getName()
	{
		return FUNCTION_NAME;
	}

	@Override
    public Expr newImpl(final QName name, final Expr[] args)
            throws ExprException
    {
        return new MilestoneCompletedFunction(name, args);
    }
}
