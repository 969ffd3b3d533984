// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import java.io.IOException;
import java.io.Writer;
import java.math.MathContext;
import java.net.URI;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import org.genxdm.ProcessingContext;
import org.genxdm.exceptions.SpillagePolicy;
import org.genxdm.io.Resolver;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.functions.NodeComparator;
import org.genxdm.xpath.v20.namespace.PrefixMappingStack;

/**
 * The dynamic context of an evaluation: variables, current item, time, documents.
 */
public interface DynamicContext<N, A> {
    ItemIterable<N, A> resolveVariable(QName var);
    String getSystemProperty(QName name);
    A getCurrentDateTime();
    int getImplicitTimeZone();
    MathContext getMathContext();
    SpillagePolicy getSpillagePolicy();
    boolean getAttributeAxisInheriting();
    Map<QName, List<A>> getAttributeSetValues(QName name);
    ItemIterable<N, A> getCurrentGroup();
    A getCurrentGroupKey();
    Item<N, A> getCurrentItem();
    N getDocument(String absoluteURI, ProcessingContext<N> pc, Resolver resolver) throws ExprException;
    boolean getNamespaceAxisInheriting();
    NodeComparator<N> getNodeComparator();
    Writer getWriter(String href, URI absoluteURI) throws IOException;
    boolean isDocumentAvailable(String absoluteURI, ProcessingContext<N> pc, Resolver resolver) throws ExprException;
    Iterable<N> keyFunction(QName keyName, Iterable<? extends A> values, N document, TypedContext<N, A> tcx) throws ExprException;
    Item<N, A> setCurrentItem(Item<N, A> item);
    ItemIterable<N, A> sortFunction(QName function, ItemIterable<N, A> input) throws ExprException;
    URI getBaseURI();
    Emulation getEmulation();
    PrefixMappingStack getInScopeNamespaces();
}
