// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.io;

/**
 * Receives a tree as events.
 */
public interface ContentHandler {
    void startDocument(java.net.URI documentURI, String docTypeDecl);
    void endDocument();
    void startElement(String namespaceURI, String localName, String prefix);
    void namespace(String prefix, String namespaceURI);
    void attribute(String namespaceURI, String localName, String prefix, String value, javax.xml.namespace.QName type);
    void text(String data);
    void comment(String value);
    void processingInstruction(String target, String data);
    void endElement();
}
