// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20;

import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.StaticContext;

/**
 * Makes dynamic contexts for evaluation.
 */
public interface LanguageToolkit {
    <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx);
    <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx, StaticContext staticContext);
}
