// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridge.dom;

import java.util.ArrayList;
import java.util.List;
import org.genxdm.NodeKind;
import org.genxdm.io.ContentHandler;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.genxdm.names.NamespaceBinding;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The tree model over the JDK DOM: reading, changing and making nodes (internal to the stand-in).
 */
final class DomModel implements MutableModel<Node>, NodeFactory<Node> {
    static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    private final Document factoryDoc;

    DomModel(Document factoryDoc) { this.factoryDoc = factoryDoc; }

    private static boolean isNsDecl(Node n) { return n.getNodeType() == Node.ATTRIBUTE_NODE && XMLNS.equals(n.getNamespaceURI()); }
    private static String nz(String s) { return s == null ? "" : s; }

    @Override public Node getFirstChildElement(Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) if (c.getNodeType() == Node.ELEMENT_NODE) return c;
        return null;
    }
    @Override public String getNamespaceForPrefix(Node node, String prefix) {
        if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
        String ns = node.lookupNamespaceURI(prefix == null || prefix.isEmpty() ? null : prefix);
        return ns == null && (prefix == null || prefix.isEmpty()) ? "" : ns;
    }
    @Override public Node getParent(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) return ((Attr) node).getOwnerElement();
        return node.getParentNode();
    }
    /**
     * The inherit flag is ignored in this stub, so only the node's own attributes are listed. In
     * GenXDM, passing true also lists the xml: attributes inherited from ancestor elements.
     */
    @Override public Iterable<Node> getAttributeAxis(Node node, boolean inherit) {
        List<Node> out = new ArrayList<>();
        NamedNodeMap m = node.getAttributes();
        if (m != null) for (int i = 0; i < m.getLength(); i++) if (!isNsDecl(m.item(i))) out.add(m.item(i));
        return out;
    }
    @Override public String getLocalName(Node node) {
        switch (node.getNodeType()) {
            // Namespace nodes are xmlns attributes in this stub, so a default declaration gets the
            // local name "xmlns" and the namespace URI of xmlns from these two methods. In the
            // XDM, a namespace node is named by its prefix, which is empty for the default
            // namespace, and has no namespace URI.
            case Node.ELEMENT_NODE: case Node.ATTRIBUTE_NODE: return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            case Node.PROCESSING_INSTRUCTION_NODE: return node.getNodeName();
            default: return null;
        }
    }
    @Override public String getNamespaceURI(Node node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: case Node.ATTRIBUTE_NODE: return nz(node.getNamespaceURI());
            case Node.PROCESSING_INSTRUCTION_NODE: return "";
            default: return null;
        }
    }
    @Override public String getPrefix(Node node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: case Node.ATTRIBUTE_NODE: return nz(node.getPrefix());
            default: return null;
        }
    }
    @Override public String getStringValue(Node node) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: case Node.ELEMENT_NODE: case Node.DOCUMENT_FRAGMENT_NODE: {
                StringBuilder sb = new StringBuilder(); text(node, sb); return sb.toString();
            }
            default: return node.getNodeValue();
        }
    }
    private static void text(Node n, StringBuilder sb) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            short t = c.getNodeType();
            if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) sb.append(c.getNodeValue());
            else if (t == Node.ELEMENT_NODE) text(c, sb);
        }
    }
    @Override public NodeKind getNodeKind(Node node) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: case Node.DOCUMENT_FRAGMENT_NODE: return NodeKind.DOCUMENT;
            case Node.ELEMENT_NODE: return NodeKind.ELEMENT;
            case Node.ATTRIBUTE_NODE: return isNsDecl(node) ? NodeKind.NAMESPACE : NodeKind.ATTRIBUTE;
            case Node.TEXT_NODE: case Node.CDATA_SECTION_NODE: return NodeKind.TEXT;
            case Node.COMMENT_NODE: return NodeKind.COMMENT;
            case Node.PROCESSING_INSTRUCTION_NODE: return NodeKind.PROCESSING_INSTRUCTION;
            default: return null;
        }
    }
    @Override public Iterable<Node> getChildAxis(Node node) {
        List<Node> out = new ArrayList<>();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE) out.add(c);
        return out;
    }
    @Override public Iterable<Node> getChildElements(Node node) {
        List<Node> out = new ArrayList<>();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) if (c.getNodeType() == Node.ELEMENT_NODE) out.add(c);
        return out;
    }
    @Override public Iterable<Node> getNamespaceAxis(Node node, boolean inherit) {
        List<Node> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Node e = node; e != null && e.getNodeType() == Node.ELEMENT_NODE; e = inherit ? e.getParentNode() : null) {
            NamedNodeMap m = e.getAttributes();
            for (int i = 0; i < m.getLength(); i++) {
                Node a = m.item(i);
                if (isNsDecl(a) && seen.add(a.getPrefix() == null ? "" : a.getLocalName())) out.add(a);
            }
        }
        return out;
    }
    @Override public Iterable<NamespaceBinding> getNamespaceBindings(Node node) {
        List<NamespaceBinding> out = new ArrayList<>();
        for (Node a : getNamespaceAxis(node, false)) {
            final String prefix = a.getPrefix() == null ? "" : a.getLocalName();
            final String uri = a.getNodeValue();
            out.add(new NamespaceBinding() {
                @Override public String getPrefix() { return prefix; }
                @Override public String getNamespaceURI() { return uri; }
            });
        }
        return out;
    }
    @Override public boolean hasAttributes(Node node) { return getAttributeAxis(node, false).iterator().hasNext(); }
    @Override public boolean hasChildren(Node node) { return node.getFirstChild() != null; }
    @Override public boolean hasNamespaces(Node node) { return getNamespaceAxis(node, false).iterator().hasNext(); }
    @Override public void stream(Node node, ContentHandler h) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: case Node.DOCUMENT_FRAGMENT_NODE:
                h.startDocument(null, null);
                for (Node c : getChildAxis(node)) stream(c, h);
                h.endDocument();
                break;
            case Node.ELEMENT_NODE:
                h.startElement(getNamespaceURI(node), getLocalName(node), getPrefix(node));
                for (NamespaceBinding b : getNamespaceBindings(node)) h.namespace(b.getPrefix(), b.getNamespaceURI());
                for (Node a : getAttributeAxis(node, false)) h.attribute(getNamespaceURI(a), getLocalName(a), getPrefix(a), a.getNodeValue(), null);
                for (Node c : getChildAxis(node)) stream(c, h);
                h.endElement();
                break;
            case Node.ATTRIBUTE_NODE:
                if (isNsDecl(node)) h.namespace(node.getPrefix() == null ? "" : node.getLocalName(), node.getNodeValue());
                else h.attribute(getNamespaceURI(node), getLocalName(node), getPrefix(node), node.getNodeValue(), null);
                break;
            case Node.TEXT_NODE: case Node.CDATA_SECTION_NODE: h.text(node.getNodeValue()); break;
            case Node.COMMENT_NODE: h.comment(node.getNodeValue()); break;
            case Node.PROCESSING_INSTRUCTION_NODE: h.processingInstruction(node.getNodeName(), node.getNodeValue()); break;
            default: break;
        }
    }

    // ---- mutable ----
    private static Document doc(Node n) { return n.getNodeType() == Node.DOCUMENT_NODE ? (Document) n : n.getOwnerDocument(); }
    private static Node adopt(Node target, Node n) {
        Document d = doc(target);
        if (n.getOwnerDocument() != d && n != d) { Node a = d.adoptNode(n); return a != null ? a : d.importNode(n, true); }
        return n;
    }
    @Override public Node copyNode(Node node, boolean deep) { return node.cloneNode(deep); }
    @Override public NodeFactory<Node> getFactory(Node node) {
        Document d = node == null ? factoryDoc : doc(node);
        return d == null ? this : new DomModel(d);
    }
    @Override public Node appendChild(Node parent, Node child) {
        if (child.getParentNode() != null) child.getParentNode().removeChild(child);
        return parent.appendChild(adopt(parent, child));
    }
    @Override public Iterable<Node> deleteChildren(Node parent) {
        List<Node> out = new ArrayList<>();
        while (parent.getFirstChild() != null) out.add(parent.removeChild(parent.getFirstChild()));
        return out;
    }
    @Override public Node insertAttribute(Node element, Node attribute) {
        Element e = (Element) element;
        Attr a = (Attr) adopt(element, attribute);
        if (a.getOwnerElement() != null) a = (Attr) a.cloneNode(true);
        Attr old = a.getLocalName() != null ? e.getAttributeNodeNS(a.getNamespaceURI(), a.getLocalName()) : e.getAttributeNode(a.getName());
        if (a.getLocalName() != null) e.setAttributeNodeNS(a); else e.setAttributeNode(a);
        return old;
    }
    @Override public Node insertNamespace(Node element, String prefix, String namespaceURI) {
        Element e = (Element) element;
        String q = prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
        Attr old = e.getAttributeNodeNS(XMLNS, prefix == null || prefix.isEmpty() ? "xmlns" : prefix);
        e.setAttributeNS(XMLNS, q, namespaceURI);
        return old;
    }
    @Override public Node replace(Node target, Node content) {
        if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            Element owner = ((Attr) target).getOwnerElement();
            owner.removeAttributeNode((Attr) target);
            insertAttribute(owner, content);
            return target;
        }
        Node parent = target.getParentNode();
        if (content.getParentNode() != null) content.getParentNode().removeChild(content);
        parent.replaceChild(adopt(parent, content), target);
        return target;
    }
    @Override public String replaceValue(Node target, String value) {
        String old = getStringValue(target);
        switch (target.getNodeType()) {
            case Node.ELEMENT_NODE: case Node.DOCUMENT_NODE:
                deleteChildren(target);
                if (value != null && !value.isEmpty()) target.appendChild(doc(target).createTextNode(value));
                break;
            default: target.setNodeValue(value);
        }
        return old;
    }

    // ---- factory ----
    private static String qn(String prefix, String local) { return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local; }
    @Override public Node createAttribute(String namespaceURI, String localName, String prefix, String value) {
        Attr a = factoryDoc.createAttributeNS(namespaceURI == null || namespaceURI.isEmpty() ? null : namespaceURI, qn(prefix, localName));
        a.setValue(value);
        return a;
    }
    @Override public Node createText(String value) { return factoryDoc.createTextNode(value); }
    @Override public Node createElement(String namespaceURI, String localName, String prefix) {
        return factoryDoc.createElementNS(namespaceURI == null || namespaceURI.isEmpty() ? null : namespaceURI, qn(prefix, localName));
    }
}
