// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.io;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * Builds nodes from events with typed values.
 */
public interface SequenceBuilder<N, A> extends org.genxdm.io.ContentHandler {
    void reset();
    void startElement(String namespaceURI, String localName, String prefix, QName type);
    void text(List<? extends A> value);
    void endElement();
    N getNode();
    List<N> getNodes();
}
