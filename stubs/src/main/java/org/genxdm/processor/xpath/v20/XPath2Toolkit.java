// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.ExprResult;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xs.types.SequenceType;

/**
 * Compiles XPath 2.0 (and the XPath 1.0 compatible mode) and makes dynamic contexts.
 */
public class XPath2Toolkit implements LanguageToolkit {
    /**
     * Compiles with Saxon: prefixes and functions from sctx (then the prefixes registered on tcx),
     * variables left undeclared (they are bound at evaluation through the dynamic context), XPath
     * 1.0 compatible mode in LEGACY.
     * The context item type is not checked statically.
     */
    public <N, A> ExprResult prepare(String expr, SequenceType contextItemType, StaticContext sctx, TypedContext<N, A> tcx) {
        if (expr == null) throw new ExprException("no XPath expression");
        return new CompiledXPath(expr, sctx, tcx);
    }
    @Override public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx) {
        return new DefaultDynamicContext<N, A>(tpcx, null);
    }
    @Override public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx, StaticContext staticContext) {
        return new DefaultDynamicContext<N, A>(tpcx, staticContext);
    }
}
