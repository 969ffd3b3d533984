// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridge.dom;

import java.io.IOException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.genxdm.Cursor;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.Resolver;
import org.genxdm.mutable.MutableContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The processing context over the JDK DOM (javax.xml parse, org.w3c.dom nodes).
 */
public class DomProcessingContext implements ProcessingContext<Node> {
    private final DocumentBuilderFactory dbf;
    private final DomModel model;
    private Resolver defaultResolver;
    private final java.util.Map<SchemaComponentCache, DomTypedContext> typedContexts = new java.util.WeakHashMap<>();

    public DomProcessingContext() {
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            model = new DomModel(dbf.newDocumentBuilder().newDocument());
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    DocumentBuilder newBuilder() {
        try { return dbf.newDocumentBuilder(); } catch (ParserConfigurationException e) { throw new IllegalStateException(e); }
    }

    @Override public DocumentHandler<Node> newDocumentHandler() {
        return (reader, systemId) -> {
            try {
                InputSource in = new InputSource(reader);
                if (systemId != null) in.setSystemId(systemId.toString());
                return newBuilder().parse(in);
            } catch (SAXException | IOException e) {
                // Parse and read failures surface here as an unchecked IllegalArgumentException.
                // GenXDM's document handler reports them as the checked XdmMarshalException or
                // IOException.
                throw new IllegalArgumentException("cannot parse " + systemId + ": " + e.getMessage(), e);
            }
        };
    }
    @Override public Node[] nodeArray(int capacity) { return new Node[capacity]; }
    @Override public Model<Node> getModel() { return model; }
    @Override public MutableContext<Node> getMutableContext() { return () -> model; }
    @SuppressWarnings("unchecked")
    @Override public <A> TypedContext<Node, A> getTypedContext(SchemaComponentCache cache) {
        // one typed context per cache, so namespaces registered on it stay
        synchronized (typedContexts) {
            return (TypedContext<Node, A>) typedContexts.computeIfAbsent(cache, c -> new DomTypedContext(this, c));
        }
    }
    @Override public boolean isNode(Object item) { return item instanceof Node; }
    // the typed feature is supported (getTypedContext works)
    @Override public boolean isSupported(String feature) { return "http://genxdm.org/features/type".equals(feature); }
    @Override public Node node(Object item) { return item instanceof Node ? (Node) item : null; }
    @Override public Cursor newCursor(final Node node) { return handler -> model.stream(node, handler); }
    @Override public Resolver getDefaultResolver() { return defaultResolver; }
    @Override public void setDefaultResolver(Resolver resolver) { this.defaultResolver = resolver; }
}
