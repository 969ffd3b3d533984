// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script;

import com.tibco.expr.core.Expression;

/**
 * Compiles script source into expressions.
 */
public interface ScriptExpressionFactory {

    Expression newExpression(String expression);
}
