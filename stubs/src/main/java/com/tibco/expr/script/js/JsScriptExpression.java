// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.js;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.script.ScriptExpression;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.w3c.dom.Document;

/**
 * A compiled JavaScript expression. Each eval runs in a fresh global whose unknown names are read
 * from the scope: a variable's value as it is, a DOM document as its document element. A global
 * the script sets whose name is a scope variable is written back, when changed, with the
 * variable's data type.
 * The result is the script's completion value: undefined gives null, a whole number in int range
 * an Integer, another number a Double, an array a List, anything else as the engine gives it.
 */
class JsScriptExpression implements ScriptExpression<TypedValue, Object, String> {

    private final String source;
    private final CompiledScript compiled;

    JsScriptExpression(String source, CompiledScript compiled) {
        this.source = source;
        this.compiled = compiled;
    }

    @Override
    public Object eval(Scope<TypedValue> scope) {
        ScopeBindings variables = new ScopeBindings(scope);
        ScriptContext context = new SimpleScriptContext();
        Bindings global = compiled.getEngine().createBindings();
        context.setBindings(global, ScriptContext.ENGINE_SCOPE);
        context.setBindings(variables, ScriptContext.GLOBAL_SCOPE);
        Object result;
        try {
            result = compiled.eval(context);
        } catch (ScriptException e) {
            throw new IllegalStateException("JavaScript expression failed: " + e.getMessage(), e);
        }
        for (String name : global.keySet()) {
            if (scope.hasVariable(name)) {
                Object value = toJava(global.get(name));
                if (!variables.read.containsKey(name) || value != variables.read.get(name))
                    scope.setValue(name, new TypedValueImpl(scope.getValue(name).getDataType(), value));
            }
        }
        return toJava(result);
    }

    @Override
    public String getExprRepresentation() {
        return source;
    }

    private static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : ((ScriptObjectMirror) value).values())
                list.add(toJava(item));
            return list;
        }
        if (ScriptObjectMirror.isUndefined(value))
            return null;
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE && !(d == 0 && 1 / d < 0))
                return Integer.valueOf((int) d);
            return value;
        }
        if (value instanceof CharSequence && !(value instanceof String))
            return value.toString();
        return value;
    }

    /**
     * A read-only view of the scope for the engine's name lookup; it remembers what it handed out.
     */
    private static final class ScopeBindings extends AbstractMap<String, Object> implements Bindings {

        final Scope<TypedValue> scope;
        final Map<String, Object> read = new HashMap<String, Object>();

        ScopeBindings(Scope<TypedValue> scope) {
            this.scope = scope;
        }

        @Override
        public boolean containsKey(Object name) {
            return name instanceof String && scope.hasVariable((String) name);
        }

        @Override
        public Object get(Object name) {
            if (!containsKey(name))
                return null;
            TypedValue typed = scope.getValue((String) name);
            Object value = (typed == null) ? null : typed.getValue();
            if (value instanceof Document && ((Document) value).getDocumentElement() != null)
                value = ((Document) value).getDocumentElement();
            read.put((String) name, value);
            return value;
        }

        @Override
        public Object put(String name, Object value) {
            throw new UnsupportedOperationException("Process variables are set by assigning a global");
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return Collections.emptySet();
        }
    }
}
