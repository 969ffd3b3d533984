// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.js;

import com.tibco.expr.core.Expression;
import com.tibco.expr.script.emf.ScriptEmfExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptException;

/**
 * Compiles JavaScript source when the expression is made, so a script that does not parse fails
 * here with an IllegalArgumentException that carries the engine's message.
 */
class JsScriptExpressionFactory implements ScriptEmfExpressionFactory {

    private final Compilable engine;

    JsScriptExpressionFactory(Compilable engine) {
        this.engine = engine;
    }

    @Override
    public Expression newExpression(String expression) {
        CompiledScript compiled;
        try {
            synchronized (engine) {
                compiled = engine.compile(expression);
            }
        } catch (ScriptException e) {
            throw new IllegalArgumentException("JavaScript expression does not parse: " + e.getMessage(), e);
        }
        return new JsScriptExpression(expression, compiled);
    }

    /** The configuration carries no settings, so it changes nothing. */
    @Override
    public Expression newExpression(String expression, ScriptConfig config) {
        return newExpression(expression);
    }
}
