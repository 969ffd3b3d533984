// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.emf;

import com.tibco.expr.core.Expression;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;

/**
 * A script expression factory that also takes a script configuration.
 */
public interface ScriptEmfExpressionFactory extends ScriptExpressionFactory {

    Expression newExpression(String expression, ScriptConfig config);
}
