// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.genxdm.xs.ComponentBag;
import org.genxdm.xs.ComponentProvider;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.exceptions.SchemaException;
import org.genxdm.xs.types.AtomicType;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.Type;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The schema cache: keeps the registered schema documents and builds from them a Xerces XSModel
 * (components) and a JAXP Schema (validation), both through one resolver.
 */
public final class XsSchemaCache implements SchemaComponentCache {
    static final String DOC_SCHEME = "standin-doc:";
    static final String HONOUR_ALL = "http://apache.org/xml/features/honour-all-schemaLocations";

    private final List<SchemaDocument> documents = new ArrayList<>();
    private volatile boolean locked;
    private XSModel model;
    private Schema schema;
    private final Map<Object, Object> wrappers = new ConcurrentHashMap<>();
    private final Provider provider = new Provider();

    public synchronized List<SchemaDocument> getDocuments() { return new ArrayList<>(documents); }

    @Override public ComponentProvider getComponentProvider() { return provider; }
    @Override public boolean isLocked() { return locked; }
    @Override public void lock() { locked = true; }

    @Override public synchronized void register(ComponentBag bag) {
        if (locked) throw new IllegalStateException("the schema cache is locked");
        if (bag == null || bag == this) return;
        List<SchemaDocument> docs;
        if (bag instanceof SchemaDocumentBag) docs = ((SchemaDocumentBag) bag).getDocuments();
        else if (bag instanceof XsSchemaCache) docs = ((XsSchemaCache) bag).getDocuments();
        else throw new IllegalArgumentException("unknown component bag " + bag.getClass().getName());
        List<SchemaDocument> merged = merge(new ArrayList<>(documents), docs);
        documents.clear();
        documents.addAll(merged);
        model = null;
        schema = null;
        wrappers.clear();
    }

    /** The documents after adding docs: last-in-wins documents replace those of their namespace, repeats are skipped. */
    public static List<SchemaDocument> merge(List<SchemaDocument> existing, List<SchemaDocument> docs) {
        List<SchemaDocument> out = new ArrayList<>(existing);
        for (SchemaDocument d : docs) {
            if (d.lastInWins) out.removeIf(e -> e.targetNamespace.equals(d.targetNamespace));
            boolean dup = false;
            for (SchemaDocument e : out)
                if (e == d || (e.targetNamespace.equals(d.targetNamespace) && java.util.Arrays.equals(e.text, d.text))) dup = true;
            if (!dup) out.add(d);
        }
        return out;
    }

    /** The Xerces component model of all registered documents. */
    public synchronized XSModel getXSModel() {
        if (model == null) model = loadModel(documents, null);
        return model;
    }

    /** The JAXP schema of all registered documents, for validation. */
    public synchronized Schema getSchema() {
        if (schema == null) {
            try {
                schema = newSchema(documents, null);
            } catch (SAXException e) {
                throw new IllegalStateException("registered schemas do not load: " + e.getMessage(), e);
            }
        }
        return schema;
    }

    // ---- building ----

    static String umbrella(List<SchemaDocument> docs) {
        StringBuilder sb = new StringBuilder("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>");
        for (int i = 0; i < docs.size(); i++) {
            SchemaDocument d = docs.get(i);
            if (d.targetNamespace.isEmpty()) continue;
            sb.append("<xs:import namespace='").append(escape(d.targetNamespace)).append("' schemaLocation='").append(DOC_SCHEME).append(i).append("'/>");
        }
        for (int i = 0; i < docs.size(); i++)
            if (docs.get(i).targetNamespace.isEmpty()) sb.append("<xs:include schemaLocation='").append(DOC_SCHEME).append(i).append("'/>");
        return sb.append("</xs:schema>").toString();
    }
    private static String escape(String s) { return s.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;"); }

    public static Schema newSchema(List<SchemaDocument> docs, List<SchemaException> errors) throws SAXException {
        SchemaFactory sf = new org.apache.xerces.jaxp.validation.XMLSchemaFactory();
        sf.setFeature(HONOUR_ALL, true);
        sf.setResourceResolver(new DocResolver(docs));
        if (errors != null) sf.setErrorHandler(new ErrorHandler() {
            @Override public void warning(SAXParseException e) {}
            @Override public void error(SAXParseException e) { errors.add(new SchemaException(describe(e, docs), e)); }
            @Override public void fatalError(SAXParseException e) { errors.add(new SchemaException(describe(e, docs), e)); }
        });
        return sf.newSchema(new StreamSource(new StringReader(umbrella(docs)), DOC_SCHEME + "umbrella"));
    }

    static String describe(SAXParseException e, List<SchemaDocument> docs) {
        String where = e.getSystemId();
        if (where != null && where.startsWith(DOC_SCHEME)) {
            try {
                SchemaDocument d = docs.get(Integer.parseInt(where.substring(DOC_SCHEME.length())));
                where = d.systemId != null ? d.systemId : "{" + d.targetNamespace + "}";
            } catch (RuntimeException ignore) { /* keep the raw id */ }
        }
        return e.getMessage() + (where == null ? "" : " (" + where + (e.getLineNumber() > 0 ? ":" + e.getLineNumber() : "") + ")");
    }

    public static XSModel loadModel(List<SchemaDocument> docs, List<SchemaException> errors) {
        XSLoader loader = new XSImplementationImpl().createXSLoader(null);
        loader.getConfig().setParameter("resource-resolver", new DocResolver(docs));
        loader.getConfig().setParameter(HONOUR_ALL, Boolean.TRUE);
        loader.getConfig().setParameter("error-handler", (org.w3c.dom.DOMErrorHandler) err -> {
            if (errors != null && err.getSeverity() != org.w3c.dom.DOMError.SEVERITY_WARNING) errors.add(new SchemaException(err.getMessage()));
            return true;
        });
        XsInput in = new XsInput(null, DOC_SCHEME + "umbrella", null);
        in.setCharacterStream(new StringReader(umbrella(docs)));
        return loader.load(in);
    }

    /** Resolves the umbrella's imports to the registered documents, other imports through each document's catalog. */
    static final class DocResolver implements LSResourceResolver {
        private final List<SchemaDocument> docs;
        DocResolver(List<SchemaDocument> docs) { this.docs = docs; }
        @Override public LSInput resolveResource(String type, String namespace, String publicId, String systemId, String baseURI) {
            if (systemId != null && systemId.startsWith(DOC_SCHEME)) {
                int i = Integer.parseInt(systemId.substring(DOC_SCHEME.length()));
                return docInput(i);
            }
            String ns = namespace == null ? "" : namespace;
            if (!ns.isEmpty()) for (int i = 0; i < docs.size(); i++) if (docs.get(i).targetNamespace.equals(ns)) return docInput(i);
            // not registered: the importing document's own catalog and resolver
            SchemaDocument from = null;
            if (baseURI != null && baseURI.startsWith(DOC_SCHEME)) {
                try { from = docs.get(Integer.parseInt(baseURI.substring(DOC_SCHEME.length()))); } catch (RuntimeException ignore) { }
            }
            List<SchemaDocument> order = new ArrayList<>();
            if (from != null) order.add(from);
            order.addAll(docs);
            for (SchemaDocument d : order) {
                if (d.catalog == null && d.resolver == null) continue;
                try {
                    URI base = null;
                    if (from != null && from.systemId != null) try { base = new URI(from.systemId); } catch (Exception ignore) { }
                    else if (baseURI != null && !baseURI.startsWith(DOC_SCHEME)) try { base = new URI(baseURI); } catch (Exception ignore) { }
                    URI loc = null;
                    if (d.catalog != null) loc = ns.isEmpty() && systemId != null ? d.catalog.resolveLocation(base, systemId)
                            : d.catalog.resolveNamespaceAndSchemaLocation(base, namespace, systemId);
                    if (loc == null && systemId != null) {
                        try { loc = base != null ? base.resolve(systemId) : new URI(systemId); } catch (Exception ignore) { }
                    }
                    if (loc == null || d.resolver == null) continue;
                    InputStream is = d.resolver.resolveInputStream(loc);
                    if (is == null) continue;
                    XsInput in = new XsInput(publicId, loc.toString(), baseURI);
                    in.setByteStream(is);
                    return in;
                } catch (Exception ignore) { /* try the next resolver */ }
            }
            return null;
        }
        private LSInput docInput(int i) {
            XsInput in = new XsInput(null, DOC_SCHEME + i, null);
            in.setByteStream(new ByteArrayInputStream(docs.get(i).text));
            return in;
        }
    }

    /** A plain LSInput. */
    static final class XsInput implements LSInput {
        private String publicId, systemId, baseURI, stringData, encoding;
        private Reader characterStream;
        private InputStream byteStream;
        XsInput(String publicId, String systemId, String baseURI) { this.publicId = publicId; this.systemId = systemId; this.baseURI = baseURI; }
        @Override public Reader getCharacterStream() { return characterStream; }
        @Override public void setCharacterStream(Reader r) { characterStream = r; }
        @Override public InputStream getByteStream() { return byteStream; }
        @Override public void setByteStream(InputStream s) { byteStream = s; }
        @Override public String getStringData() { return stringData; }
        @Override public void setStringData(String s) { stringData = s; }
        @Override public String getSystemId() { return systemId; }
        @Override public void setSystemId(String s) { systemId = s; }
        @Override public String getPublicId() { return publicId; }
        @Override public void setPublicId(String s) { publicId = s; }
        @Override public String getBaseURI() { return baseURI; }
        @Override public void setBaseURI(String s) { baseURI = s; }
        @Override public String getEncoding() { return encoding; }
        @Override public void setEncoding(String s) { encoding = s; }
        /**
         * getCertifiedText always gives false and setCertifiedText ignores its argument, unlike
         * the LSInput attribute, which reads back the value last set.
         */
        @Override public boolean getCertifiedText() { return false; }
        @Override public void setCertifiedText(boolean b) { }
    }

    // ---- components ----

    /** The component wrapper of a Xerces type definition (one per definition). */
    public Type wrap(XSTypeDefinition t) {
        if (t == null) return null;
        return (Type) wrappers.computeIfAbsent(t, k -> XsComponents.newType(this, t));
    }
    public ElementDefinition wrap(XSElementDeclaration e) {
        if (e == null) return null;
        return (ElementDefinition) wrappers.computeIfAbsent(e, k -> new XsComponents.Element(this, e));
    }

    private final class Provider implements ComponentProvider {
        @Override public Type getTypeDefinition(QName name) {
            if (name == null) return null;
            String ns = name.getNamespaceURI();
            if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(ns)) {
                NativeType nt = NativeType.fromLocalName(name.getLocalPart());
                if (nt == NativeType.UNTYPED_ATOMIC || nt == NativeType.ANY_ATOMIC_TYPE) return getTypeDefinition(nt);
            }
            XSTypeDefinition t = getXSModel().getTypeDefinition(name.getLocalPart(), ns == null || ns.isEmpty() ? null : ns);
            return wrap(t);
        }
        @Override public AtomicType getTypeDefinition(NativeType nativeType) {
            if (nativeType == null) return null;
            if (nativeType == NativeType.UNTYPED_ATOMIC || nativeType == NativeType.ANY_ATOMIC_TYPE)
                return (AtomicType) wrappers.computeIfAbsent(nativeType, k -> nativeType == NativeType.ANY_ATOMIC_TYPE ? new XsComponents.AnyAtomic(XsSchemaCache.this) : new XsComponents.SpecialAtomic(XsSchemaCache.this, nativeType));
            Type t = getTypeDefinition(nativeType.toQName());
            return t instanceof AtomicType ? (AtomicType) t : null;
        }
        @Override public ElementDefinition getElementDeclaration(QName name) {
            if (name == null) return null;
            String ns = name.getNamespaceURI();
            return wrap(getXSModel().getElementDeclaration(name.getLocalPart(), ns == null || ns.isEmpty() ? null : ns));
        }
        XsSchemaCache cache() { return XsSchemaCache.this; }
    }

    /** The cache behind a provider this class made, or null. */
    public static XsSchemaCache cacheOf(ComponentProvider provider) {
        return provider instanceof Provider ? ((Provider) provider).cache() : null;
    }

}
