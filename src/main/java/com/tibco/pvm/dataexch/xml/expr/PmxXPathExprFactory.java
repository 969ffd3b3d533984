package com.tibco.pvm.dataexch.xml.expr;

import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

/**
 * The PmxXPathExprFactory interface is the factory for creating the XPathExpr
 * object for an expression string.
 * 
 */
public interface PmxXPathExprFactory {

    /**
     * Creates a typed expression bound to the given context and work unit.
     */
    PmxXPathExpr<TypedValue> newExpression(PmContext context, PmWorkUnit workUnit, String expr, boolean parseWithLegacyNamespacePrefixes,
            boolean inXmlContext);
}
