// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.widget;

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
import org.genxdm.xpath.v20.expressions.DynamicContext;

/**
 * A dynamic context that binds one more variable over a parent context.
 */
public class XDynEnvWithNewVariable<N, A> implements DynamicContext<N, A> {
    private final QName var;
    private final ItemIterable<N, A> value;
    private final DynamicContext<N, A> parent;
    public XDynEnvWithNewVariable(QName var, ItemIterable<N, A> value, DynamicContext<N, A> parent, ProcessingContext<N> pc) {
        this.var = var; this.value = value; this.parent = parent;
    }
    @Override public ItemIterable<N, A> resolveVariable(QName name) { return var.equals(name) ? value : parent.resolveVariable(name); }
    @Override public String getSystemProperty(QName name) { return parent.getSystemProperty(name); }
    @Override public A getCurrentDateTime() { return parent.getCurrentDateTime(); }
    @Override public int getImplicitTimeZone() { return parent.getImplicitTimeZone(); }
    @Override public MathContext getMathContext() { return parent.getMathContext(); }
    @Override public SpillagePolicy getSpillagePolicy() { return parent.getSpillagePolicy(); }
    @Override public boolean getAttributeAxisInheriting() { return parent.getAttributeAxisInheriting(); }
    @Override public Map<QName, List<A>> getAttributeSetValues(QName name) { return parent.getAttributeSetValues(name); }
    @Override public ItemIterable<N, A> getCurrentGroup() { return parent.getCurrentGroup(); }
    @Override public A getCurrentGroupKey() { return parent.getCurrentGroupKey(); }
    @Override public Item<N, A> getCurrentItem() { return parent.getCurrentItem(); }
    @Override public N getDocument(String uri, ProcessingContext<N> p, Resolver r) throws ExprException { return parent.getDocument(uri, p, r); }
    @Override public boolean getNamespaceAxisInheriting() { return parent.getNamespaceAxisInheriting(); }
    @Override public NodeComparator<N> getNodeComparator() { return parent.getNodeComparator(); }
    @Override public Writer getWriter(String href, URI uri) throws IOException { return parent.getWriter(href, uri); }
    @Override public boolean isDocumentAvailable(String uri, ProcessingContext<N> p, Resolver r) throws ExprException { return parent.isDocumentAvailable(uri, p, r); }
    @Override public Iterable<N> keyFunction(QName k, Iterable<? extends A> v, N d, TypedContext<N, A> t) throws ExprException { return parent.keyFunction(k, v, d, t); }
    @Override public Item<N, A> setCurrentItem(Item<N, A> item) { return parent.setCurrentItem(item); }
    @Override public ItemIterable<N, A> sortFunction(QName f, ItemIterable<N, A> in) throws ExprException { return parent.sortFunction(f, in); }
    @Override public URI getBaseURI() { return parent.getBaseURI(); }
    @Override public Emulation getEmulation() { return parent.getEmulation(); }
    @Override public PrefixMappingStack getInScopeNamespaces() { return parent.getInScopeNamespaces(); }
}
