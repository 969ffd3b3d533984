// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script;

import com.tibco.expr.core.util.ValueBridge;

/**
 * A named script engine, found through ServiceLoader; it hands out expression factories.
 */
public interface ScriptExpressionManager {

    String getName();

    ScriptExpressionFactory newScriptExprFactory(Object langSpec, ValueBridge bridge, String name);
}
