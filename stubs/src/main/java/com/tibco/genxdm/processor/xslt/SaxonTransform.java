// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.processor.xslt;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.URIResolver;
import net.sf.saxon.s9api.BuildingStreamWriter;
import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.Xslt30Transformer;
import org.genxdm.Model;
import org.genxdm.NodeKind;
import org.genxdm.ProcessingContext;
import org.genxdm.io.ContentHandler;
import org.genxdm.processor.xpath.v20.SaxonBridge;
import org.genxdm.processor.xpath.v20.shared.DefaultFocus;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xslt.v20.Transform;
import org.genxdm.xslt.v20.Transformer;
import org.w3c.dom.Document;

/**
 * A stylesheet compiled by Saxon (internal to the stand-in). The source and node parameters are
 * copied into Saxon trees; the result is built as a DOM document and handed back as is when the
 * output context's model takes DOM nodes, otherwise re-parsed by that model. Without a source the
 * templates are applied to an empty document. Calls of the registered functions evaluate in the
 * dynamic context that the language toolkit makes for the input context.
 */
final class SaxonTransform implements Transform, Transformer {
    private final XsltExecutable exe;
    private final URIResolver uriResolver;

    /** A null executable is a stylesheet that failed to compile: it has no parameters and does not run. */
    SaxonTransform(XsltExecutable exe, URIResolver uriResolver) { this.exe = exe; this.uriResolver = uriResolver; }

    @Override public QName[] getArgumentNames() {
        if (exe == null) return new QName[0];
        List<QName> out = new ArrayList<>();
        for (net.sf.saxon.s9api.QName q : exe.getGlobalParameters().keySet())
            out.add(new QName(q.getNamespace(), q.getLocalName(), q.getPrefix()));
        return out.toArray(new QName[0]);
    }

    @Override public Transformer newTransformer() {
        if (exe == null) throw new ExprException("the stylesheet did not compile");
        return this;
    }

    @Override public <N, A> Object transform(N source, Map<QName, Object> params, TypedContext<N, A> in, TypedContext<N, A> out, LanguageToolkit toolkit) throws ExprException {
        try {
            Xslt30Transformer t = exe.load30();
            if (uriResolver != null) t.setURIResolver(uriResolver);
            t.setErrorReporter(err -> { }); // dynamic errors come back as the thrown exception
            if (params != null && !params.isEmpty()) {
                Map<net.sf.saxon.s9api.QName, XdmValue> p = new HashMap<>();
                for (Map.Entry<QName, Object> e : params.entrySet())
                    p.put(new net.sf.saxon.s9api.QName(e.getKey()), value(e.getValue(), in));
                t.setStylesheetParameters(p);
            }
            XdmNode src = source == null ? emptyDocument() : (XdmNode) value(source, in);
            t.setGlobalContextItem(src);
            Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            SaxonBridge b = new SaxonBridge(toolkit == null ? null : toolkit.newDynamicContextArgs(in), in, new DefaultFocus<N, A>());
            b.enter();
            try {
                t.applyTemplates(src, new DOMDestination(result));
            } finally {
                b.leave();
            }
            TypedContext<N, A> tc = out != null ? out : in;
            ProcessingContext<N> pc = tc == null ? null : tc.getProcessingContext();
            if (pc == null || pc.isNode(result)) return result;
            StringWriter sw = new StringWriter();
            XSLTransformBuilder.PROCESSOR.newSerializer(sw).serializeNode(XSLTransformBuilder.PROCESSOR.newDocumentBuilder().wrap(result));
            return pc.newDocumentHandler().parse(new StringReader(sw.toString()), null);
        } catch (ExprException e) {
            throw e;
        } catch (Exception e) {
            throw new ExprException(e.getMessage(), e);
        }
    }

    private static XdmNode emptyDocument() throws SaxonApiException, XMLStreamException {
        BuildingStreamWriter w = XSLTransformBuilder.PROCESSOR.newDocumentBuilder().newBuildingStreamWriter();
        w.writeStartDocument();
        w.writeEndDocument();
        return w.getDocumentNode();
    }

    /** A parameter or source value as a Saxon value: nodes of the input model, its atoms, item sequences, Java values. */
    @SuppressWarnings("unchecked")
    private static <N, A> XdmValue value(Object v, TypedContext<N, A> in) throws Exception {
        if (v == null) return XdmEmptySequence.getInstance();
        if (v instanceof XdmValue) return (XdmValue) v;
        ProcessingContext<N> pc = in == null ? null : in.getProcessingContext();
        AtomBridge<A> ab = in == null ? null : in.getAtomBridge();
        if (v instanceof ItemIterable) {
            ItemIterable<N, A> ii = (ItemIterable<N, A>) v;
            return sequence(ii.isAtomIterable() ? ii.atomIterable() : ii.nodeIterable(), in);
        }
        if (v instanceof Item) {
            Item<N, A> it = (Item<N, A>) v;
            return it.isNode() ? value(it.getNode(), in) : value(it.getAtom(), in);
        }
        if (pc != null && pc.isNode(v)) return node(pc.node(v), pc.getModel());
        if (v instanceof org.w3c.dom.Node) return XSLTransformBuilder.PROCESSOR.newDocumentBuilder().wrap(v);
        if (v instanceof String) return new XdmAtomicValue((String) v);
        if (v instanceof Boolean) return new XdmAtomicValue((Boolean) v);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return new XdmAtomicValue(((Number) v).longValue());
        if (v instanceof BigInteger) return new XdmAtomicValue(new BigDecimal((BigInteger) v));
        if (v instanceof BigDecimal) return new XdmAtomicValue((BigDecimal) v);
        if (v instanceof Double) return new XdmAtomicValue((Double) v);
        if (v instanceof Float) return new XdmAtomicValue((Float) v);
        if (v instanceof Iterable) return sequence((Iterable<?>) v, in);
        if (ab != null && ab.isAtom(v)) {
            A atom = (A) v;
            String lexical = ab.getC14NForm(atom);
            QName type = ab.getDataType(atom);
            if (type != null) {
                try {
                    ItemType it = new ItemTypeFactory(XSLTransformBuilder.PROCESSOR).getAtomicType(new net.sf.saxon.s9api.QName(type));
                    return new XdmAtomicValue(lexical, it);
                } catch (SaxonApiException e) {
                    // an unknown type: passed as a string
                }
            }
            return new XdmAtomicValue(lexical);
        }
        return new XdmAtomicValue(v.toString());
    }

    private static <N, A> XdmValue sequence(Iterable<?> items, TypedContext<N, A> in) throws Exception {
        List<XdmItem> out = new ArrayList<>();
        for (Object o : items) for (XdmItem i : value(o, in)) out.add(i);
        return new XdmValue(out);
    }

    /** Copies a node of any model into a Saxon tree; an element or document comes back as that node of the copy. */
    private static <N> XdmValue node(N n, Model<N> model) throws Exception {
        NodeKind kind = model.getNodeKind(n);
        if (kind != NodeKind.DOCUMENT && kind != NodeKind.ELEMENT) return new XdmAtomicValue(model.getStringValue(n));
        BuildingStreamWriter w = XSLTransformBuilder.PROCESSOR.newDocumentBuilder().newBuildingStreamWriter();
        w.writeStartDocument();
        model.stream(n, new StreamWriterHandler(w));
        w.writeEndDocument();
        XdmNode doc = w.getDocumentNode();
        if (kind == NodeKind.DOCUMENT) return doc;
        for (XdmNode c : doc.children()) if (c.getNodeKind() == XdmNodeKind.ELEMENT) return c;
        return doc;
    }

    /** The model's events written to a Saxon tree builder (document events are left to the caller). */
    private static final class StreamWriterHandler implements ContentHandler {
        private final BuildingStreamWriter w;
        StreamWriterHandler(BuildingStreamWriter w) { this.w = w; }
        private static String nz(String s) { return s == null ? "" : s; }
        @Override public void startDocument(java.net.URI documentURI, String docTypeDecl) { }
        @Override public void endDocument() { }
        @Override public void startElement(String ns, String local, String prefix) { run(() -> w.writeStartElement(nz(prefix), local, nz(ns))); }
        @Override public void namespace(String prefix, String ns) { run(() -> w.writeNamespace(nz(prefix), nz(ns))); }
        @Override public void attribute(String ns, String local, String prefix, String value, QName type) { run(() -> w.writeAttribute(nz(prefix), nz(ns), local, value)); }
        @Override public void text(String data) { run(() -> w.writeCharacters(data)); }
        @Override public void comment(String value) { run(() -> w.writeComment(value)); }
        @Override public void processingInstruction(String target, String data) { run(() -> w.writeProcessingInstruction(target, data)); }
        @Override public void endElement() { run(w::writeEndElement); }
        private interface Step { void go() throws XMLStreamException; }
        private static void run(Step s) {
            try { s.go(); } catch (XMLStreamException e) { throw new ExprException(e.getMessage(), e); }
        }
    }
}
