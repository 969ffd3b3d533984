// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridge.dom;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import net.sf.saxon.s9api.XdmAtomicValue;
import org.genxdm.bridgekit.atoms.SaxonAtomBridge;
import org.genxdm.typed.io.SequenceBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds DOM nodes from events; a typed start tag or attribute keeps its schema type as annotation.
 * A top-level element gets a document of its own as parent.
 */
final class DomSequenceBuilder implements SequenceBuilder<Node, XdmAtomicValue> {
    private static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
    static { DBF.setNamespaceAware(true); }
    private final DomTypedContext tcx;
    private final List<Node> nodes = new ArrayList<>();
    private final Deque<Node> stack = new ArrayDeque<>();
    private Document scratch;

    DomSequenceBuilder(DomTypedContext tcx) { this.tcx = tcx; }

    private static Document newDocument() {
        try { return DBF.newDocumentBuilder().newDocument(); } catch (ParserConfigurationException e) { throw new IllegalStateException(e); }
    }
    private Document owner() {
        Node top = stack.peek();
        if (top == null) { if (scratch == null) scratch = newDocument(); return scratch; }
        return top.getNodeType() == Node.DOCUMENT_NODE ? (Document) top : top.getOwnerDocument();
    }
    private static String qn(String prefix, String local) { return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local; }
    private static String ns(String uri) { return uri == null || uri.isEmpty() ? null : uri; }

    @Override public void reset() { nodes.clear(); stack.clear(); scratch = null; }
    @Override public void startDocument(URI documentURI, String docTypeDecl) {
        Document d = newDocument();
        if (documentURI != null) d.setDocumentURI(documentURI.toString());
        stack.push(d);
    }
    @Override public void endDocument() {
        Node d = stack.pop();
        if (stack.isEmpty()) nodes.add(d);
    }
    @Override public void startElement(String namespaceURI, String localName, String prefix) {
        Node parent = stack.peek();
        Document d = parent == null ? newDocument() : owner();
        Element e = d.createElementNS(ns(namespaceURI), qn(prefix, localName));
        if (parent == null) { d.appendChild(e); nodes.add(e); }
        else parent.appendChild(e);
        stack.push(e);
    }
    @Override public void startElement(String namespaceURI, String localName, String prefix, QName type) {
        startElement(namespaceURI, localName, prefix);
        if (type != null) DomTypedContext.annotate(stack.peek(), tcx.lookupType(type));
    }
    @Override public void namespace(String prefix, String namespaceURI) {
        Node top = stack.peek();
        if (!(top instanceof Element)) return;
        if (prefix == null || prefix.isEmpty()) ((Element) top).setAttributeNS(DomModel.XMLNS, "xmlns", namespaceURI == null ? "" : namespaceURI);
        else ((Element) top).setAttributeNS(DomModel.XMLNS, "xmlns:" + prefix, namespaceURI);
    }
    @Override public void attribute(String namespaceURI, String localName, String prefix, String value, QName type) {
        Node top = stack.peek();
        Attr a;
        if (top instanceof Element) {
            ((Element) top).setAttributeNS(ns(namespaceURI), qn(prefix, localName), value);
            a = ((Element) top).getAttributeNodeNS(ns(namespaceURI), localName);
        } else {
            a = owner().createAttributeNS(ns(namespaceURI), qn(prefix, localName));
            a.setValue(value);
            if (top == null) nodes.add(a);
        }
        if (type != null && a != null) DomTypedContext.annotate(a, tcx.lookupType(type));
    }
    @Override public void text(String data) {
        if (data == null || data.isEmpty()) return;
        Node top = stack.peek();
        Node t = owner().createTextNode(data);
        if (top == null) nodes.add(t);
        else if (top.getNodeType() != Node.DOCUMENT_NODE) top.appendChild(t);
    }
    @Override public void text(List<? extends XdmAtomicValue> value) {
        text(SaxonAtomBridge.INSTANCE.getC14NString(value));
    }
    @Override public void comment(String value) {
        Node top = stack.peek();
        Node c = owner().createComment(value);
        if (top == null) nodes.add(c); else top.appendChild(c);
    }
    @Override public void processingInstruction(String target, String data) {
        Node top = stack.peek();
        Node p = owner().createProcessingInstruction(target, data);
        if (top == null) nodes.add(p); else top.appendChild(p);
    }
    @Override public void endElement() { stack.pop(); }
    @Override public Node getNode() { return nodes.isEmpty() ? null : nodes.get(0); }
    @Override public List<Node> getNodes() { return new ArrayList<>(nodes); }
}
