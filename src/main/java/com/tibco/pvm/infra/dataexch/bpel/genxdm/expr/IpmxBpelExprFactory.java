/*
 * Creates BPEL expression objects on GenXDM and extends the XPath factory. The first overload
 * gives an XPath expression that always extracts the document element in non-legacy mode. The
 * second overload builds BPEL assign expressions. The third overload chooses XSLT or XPath from
 * its flag.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm.expr;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactory;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExpr;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.IpmxGenxXPathExprImpl;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.IpmxGenxXsltExprImpl;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.IpmxXPathExprFactory;

public class IpmxBpelExprFactory extends IpmxXPathExprFactory implements
        PmxBpelExprFactory {

    public IpmxBpelExprFactory() {
        super();
    }

    public Expression<TypedValue, Object, String> newExpression(PmContext context, PmWorkUnit workUnit, String exprRep,
            boolean convertToJava) {
        // Going through the raw Expression type lets the XPath implementation be returned as
        // Expression<TypedValue, Object, String>; extractDocumentElement is fixed at true and
        // legacy at false.
        return (Expression) new IpmxGenxXPathExprImpl(context, workUnit, exprRep, true, convertToJava, false);
    }

    public PmxBpelAssignExpr newExpression(PmContext context,
            PmWorkUnit workUnit, PmxBpelAssignExprRep exprRep) {
        // Assign expressions are built directly from their structured representation rather than
        // from a string.
        return new IpmxGenxBpelAssignExprImpl(context, workUnit, exprRep);
    }

    public Expression<TypedValue, Object, String> newExpression(PmContext context, PmWorkUnit workUnit, String exprRep,
            boolean xslt, boolean extractDocumentElement, boolean convertToJava, boolean legacy) {
        // With xslt true, the XSLT implementation gets only exprRep and extractDocumentElement, so
        // convertToJava and legacy are ignored; a call with (false, true, c, false) behaves like
        // the four-argument overload with convertToJava c.
        if (xslt) 
            return (Expression) new IpmxGenxXsltExprImpl(context, workUnit, exprRep, extractDocumentElement);
        else
            return (Expression) new IpmxGenxXPathExprImpl(context, workUnit, exprRep, extractDocumentElement, convertToJava, legacy);
    }
}
