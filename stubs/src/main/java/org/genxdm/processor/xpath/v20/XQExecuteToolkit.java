// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.StaticContext;

/**
 * A language toolkit whose dynamic contexts keep bound variables, the current item, the base URI
 * and the emulation (the project wraps them in its own dynamic context).
 */
public class XQExecuteToolkit implements LanguageToolkit {
    @Override public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx) {
        return new DefaultDynamicContext<N, A>(tpcx, null);
    }
    @Override public <N, A> DynamicContextArgs<N, A> newDynamicContextArgs(TypedContext<N, A> tpcx, StaticContext staticContext) {
        return new DefaultDynamicContext<N, A>(tpcx, staticContext);
    }
}
