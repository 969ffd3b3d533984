/*
 * Static entry points for building BPEL expressions. Each call looks up the expression factory
 * bean for the given process context and delegates to it, so callers never hold a factory
 * themselves. No state is kept between calls, and the factory is fetched again on every call.
 */
package com.tibco.pvm.dataexch.bpel.expr;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExpr;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

public class PmxBpelExprFactoryManager {

  private PmxBpelExprFactoryManager() {
  }

  public static Expression<TypedValue, Object, String> newExpression(
      PmContext process, PmWorkUnit workUnit, String exprRep, boolean convertToJava) {
    // Shorthand that fixes xslt to false, extractDocumentElement to true and legacy to false,
    // leaving only convertToJava to the caller.
    return newExpression(process, workUnit, exprRep, false, true, convertToJava, false);
  }

  public static Expression<TypedValue, Object, String> newExpression(
      PmContext process, PmWorkUnit workUnit, String exprRep,
      boolean xslt, boolean extractDocumentElement, boolean convertToJava, boolean legacy) {
    PmxBpelExprFactory exprFactory = getExprFactory(process);
    return exprFactory.newExpression(process, workUnit, exprRep, xslt, extractDocumentElement, convertToJava, legacy);
  }

  public static PmxBpelAssignExpr newExpression(
      PmContext process, PmWorkUnit workUnit, PmxBpelAssignExprRep rep) {
    PmxBpelExprFactory exprFactory = getExprFactory(process);
    return exprFactory.newExpression(process, workUnit, rep);
  }

  private static PmxBpelExprFactory getExprFactory(PmContext process) {
	IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(process);
	// The bean is looked up under the fixed name "pvm-xml-expr-registry" and cast to
	// PmxBpelExprFactory, so whatever is registered under that name must implement this interface.
	return (PmxBpelExprFactory) accessor.getBean("pvm-xml-expr-registry", PmxBpelExprFactory.class);
  }

}
