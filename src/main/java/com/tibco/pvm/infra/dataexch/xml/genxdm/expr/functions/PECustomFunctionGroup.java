package com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions;

import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;

import java.util.HashMap;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.functions.FunctionSign;
import org.genxdm.xpath.v20.functions.FunctionSignEx;

/**
 * Custom function group that encapsulates functions to control execution of a
 * process.
 */
public class PECustomFunctionGroup implements FunctionGroup 
{
    /**
     * Function group that this function group delegates to.
     */
    private final FunctionGroup delegate;

    /**
     * Map of function name to function signature.
     */
    private final HashMap<String, FunctionSignEx> functions = new HashMap<String, FunctionSignEx>();

    /**
     * Custom namespace uri to be used with these custom functions.
     */
    private final String namespaceUri = "http://www.tibco.com/bw/xpath/bw-custom-functions";

    /**
     * Construct an PECustomFunctionGroup.  This function group handles only function calls
     * whose namespace matches <code>namespaceUri</code>; names it does not know are delegated to delegate.
     * @param delegate The delegate function group.
     */
    public PECustomFunctionGroup(FunctionGroup delegate)
    {
        // The delegate is consulted only for unknown local names inside this group's namespace.
        this.delegate = delegate;
        // Keys are bare local names. A later put with the same name replaces the earlier entry, so
        // every registered name, including the property type values, must be distinct.
        functions.put(MilestoneCompletedSignature.getName(), new MilestoneCompletedSignature());
        functions.put(ConstraintViolatedSignature.getName(), new ConstraintViolatedSignature());
        functions.put(MilestoneCompetionTimeSignature.getName(), new MilestoneCompetionTimeSignature());
        // There is one PropertySignature per property type, keyed by that type's value string. The
        // type is handed on to each PropertyFunction the signature creates.
        functions.put(PmxCustomXpathFunctions.PropertyType.MODULE.getValue(), new PropertySignature(PmxCustomXpathFunctions.PropertyType.MODULE));
        functions.put(PmxCustomXpathFunctions.PropertyType.ENVIRONMENT.getValue(), new PropertySignature(PmxCustomXpathFunctions.PropertyType.ENVIRONMENT));
        functions.put(PmxCustomXpathFunctions.PropertyType.SYSTEM.getValue(), new PropertySignature(PmxCustomXpathFunctions.PropertyType.SYSTEM));
        functions.put(ProcessCheckpointedSignature.getName(), new ProcessCheckpointedSignature());
    }

    @Override
    public FunctionSign resolveFunctionSign(QName name, int arity)
    {
        // Names from other namespaces get null without asking the delegate, which leaves them for
        // other groups.
        if (name.getNamespaceURI().equals(namespaceUri))
        {
            if (functions.containsKey(name.getLocalPart()))
            {
                // Arity is not checked here. The signature's min and max arity and each
                // evaluator's own argument count check enforce it.
                return (FunctionSign) functions.get(name.getLocalPart());
            }
            else
            {
                return delegate.resolveFunctionSign(name, arity);
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public Expr resolveFunctionImpl(QName name, Expr[] args)
    {
        if (name.getNamespaceURI().equals(namespaceUri))
        {
            // This uses the same lookup as resolveFunctionSign, so a name resolved there gets an
            // implementation from the same signature here.
            if (functions.containsKey(name.getLocalPart()))
            {
                return functions.get(name.getLocalPart()).newImpl(name, args);
            }
            else
            {
                return delegate.resolveFunctionImpl(name, args);
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getNamespaceURI()
    {
        return namespaceUri;
    }

}
