// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xslt.v20;

import java.util.Map;
import javax.xml.namespace.QName;
import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.err.ExprException;

/**
 * Runs a compiled stylesheet.
 */
public interface Transformer {
    <N, A> Object transform(N source, Map<QName, Object> params, TypedContext<N, A> in, TypedContext<N, A> out, LanguageToolkit toolkit) throws ExprException;
}
