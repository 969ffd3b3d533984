/*
 * One signature class serves the module, environment and system property functions.
 * PECustomFunctionGroup registers three instances, each keyed by its PropertyType value and
 * holding that type. Every variant takes one xs:string property name and returns xs:string. At run
 * time newImpl passes the stored type to PropertyFunction. PropertyFunction asks the dynamic
 * context for the system property whose namespace is the type's enum name and whose local part is
 * the argument.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;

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
 * Function signature for the BW xpath property functions(propertyName)
 */
public class PropertySignature implements FunctionSignEx
{
	
    /**
     * Set once in the constructor and passed unchanged to each PropertyFunction that newImpl
     * builds, so it selects which property source is consulted.
     */
    private PmxCustomXpathFunctions.PropertyType propertyType;

    public PropertySignature(final PmxCustomXpathFunctions.PropertyType propertyType)
	{
    	this.propertyType = propertyType;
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
        // Only index 0 is valid because both arity bounds are one; any other index throws an
        // AssertionError.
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
		// The result is xs:string for all three variants, matching PropertyFunction, which wraps
		// the looked-up value with createString.
		return new SequenceInfo(typedContext.getSchema().getComponentProvider().getTypeDefinition(NativeType.STRING));
	}

	@Override
    public Expr newImpl(final QName name, final Expr[] args)
            throws ExprException
    {
        return new PropertyFunction(name, args, propertyType);
    }
}
