/*
 * Declares a hook that transforms target data within an expression scope and reports whether a
 * variable name is temporary.
 */
package com.tibco.pvm.dataexch.bpel.expr.assign;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.typed.TypedValue;

public interface PmxBpelAssignTransformer {

  public Object transform(Scope<TypedValue> scope, Object toData);

  public boolean isTempVariable(String variableName);

}
