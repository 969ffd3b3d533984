/*
 * Static entry point for building XPath expressions: each call looks up the factory bean named
 * "pvm-xml-expr-registry" through the context's bean accessor and hands creation to it, so nothing
 * is cached between calls.
 */
package com.tibco.pvm.dataexch.xml.expr;

import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;

/**
 * Manager class for the PmxXPathFactory.
 * 
 */
public class PmxXPathExprFactoryManager {

    /**
     * Private so the class is used only through its static methods.
     */
    private PmxXPathExprFactoryManager() {
        super();
    }

    public static PmxXPathExpr<TypedValue> newExpression(PmContext context, PmWorkUnit workUnit, String expr, boolean parseWithLegacyNamespacePrefixes) {

        // The final inXmlContext argument is always true on this path.
        return getFactory(context).newExpression(context, workUnit, expr, parseWithLegacyNamespacePrefixes, true);
    }

    private static PmxXPathExprFactory getFactory(PmContext context) {

        return (PmxXPathExprFactory) IpmAccessorHelper.getBeanAccessor(context).getBean("pvm-xml-expr-registry",
                PmxXPathExprFactory.class);
    }
}
