package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.err.XPST0017;
import org.genxdm.processor.xpath.v20.widget.AbstractAtomFunction;
import org.genxdm.processor.xpath.v20.widget.XArgumentWidget;
import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Implementation of the PE custom xpath functions that look up a module,
 * environment or system property.
 */
public class PropertyFunction extends AbstractAtomFunction
{
    /**
     * The property type
     */
	private PmxCustomXpathFunctions.PropertyType propertyType;
	
    /**
     * Construct an PropertyFunction given a function name and list of argument expressions.
     * @param name The name of the function.
     * @param args The list of argument expressions.
     */
    public PropertyFunction(final QName name, final Expr[] args, final PmxCustomXpathFunctions.PropertyType propertyType)
    {
        super(name, args);
        // The type is fixed per signature and selects which property namespace is queried.
        this.propertyType = propertyType;
    }

    @Override
    public <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx)
            throws ExprException
    {
        final int argc = m_args.length;

        // A count other than 1 raises XPST0017. The constructor accepts any argument array.
        if (argc != 1)
        {
            throw new XPST0017(m_name, m_args.length);
        }
        
	    String arg = XArgumentWidget.stringFunction(m_args, 0, focus, env, tcx);
	    // The key uses the enum constant's name() as namespace, not the getValue() string used for
	    // registration. For argument "foo" with MODULE, the key is {MODULE}foo.
	    String value = env.getSystemProperty(new QName(propertyType.name(), arg));
	    return tcx.getAtomBridge().createString(value);
    }

}
