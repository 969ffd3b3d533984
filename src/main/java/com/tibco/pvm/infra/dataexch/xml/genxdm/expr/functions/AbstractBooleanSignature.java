/*
 * Base signature for the custom XPath functions that return a boolean. It fixes arity at one,
 * types that argument as xs:string, reports an xs:boolean result and leaves only newImpl to
 * subclasses. PECustomFunctionGroup keys a subclass instance by local name, uses these methods for
 * static checking and then calls newImpl to build the runtime expression.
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

public abstract class AbstractBooleanSignature implements FunctionSignEx 
{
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
        // Only index 0 exists because both arity bounds are one. Any other index fails with an
        // AssertionError carrying that index.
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
		return new SequenceInfo(typedContext.getSchema().getComponentProvider().getTypeDefinition(NativeType.BOOLEAN));
	}

	@Override
	public abstract Expr newImpl(QName name, Expr[] args) throws ExprException ;
    
}
