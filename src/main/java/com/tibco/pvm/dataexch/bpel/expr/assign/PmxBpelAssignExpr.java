/*
 * Declares an assign expression whose representation is a PmxBpelAssignExprRep and which takes a
 * transformer through a setter.
 */
package com.tibco.pvm.dataexch.bpel.expr.assign;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.typed.TypedValue;

public interface PmxBpelAssignExpr extends Expression<TypedValue, Object, PmxBpelAssignExprRep> {

  public void setTransformer(PmxBpelAssignTransformer transformer);

}
