// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridge.dom;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;
import net.sf.saxon.s9api.XdmAtomicValue;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.PSVIProvider;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.genxdm.Cursor;
import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.atoms.SaxonAtomBridge;
import org.genxdm.bridgekit.xs.XsSchemaCache;
import org.genxdm.bridgekit.xs.XsValues;
import org.genxdm.exceptions.XdmMarshalException;
import org.genxdm.processor.w3c.xs.validation.XsValidationHandler;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.TypedCursor;
import org.genxdm.typed.TypedModel;
import org.genxdm.typed.ValidationHandler;
import org.genxdm.typed.io.SequenceBuilder;
import org.genxdm.typed.io.TypedDocumentHandler;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.types.TypesBridge;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.exceptions.SchemaException;
import org.genxdm.xs.exceptions.SchemaExceptionCatcher;
import org.genxdm.xs.types.SequenceType;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The typed context over the JDK DOM: atoms are Saxon values; validation runs the cache's JAXP
 * schema (Xerces) over the DOM and keeps each node's type definition as DOM user data.
 */
public final class DomTypedContext implements TypedContext<Node, XdmAtomicValue> {
    static final String TYPE_KEY = "org.genxdm.typed.type";
    static final String NIL_KEY = "org.genxdm.typed.nil";
    static final String ROOT_TYPE = "http://apache.org/xml/properties/validation/schema/root-type-definition";

    /** Copies the annotation along with the node when DOM clones, imports or adopts it. */
    private static final class Keep implements UserDataHandler {
        @Override public void handle(short op, String key, Object data, Node src, Node dst) {
            if (dst != null && op != UserDataHandler.NODE_DELETED) dst.setUserData(key, data, this);
        }
    }
    static final UserDataHandler KEEP = new Keep();

    private final DomProcessingContext pcx;
    private final SchemaComponentCache cache;
    private final TypedModel<Node, XdmAtomicValue> model;
    private final Map<String, String> namespaces = Collections.synchronizedMap(new HashMap<>());

    @SuppressWarnings("unchecked")
    DomTypedContext(DomProcessingContext pcx, SchemaComponentCache cache) {
        this.pcx = pcx;
        this.cache = cache;
        final Object untyped = pcx.getModel();
        InvocationHandler h = (proxy, method, args) -> {
            if ("getValue".equals(method.getName()) && args != null && args.length == 1 && method.getDeclaringClass() == TypedModel.class)
                return typedValue((Node) args[0]);
            try {
                return method.invoke(untyped, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        model = (TypedModel<Node, XdmAtomicValue>) Proxy.newProxyInstance(TypedModel.class.getClassLoader(), new Class<?>[] { TypedModel.class }, h);
    }

    static void annotate(Node n, XSTypeDefinition type) {
        if (type != null) n.setUserData(TYPE_KEY, type, KEEP);
    }

    /** The typed value of a node: by its type annotation, or untypedAtomic. */
    List<XdmAtomicValue> typedValue(Node node) {
        if (node == null) return Collections.emptyList();
        SaxonAtomBridge ab = SaxonAtomBridge.INSTANCE;
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                if (Boolean.TRUE.equals(node.getUserData(NIL_KEY))) return Collections.emptyList();
                return XsValues.atoms((XSTypeDefinition) node.getUserData(TYPE_KEY), node.getTextContent(), ab);
            case Node.ATTRIBUTE_NODE:
                return XsValues.atoms((XSTypeDefinition) node.getUserData(TYPE_KEY), node.getNodeValue(), ab);
            case Node.COMMENT_NODE: case Node.PROCESSING_INSTRUCTION_NODE:
                return Collections.singletonList(ab.createString(node.getNodeValue()));
            case Node.DOCUMENT_NODE:
                return XsValues.atoms(null, pcx.getModel().getStringValue(node), ab);
            default:
                return XsValues.atoms(null, node.getNodeValue(), ab);
        }
    }

    @Override public AtomBridge<XdmAtomicValue> getAtomBridge() { return SaxonAtomBridge.INSTANCE; }
    @Override public TypedModel<Node, XdmAtomicValue> getModel() { return model; }
    @Override public ProcessingContext<Node> getProcessingContext() { return pcx; }
    @Override public SchemaComponentCache getSchema() { return cache; }
    @Override public TypesBridge getTypesBridge() { return TYPES; }
    @Override public TypedCursor<Node, XdmAtomicValue> newCursor(final Node node) { return handler -> pcx.getModel().stream(node, handler); }
    @Override public SequenceBuilder<Node, XdmAtomicValue> newSequenceBuilder() { return new DomSequenceBuilder(this); }
    @Override public void registerNamespaces(Map<String, String> map) { if (map != null) namespaces.putAll(map); }
    /** The prefixes registered so far (prefix to namespace). */
    public Map<String, String> getRegisteredNamespaces() { return namespaces; }

    XSTypeDefinition lookupType(QName name) {
        if (name == null || !(cache instanceof XsSchemaCache)) return null;
        XSModel m = ((XsSchemaCache) cache).getXSModel();
        String ns = name.getNamespaceURI();
        return m.getTypeDefinition(name.getLocalPart(), ns == null || ns.isEmpty() ? null : ns);
    }

    @SuppressWarnings("rawtypes")
    @Override public Node validate(Cursor source, ValidationHandler validator, QName initialType) {
        DomSequenceBuilder b = new DomSequenceBuilder(this);
        source.write(b);
        Node root = null;
        for (Node n : b.getNodes()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) { root = n; break; }
            if (n.getNodeType() == Node.DOCUMENT_NODE) { root = n; break; }
        }
        if (root == null) throw new IllegalArgumentException("nothing to validate: the source holds no element");
        Element element = root.getNodeType() == Node.DOCUMENT_NODE ? ((Document) root).getDocumentElement() : (Element) root;
        SchemaExceptionCatcher catcher = validator instanceof XsValidationHandler ? ((XsValidationHandler) validator).getSchemaExceptionHandler() : null;
        annotateTree(element, initialType, catcher);
        return root;
    }

    /** Validates an element (in place) against the cache's schema, by its declaration or as initialType, and annotates it. */
    void annotateTree(Element element, QName initialType, SchemaExceptionCatcher catcher) {
        if (!(cache instanceof XsSchemaCache)) throw new IllegalStateException("this typed context has no schema cache to validate with");
        ValidatorHandler vh = ((XsSchemaCache) cache).getSchema().newValidatorHandler();
        final List<SchemaException> thrown = new ArrayList<>();
        vh.setErrorHandler(new ErrorHandler() {
            @Override public void warning(SAXParseException e) { }
            @Override public void error(SAXParseException e) throws SAXException { report(e); }
            @Override public void fatalError(SAXParseException e) throws SAXException { report(e); }
            private void report(SAXParseException e) throws SAXException {
                SchemaException se = new SchemaException(e.getMessage(), e);
                if (catcher != null) catcher.error(se);
                else { thrown.add(se); throw e; }
            }
        });
        try {
            if (initialType != null) {
                if (lookupType(initialType) == null) throw new IllegalArgumentException("unknown schema type " + initialType);
                vh.setProperty(ROOT_TYPE, initialType);
            }
            new Annotator(vh).run(element);
        } catch (SAXException e) {
            if (catcher != null && !catcher.isEmpty()) return;
            throw new IllegalStateException(thrown.isEmpty() ? e.getMessage() : thrown.get(0).getMessage(), e);
        }
    }

    /** Feeds the DOM to the JAXP validator as SAX events and keeps the type of each node from the PSVI. */
    private static final class Annotator extends DefaultHandler {
        private final ValidatorHandler vh;
        private final Deque<Element> stack = new ArrayDeque<>();
        private Element current;
        Annotator(ValidatorHandler vh) { this.vh = vh; vh.setContentHandler(this); }

        void run(Element root) throws SAXException {
            vh.startDocument();
            // namespaces in scope from the ancestors
            Map<String, String> inScope = new HashMap<>();
            for (Node p = root.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) collect((Element) p, inScope, false);
            for (Map.Entry<String, String> e : inScope.entrySet()) vh.startPrefixMapping(e.getKey(), e.getValue());
            element(root);
            for (String p : inScope.keySet()) vh.endPrefixMapping(p);
            vh.endDocument();
        }
        private static void collect(Element e, Map<String, String> into, boolean overwrite) {
            NamedNodeMap m = e.getAttributes();
            for (int i = 0; i < m.getLength(); i++) {
                Node a = m.item(i);
                if (!DomModel.XMLNS.equals(a.getNamespaceURI())) continue;
                String prefix = "xmlns".equals(a.getNodeName()) ? "" : a.getLocalName();
                if (overwrite || !into.containsKey(prefix)) into.put(prefix, a.getNodeValue());
            }
        }
        private void element(Element e) throws SAXException {
            Map<String, String> decls = new HashMap<>();
            collect(e, decls, true);
            // the element's own prefix, when the DOM was built without a declaration for it
            String ens = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
            String epx = e.getPrefix() == null ? "" : e.getPrefix();
            String bound = e.lookupNamespaceURI(epx.isEmpty() ? null : epx);
            if (!decls.containsKey(epx) && !ens.equals(bound == null ? "" : bound)) decls.put(epx, ens);
            for (Map.Entry<String, String> d : decls.entrySet()) vh.startPrefixMapping(d.getKey(), d.getValue());
            AttributesImpl atts = new AttributesImpl();
            NamedNodeMap m = e.getAttributes();
            for (int i = 0; i < m.getLength(); i++) {
                Attr a = (Attr) m.item(i);
                if (DomModel.XMLNS.equals(a.getNamespaceURI())) continue;
                String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
                atts.addAttribute(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), local, a.getName(), "CDATA", a.getValue());
            }
            String local = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
            stack.push(e);
            current = e;
            vh.startElement(ens, local, e.getTagName(), atts);
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                switch (c.getNodeType()) {
                    case Node.ELEMENT_NODE: element((Element) c); break;
                    case Node.TEXT_NODE: case Node.CDATA_SECTION_NODE: {
                        char[] ch = c.getNodeValue().toCharArray();
                        vh.characters(ch, 0, ch.length);
                        break;
                    }
                    case Node.PROCESSING_INSTRUCTION_NODE: vh.processingInstruction(c.getNodeName(), c.getNodeValue()); break;
                    default: break;
                }
            }
            current = e;
            vh.endElement(ens, local, e.getTagName());
            stack.pop();
            current = stack.peek();
            for (String p : decls.keySet()) vh.endPrefixMapping(p);
        }

        @Override public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Element e = current;
            if (e == null) return;
            if (vh instanceof PSVIProvider) {
                PSVIProvider pp = (PSVIProvider) vh;
                ElementPSVI psvi = pp.getElementPSVI();
                if (psvi != null) {
                    annotate(e, psvi.getTypeDefinition());
                    if (psvi.getNil()) e.setUserData(NIL_KEY, Boolean.TRUE, KEEP);
                }
                for (int i = 0; i < attributes.getLength(); i++) {
                    AttributePSVI ap = pp.getAttributePSVI(i);
                    Attr a = e.getAttributeNodeNS(attributes.getURI(i).isEmpty() ? null : attributes.getURI(i), attributes.getLocalName(i));
                    if (ap == null) continue;
                    if (a == null) {
                        // a default from the schema: the typed tree gets it
                        e.setAttributeNS(attributes.getURI(i).isEmpty() ? null : attributes.getURI(i), attributes.getQName(i), attributes.getValue(i));
                        a = e.getAttributeNodeNS(attributes.getURI(i).isEmpty() ? null : attributes.getURI(i), attributes.getLocalName(i));
                    }
                    XSTypeDefinition t = ap.getMemberTypeDefinition() != null ? ap.getMemberTypeDefinition() : ap.getTypeDefinition();
                    if (a != null) annotate(a, t);
                }
            } else {
                TypeInfoProvider tip = vh.getTypeInfoProvider();
                if (tip.getElementTypeInfo() instanceof XSTypeDefinition) annotate(e, (XSTypeDefinition) tip.getElementTypeInfo());
            }
        }
        @Override public void endElement(String uri, String localName, String qName) {
            Element e = current;
            if (e != null && vh instanceof PSVIProvider) {
                ElementPSVI psvi = ((PSVIProvider) vh).getElementPSVI();
                if (psvi != null && psvi.getMemberTypeDefinition() != null) annotate(e, psvi.getMemberTypeDefinition());
            }
        }
    }

    @Override public TypedDocumentHandler<Node, XdmAtomicValue> newDocumentHandler(Object validator, Object reporter, Object resolver) {
        final SchemaExceptionCatcher catcher = validator instanceof XsValidationHandler ? ((XsValidationHandler<?>) validator).getSchemaExceptionHandler() : null;
        final boolean validating = validator != null;
        return new TypedDocumentHandler<Node, XdmAtomicValue>() {
            @Override public Node parse(Reader reader, URI systemId) {
                Node doc = pcx.newDocumentHandler().parse(reader, systemId);
                if (validating && doc instanceof Document && ((Document) doc).getDocumentElement() != null)
                    annotateTree(((Document) doc).getDocumentElement(), null, catcher);
                return doc;
            }
            @Override public void write(Writer writer, Node node) throws IOException, XdmMarshalException {
                try {
                    Transformer t = TransformerFactory.newInstance().newTransformer();
                    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    t.transform(new DOMSource(node), new StreamResult(writer));
                    writer.flush();
                } catch (TransformerException e) {
                    throw new XdmMarshalException(e.getMessage(), e);
                }
            }
        };
    }

    /** The sequence types the callers ask for. */
    private static final TypesBridge TYPES = new TypesBridge() {
        private final SequenceType empty = new SequenceType() { @Override public String toString() { return "empty-sequence()"; } };
        private final SequenceType node = new SequenceType() { @Override public String toString() { return "node()"; } };
        @Override public SequenceType emptyType() { return empty; }
        @Override public SequenceType nodeType() { return node; }
    };
}
