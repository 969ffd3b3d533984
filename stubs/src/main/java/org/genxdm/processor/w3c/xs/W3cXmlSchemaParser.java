// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.w3c.xs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.genxdm.bridgekit.xs.SchemaDocument;
import org.genxdm.bridgekit.xs.SchemaDocumentBag;
import org.genxdm.bridgekit.xs.XsSchemaCache;
import org.genxdm.xs.exceptions.SchemaException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.genxdm.xs.ComponentBag;
import org.genxdm.xs.ComponentProvider;
import org.genxdm.xs.SchemaLoadOptions;
import org.genxdm.xs.exceptions.AbortException;
import org.genxdm.xs.exceptions.SchemaExceptionCatcher;
import org.genxdm.xs.resolve.CatalogResolver;
import org.genxdm.xs.resolve.SchemaCatalog;

/**
 * Parses W3C XML Schema documents into a component bag: the document is checked with the Xerces
 * schema loader together with the schemas the component provider already holds.
 */
public class W3cXmlSchemaParser {
    private ComponentProvider provider;
    private CatalogResolver resolver;
    private SchemaCatalog catalog;
    private SchemaLoadOptions options;
    public void setComponentProvider(ComponentProvider provider) { this.provider = provider; }
    public void setCatalogResolver(CatalogResolver resolver, SchemaCatalog catalog) { this.resolver = resolver; this.catalog = catalog; }
    public void setSchemaLoadOptions(SchemaLoadOptions options) { this.options = options; }
    public ComponentBag parse(String schemaLocation, InputStream is, String systemId, SchemaExceptionCatcher errors) throws AbortException {
        byte[] text;
        try {
            text = is == null ? null : is.readAllBytes();
        } catch (IOException e) {
            throw new AbortException("cannot read schema " + (systemId != null ? systemId : schemaLocation) + ": " + e.getMessage(), e);
        }
        if (text == null) throw new AbortException("no schema text for " + (systemId != null ? systemId : schemaLocation));
        String targetNamespace;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text)).getDocumentElement();
            if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName())) {
                if (errors != null) errors.error(new SchemaException("not a schema document: root element {" + root.getNamespaceURI() + "}" + root.getLocalName()));
                return new SchemaDocumentBag(Collections.emptyList());
            }
            targetNamespace = root.getAttribute("targetNamespace");
        } catch (SAXException | IOException | ParserConfigurationException e) {
            if (errors != null) errors.error(new SchemaException("schema is not well-formed XML: " + e.getMessage(), e));
            return new SchemaDocumentBag(Collections.emptyList());
        }
        boolean lastInWins = options != null && "true".equalsIgnoreCase(options.getOption(LoadOptions.OPTION_LAST_IN_WINS));
        SchemaDocument doc = new SchemaDocument(systemId != null ? systemId : schemaLocation, text, targetNamespace, lastInWins, resolver, catalog);
        // Check the document together with the schemas the provider already knows, so references
        // to registered namespaces resolve.
        XsSchemaCache known = XsSchemaCache.cacheOf(provider);
        List<SchemaDocument> all = XsSchemaCache.merge(known == null ? Collections.emptyList() : known.getDocuments(), Collections.singletonList(doc));
        List<SchemaException> found = new ArrayList<>();
        try {
            XsSchemaCache.newSchema(all, found);
        } catch (SAXException e) {
            if (found.isEmpty()) found.add(new SchemaException(e.getMessage(), e));
        }
        if (errors != null) for (SchemaException e : found) errors.error(e);
        return new SchemaDocumentBag(Collections.singletonList(doc));
    }
}
