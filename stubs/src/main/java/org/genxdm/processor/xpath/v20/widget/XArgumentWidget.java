// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.widget;

import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Helpers for reading function arguments.
 */
public final class XArgumentWidget {
    private XArgumentWidget() {}
    /** The string value of argument index: its atoms' C14N forms or its nodes' string values, space separated; "" when absent. */
    public static <N, A> String stringFunction(Expr[] args, int index, Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) {
        if (args == null || index >= args.length || args[index] == null) return "";
        ItemIterable<N, A> value = args[index].evaluate(focus, env, tcx);
        StringBuilder sb = new StringBuilder();
        if (value.isAtomIterable()) {
            for (A a : value.atomIterable()) { if (sb.length() > 0) sb.append(' '); sb.append(tcx.getAtomBridge().getC14NForm(a)); }
        } else {
            for (N n : value.nodeIterable()) { if (sb.length() > 0) sb.append(' '); sb.append(tcx.getModel().getStringValue(n)); }
        }
        return sb.toString();
    }
}
