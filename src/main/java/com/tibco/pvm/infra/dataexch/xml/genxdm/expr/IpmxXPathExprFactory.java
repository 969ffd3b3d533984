/*
 * Creates XPath expressions over TypedValue scopes, compiling a new IpmxGenxXPathExprImpl on each
 * call.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExpr;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExprFactory;

public class IpmxXPathExprFactory implements PmxXPathExprFactory {
    
    public PmxXPathExpr<TypedValue> newExpression(PmContext context, PmWorkUnit pwu,
            String exprRepresentation, boolean resolveDoc, boolean convertBpelValue) {
        // resolveDoc becomes the document-element flag, convertBpelValue the conversion flag, and
        // legacy is fixed to false.
        return new IpmxGenxXPathExprImpl<TypedValue>(context, pwu, exprRepresentation,
                resolveDoc, convertBpelValue, false);
    }
}
