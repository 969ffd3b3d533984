/*
 * Describes restartedFromCheckpoint, which keeps the inherited xs:boolean result but overrides
 * both arity bounds to zero, so it takes no arguments.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import javax.xml.namespace.QName;

import org.genxdm.typed.types.Emulation;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.Expr;

/**
 * Function signature for BW xpath function restartedFromCheckpoint()
 */
public class ProcessCheckpointedSignature extends AbstractBooleanSignature
{
    /**
     * Name of the xpath function.
     */
    private static final String FUNCTION_NAME = "restartedFromCheckpoint";

    public static String getName()
	{
		return FUNCTION_NAME;
	}

    /**
     * Zero arity matches ProcessCheckpointedFunction, which rejects any other argument count and
     * reads the variable with this name as namespace and an empty local part.
     */
    @Override
    public int getMinArity(Emulation emulation)
    {
        return 0;
    }

    @Override
    public int getMaxArity(Emulation emulation)
    {
        return 0;
    }

    @Override
	public Expr newImpl(final QName name, final Expr[] args)
            throws ExprException
    {
        return new ProcessCheckpointedFunction(name, args);
    }
}
