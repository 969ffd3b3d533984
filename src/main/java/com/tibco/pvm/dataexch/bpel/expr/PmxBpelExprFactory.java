/*
 * Declares the factory contract for building BPEL expressions. One method compiles a string
 * representation, with flags for XSLT, document-element extraction, Java conversion and legacy
 * mode. The other builds an assign expression from an assign representation.
 */
package com.tibco.pvm.dataexch.bpel.expr;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExpr;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExprFactory;

public interface PmxBpelExprFactory extends PmxXPathExprFactory {

  public Expression<TypedValue, Object, String> newExpression(
      PmContext process, PmWorkUnit workUnit, String exprRep,
      boolean xslt, boolean extractDocumentElement, boolean convertToJava, boolean legacy);

  public PmxBpelAssignExpr newExpression(
      PmContext process, PmWorkUnit workUnit, PmxBpelAssignExprRep rep);

}
