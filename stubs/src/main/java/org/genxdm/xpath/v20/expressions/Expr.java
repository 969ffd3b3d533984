// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;

/**
 * A compiled expression.
 */
public interface Expr {
    <N, A> ItemIterable<N, A> evaluate(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) throws ExprException;
    <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) throws ExprException;
}
