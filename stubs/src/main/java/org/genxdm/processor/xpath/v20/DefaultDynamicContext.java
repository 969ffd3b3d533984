// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.xml.namespace.QName;
import org.genxdm.ProcessingContext;
import org.genxdm.exceptions.SpillagePolicy;
import org.genxdm.io.Resolver;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.SequenceInfo;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.functions.FunctionImpls;
import org.genxdm.xpath.v20.functions.FunctionSigns;
import org.genxdm.xpath.v20.functions.NodeComparator;
import org.genxdm.xpath.v20.keys.KeyDefinition;
import org.genxdm.xpath.v20.namespace.PrefixMappingStack;
import org.genxdm.xpath.v20.operators.OperatorImpls;
import org.genxdm.xpath.v20.operators.OperatorSign;
import org.genxdm.xpath.v20.operators.OperatorSigns;
import org.genxdm.xpath.v20.policy.BindingMode;
import org.genxdm.xpath.v20.policy.BoundarySpacePolicy;
import org.genxdm.xpath.v20.policy.ConstructionMode;
import org.genxdm.xpath.v20.policy.CopyNamespacesPolicy;
import org.genxdm.xpath.v20.policy.EmptyOrderPolicy;
import org.genxdm.xpath.v20.policy.OrderingMode;
import org.genxdm.xs.types.SequenceType;

/**
 * A dynamic context that keeps what is set on it: bound variable values, the current item, the
 * emulation and base URI; the current time comes from the clock, documents from the resolver.
 */
final class DefaultDynamicContext<N, A> implements DynamicContextArgs<N, A> {
    private final TypedContext<N, A> tcx;
    private final Map<QName, ItemIterable<N, A>> values = new HashMap<>();
    private OperatorSigns operatorSigns;
    private Item<N, A> currentItem;
    private Emulation emulation = Emulation.MODERN;
    private URI baseURI;

    DefaultDynamicContext(TypedContext<N, A> tcx, StaticContext sctx) {
        this.tcx = tcx;
        if (sctx != null) {
            baseURI = sctx.getBaseURI();
            if (sctx.getEmulation() != null) emulation = sctx.getEmulation();
        }
    }

    @Override public ItemIterable<N, A> resolveVariable(QName var) { return values.get(var); }
    @Override public void bindVariableValue(QName name, ItemIterable<N, A> value) { values.put(name, value); }

    @Override public String getSystemProperty(QName name) {
        if ("http://www.w3.org/1999/XSL/Transform".equals(name.getNamespaceURI())) {
            switch (name.getLocalPart()) {
                case "version": return "2.0";
                case "vendor-url": return "";
                case "product-version": return "";
                default: return "";
            }
        }
        return "";
    }

    @Override public A getCurrentDateTime() {
        OffsetDateTime now = OffsetDateTime.now();
        int nanos = now.getNano();
        return tcx.getAtomBridge().createDateTime(now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond(), nanos / 1_000_000,
                BigDecimal.valueOf(nanos, 9), now.getOffset().getTotalSeconds() / 60);
    }
    @Override public int getImplicitTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
    @Override public MathContext getMathContext() { return MathContext.DECIMAL128; }
    @Override public SpillagePolicy getSpillagePolicy() { return SpillagePolicy.DISCARD; }
    @Override public boolean getAttributeAxisInheriting() { return true; }
    @Override public Map<QName, List<A>> getAttributeSetValues(QName name) { return Collections.emptyMap(); }
    @Override public ItemIterable<N, A> getCurrentGroup() { return null; }
    @Override public A getCurrentGroupKey() { return null; }
    @Override public Item<N, A> getCurrentItem() { return currentItem; }
    @Override public Item<N, A> setCurrentItem(Item<N, A> item) { Item<N, A> old = currentItem; currentItem = item; return old; }

    @Override public N getDocument(String absoluteURI, ProcessingContext<N> pc, Resolver resolver) throws ExprException {
        try (InputStream in = open(absoluteURI, resolver); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return pc.newDocumentHandler().parse(r, URI.create(absoluteURI));
        } catch (IOException | RuntimeException e) {
            throw new ExprException("FODC0002: cannot read document " + absoluteURI, e);
        }
    }
    @Override public boolean isDocumentAvailable(String absoluteURI, ProcessingContext<N> pc, Resolver resolver) throws ExprException {
        try {
            getDocument(absoluteURI, pc, resolver);
            return true;
        } catch (ExprException e) {
            return false;
        }
    }
    private static InputStream open(String uri, Resolver resolver) throws IOException {
        URI u = URI.create(uri);
        if (resolver != null) {
            InputStream in = resolver.resolveInputStream(u);
            if (in != null) return in;
        }
        return u.toURL().openStream();
    }

    @Override public boolean getNamespaceAxisInheriting() { return true; }
    @Override public NodeComparator<N> getNodeComparator() { return null; }
    @Override public Writer getWriter(String href, URI absoluteURI) throws IOException {
        return new OutputStreamWriter(new FileOutputStream(new File(absoluteURI)), StandardCharsets.UTF_8);
    }
    @Override public Iterable<N> keyFunction(QName keyName, Iterable<? extends A> values, N document, TypedContext<N, A> t) throws ExprException {
        throw new ExprException("XTDE1260: no key named " + keyName);
    }
    @Override public ItemIterable<N, A> sortFunction(QName function, ItemIterable<N, A> input) throws ExprException {
        throw new ExprException("no sort function named " + function);
    }
    @Override public URI getBaseURI() { return baseURI; }
    @Override public Emulation getEmulation() { return emulation; }
    @Override public PrefixMappingStack getInScopeNamespaces() { return null; }

    @Override public void bindVariableInfo(QName name, SequenceInfo info) { }
    @Override public void bindVariableType(QName name, SequenceType type) { }
    @Override public void setBindingMode(BindingMode mode) { }
    @Override public void setCurrentGroupType(SequenceType type) { }
    @Override public void setCurrentGroupingKeyType(SequenceType type) { }
    @Override public void setCurrentItemType(SequenceType type) { }
    @Override public void setFunctionImpls(String namespaceURI, FunctionImpls impls) { }
    @Override public void setFunctionSigns(String namespaceURI, FunctionSigns signs) { }
    @Override public void setBaseURI(URI uri) { baseURI = uri; }
    @Override public void setBoundarySpacePolicy(BoundarySpacePolicy policy) { }
    @Override public void setCompatibleMode(boolean flag) { emulation = flag ? Emulation.LEGACY : Emulation.MODERN; }
    @Override public void setConstructionMode(ConstructionMode mode) { }
    @Override public void setCopyNamespacesModes(CopyNamespacesPolicy policy) { }
    @Override public void setDefaultCollation(URI uri) { }
    @Override public void setDefaultNamespaceForElementAndTypeNames(String ns) { }
    @Override public void setDefaultNamespaceForFunctionNames(String ns) { }
    @Override public void setEmptyOrderPolicy(EmptyOrderPolicy policy) { }
    @Override public void setEmulation(Emulation emulation) { this.emulation = emulation; }
    @Override public void setMode(QName mode) { }
    @Override public void setModuleURI(String prefix, String module) { }
    @Override public void setOption(QName name, String value) { }
    @Override public void setOrderingMode(OrderingMode mode) { }
    @Override public void setScriptingMode(boolean flag) { }
    @Override public void setKeys(KeyDefinition[] keys) { }
    @Override public OperatorSign resolveOperatorSign(QName op) { return operatorSigns == null ? null : operatorSigns.resolveOperatorSign(op); }
    @Override public void setOperatorImpls(OperatorImpls impls) { }
    @Override public void setOperatorSigns(OperatorSigns signs) { operatorSigns = signs; }
}
