// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script;

import com.tibco.expr.core.Expression;

/**
 * An expression written in a script language.
 */
public interface ScriptExpression<V, C, R> extends Expression<V, C, R> {
}
