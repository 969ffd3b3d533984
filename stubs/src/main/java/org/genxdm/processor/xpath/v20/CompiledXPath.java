// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import javax.xml.namespace.QName;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import org.genxdm.bridge.dom.DomTypedContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.ExprResult;
import org.genxdm.xpath.v20.expressions.Focus;
import org.genxdm.xpath.v20.expressions.StaticContext;

/**
 * An XPath expression compiled by Saxon against the caller's static context. Evaluating binds
 * each variable the expression names through the dynamic context's resolveVariable; the focus
 * item becomes the context item. A LEGACY emulation (in the static or the dynamic context)
 * compiles in XPath 1.0 compatible mode.
 */
final class CompiledXPath implements Expr, ExprResult {
    private final String source;
    private final StaticContext sctx;
    private final Map<String, String> registered;
    private final XPathExecutable modern;
    private volatile XPathExecutable legacy;

    CompiledXPath(String source, StaticContext sctx, TypedContext<?, ?> tcx) {
        this.source = source;
        this.sctx = sctx;
        this.registered = tcx instanceof DomTypedContext ? ((DomTypedContext) tcx).getRegisteredNamespaces() : null;
        boolean compat = sctx.isCompatibleMode() || sctx.getEmulation() == Emulation.LEGACY;
        XPathExecutable x = compile(compat);
        this.modern = compat ? null : x;
        this.legacy = compat ? x : null;
    }

    private XPathExecutable compile(boolean compat) {
        XPathCompiler c = SaxonBridge.PROCESSOR.newXPathCompiler();
        c.setAllowUndeclaredVariables(true);
        c.setBackwardsCompatible(compat);
        URI base = sctx.getBaseURI();
        if (base != null && base.isAbsolute()) c.setBaseURI(base);
        IndependentContext ic = (IndependentContext) c.getUnderlyingStaticContext();
        ic.setNamespaceResolver(new Namespaces(sctx, registered));
        String fns = sctx.getDefaultNamespaceForFunctionNames();
        if (fns != null && !fns.isEmpty()) ic.setDefaultFunctionNamespace(NamespaceUri.of(fns));
        FunctionLibraryList libs = new FunctionLibraryList();
        libs.addFunctionLibrary(ic.getFunctionLibrary());
        libs.addFunctionLibrary(new ProjectFunctionLibrary(sctx));
        ic.setFunctionLibrary(libs);
        try {
            return c.compile(source);
        } catch (SaxonApiException e) {
            throw new ExprException("cannot compile XPath expression '" + source + "': " + e.getMessage(), e);
        }
    }

    @Override public Expr getExpr() { return this; }

    private XdmValue run(Focus<?, ?> focus, DynamicContext<?, ?> env, TypedContext<?, ?> tcx, SaxonBridge b) {
        XPathExecutable x = modern;
        if (x == null || (env != null && env.getEmulation() == Emulation.LEGACY)) {
            if (legacy == null) legacy = compile(true);
            x = legacy;
        }
        XPathSelector sel = x.load();
        try {
            Iterator<net.sf.saxon.s9api.QName> vars = x.iterateExternalVariables();
            while (vars.hasNext()) {
                net.sf.saxon.s9api.QName v = vars.next();
                QName name = new QName(v.getNamespace(), v.getLocalName());
                ItemIterable<?, ?> value = env == null ? null : ((DynamicContext<Object, Object>) env).resolveVariable(name);
                if (value == null) throw new ExprException("XPST0008: variable $" + v + " is not bound (in '" + source + "')");
                sel.setVariable(v, b.toSaxon(value));
            }
            if (focus != null && focus.getItem() != null) {
                XdmItem item = b.toSaxonItem(focus.getItem());
                if (item != null) sel.setContextItem(item);
            }
            return sel.evaluate();
        } catch (SaxonApiException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExprException) throw (ExprException) t;
            }
            throw new ExprException("cannot evaluate XPath expression '" + source + "': " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <N, A> ItemIterable<N, A> evaluate(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) {
        SaxonBridge b = new SaxonBridge(dynEnv, tcx, focus);
        b.enter();
        try {
            return (ItemIterable<N, A>) (ItemIterable<?, ?>) b.fromSaxon(run(focus, dynEnv, tcx, b));
        } finally {
            b.leave();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) {
        SaxonBridge b = new SaxonBridge(dynEnv, tcx, focus);
        b.enter();
        try {
            return (A) b.firstAtom(run(focus, dynEnv, tcx, b));
        } finally {
            b.leave();
        }
    }

    @Override public String toString() { return source; }

    /**
     * Prefixes as the caller's static context maps them, else as registered on the typed context,
     * else the standard ones.
     */
    private static final class Namespaces implements NamespaceResolver {
        private final StaticContext sctx;
        private final Map<String, String> registered;
        Namespaces(StaticContext sctx, Map<String, String> registered) { this.sctx = sctx; this.registered = registered; }
        @Override public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
            if (prefix.isEmpty()) return NamespaceUri.NULL;
            String uri = sctx.getNamespace(prefix);
            if (uri == null && registered != null) uri = registered.get(prefix);
            if (uri == null) {
                switch (prefix) {
                    case "xml": uri = "http://www.w3.org/XML/1998/namespace"; break;
                    case "xs": uri = "http://www.w3.org/2001/XMLSchema"; break;
                    case "xsi": uri = "http://www.w3.org/2001/XMLSchema-instance"; break;
                    case "fn": uri = "http://www.w3.org/2005/xpath-functions"; break;
                    case "math": uri = "http://www.w3.org/2005/xpath-functions/math"; break;
                    default: return null;
                }
            }
            return NamespaceUri.of(uri);
        }
        @Override public Iterator<String> iteratePrefixes() {
            return java.util.Arrays.asList("xml", "xs", "xsi", "fn").iterator();
        }
    }
}
