// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.js;

import com.tibco.expr.core.util.ValueBridge;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.expr.script.util.ScriptSpecs;

import javax.script.Compilable;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The script manager named "N2", registered for ServiceLoader. It runs JavaScript on the Nashorn
 * engine; one engine is shared by every factory it hands out.
 */
public class JsScriptExpressionManager implements ScriptExpressionManager {

    public static final String NAME = "N2";

    /** Created on first use, since ServiceLoader makes a new manager on every lookup. */
    private static final class Engine {
        static final Compilable INSTANCE = (Compilable) new NashornScriptEngineFactory().getScriptEngine();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Only the JavaScript spec is known. The bridge and name are accepted and not used: values
     * cross as they are.
     */
    @Override
    public ScriptExpressionFactory newScriptExprFactory(Object langSpec, ValueBridge bridge, String name) {
        if (!ScriptSpecs.JS_LANG_SPEC.equals(langSpec))
            throw new IllegalArgumentException("Unsupported script language: " + langSpec);
        return new JsScriptExpressionFactory(Engine.INSTANCE);
    }
}
