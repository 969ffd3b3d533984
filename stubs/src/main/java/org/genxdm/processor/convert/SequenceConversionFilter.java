// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.convert;

import java.net.URI;
import javax.xml.namespace.QName;
import org.genxdm.io.ContentHandler;
import org.genxdm.typed.io.SequenceBuilder;
import org.genxdm.typed.types.AtomBridge;

/**
 * Passes events on to a sequence builder, converting atoms from one bridge to another.
 */
public class SequenceConversionFilter<N1, A1, N, A> implements ContentHandler {
    private final SequenceBuilder<N, A> builder;
    /**
     * Both bridges are ignored in this stub, so every event passes to the builder unchanged,
     * whereas the library's filter converts atoms from the source bridge to the target bridge.
     */
    public SequenceConversionFilter(SequenceBuilder<N, A> builder, AtomBridge<A1> source, AtomBridge<A> target) {
        this.builder = builder;
    }
    @Override public void startDocument(URI documentURI, String docTypeDecl) { builder.startDocument(documentURI, docTypeDecl); }
    @Override public void endDocument() { builder.endDocument(); }
    @Override public void startElement(String ns, String local, String prefix) { builder.startElement(ns, local, prefix); }
    @Override public void namespace(String prefix, String ns) { builder.namespace(prefix, ns); }
    @Override public void attribute(String ns, String local, String prefix, String value, QName type) { builder.attribute(ns, local, prefix, value, type); }
    @Override public void text(String data) { builder.text(data); }
    @Override public void comment(String value) { builder.comment(value); }
    @Override public void processingInstruction(String target, String data) { builder.processingInstruction(target, data); }
    @Override public void endElement() { builder.endElement(); }
}
