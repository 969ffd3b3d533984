// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.util;

/**
 * Language specs passed to ScriptExpressionManager.newScriptExprFactory.
 */
public class ScriptSpecs {

    public static final Object JS_LANG_SPEC = "JavaScript";

    private ScriptSpecs() {
    }
}
