package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import org.genxdm.processor.xpath.v20.XPath2Toolkit;
import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.ExprResult;
import org.genxdm.xs.types.SequenceType;

/**
 * XPath expression compiled with GenXDM
 */
public class IpmxGenxPath implements PmxExpr
{
    // parent data env
    private final PmxGenxDataEnv dataEnv;
    /**
     * Kept so callers can read back the in-scope namespaces the expression was compiled with.
     */
    private final PmxNamespaceContext namespaceContext;
    private final String stringExpr;
    private final IpmxGenxExprContextStatic contextStatic;
    /**
     * Compiled once in the constructor and reused for every evaluation; variableType calls during
     * compilation fill the static context's variable set.
     */
    private final ExprResult compiledExpression;
    // flag whether to convert return value from XDM values to Java values
    private boolean convertToJavaFlag;
    // legacy emulation mode
    private boolean legacyMode;

    /**
     * A syntax or static type error surfaces here as PmxException 106004 carrying the expression
     * text, not at evaluation time.
     */
    public IpmxGenxPath(XPath2Toolkit xPath2Toolkit, final PmxGenxDataEnv dataEnv,
        TypedScope scope, String stringExpr, PmxNamespaceContext nsContext,
        final boolean hasContext, boolean convertToJavaFlag, boolean legacyMode)
    {
        this.dataEnv = dataEnv;
        this.stringExpr = stringExpr;
        this.namespaceContext = nsContext;
        this.convertToJavaFlag = convertToJavaFlag;
        this.legacyMode = legacyMode;

        // prepare expression context
        contextStatic = new IpmxGenxExprContextStatic(this.dataEnv, scope, namespaceContext, legacyMode); 
            
        // Compile the XPath expression
        try
        {
            // The same default typed context both types the context item and drives compilation.
            compiledExpression = xPath2Toolkit.prepare(
                this.stringExpr,
                contextType(dataEnv.getDefaultTypedContext(), hasContext),
                contextStatic,
                dataEnv.getDefaultTypedContext());
        }
        catch (ExprException e)
        {
            throw new PmxException(106004, new Object[] {this.stringExpr}, e);
        }
    }

    public PmxGenxDataEnv getDataEnv()
    {
        return dataEnv;
    }

    public PmxNamespaceContext getNamespaceContext()
    {
    	return namespaceContext;
    }

    @Override
    public String getStringExpression()
    {
        return stringExpr;
    }
    
    public IpmxGenxExprContextStatic getArgs()
    {
        return contextStatic;
    }

    public boolean convertToJava()
    {
        return convertToJavaFlag;
    }

    public <N, A> ExprResult getCompiledExpression()
    {
        return compiledExpression;
    }

    /**
     * Extract SequenceType of curent XDM node
     *
     * @param tpcx           Typed context object
     * @param hasContext     true if context available
     * @return               SequenceType instance
     *
     */
    private <N, A> SequenceType contextType(TypedContext<N, A> tpcx, boolean hasContext)
    {
        // Without a context item, the SequenceType for the external item is the empty sequence,
        // indicating that the context is absent

        if(hasContext == false)
        {
            // Without a context item the empty-sequence type tells the compiler the focus is
            // absent, so a path relying on '.' fails to compile.
            return tpcx.getTypesBridge().emptyType();
        }
        else
        {
            // return the Node term as a start
            return tpcx.getTypesBridge().nodeType();
        }
    }

    public boolean isXPath()
    {
        return true;
    }

    @Override
    public boolean isLegacy()
    {
        return legacyMode;
    }
}
