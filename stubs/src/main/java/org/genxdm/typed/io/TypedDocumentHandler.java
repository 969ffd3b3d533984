// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import org.genxdm.exceptions.XdmMarshalException;

/**
 * Parses (validating) and writes documents.
 */
public interface TypedDocumentHandler<N, A> {
    N parse(Reader reader, URI systemId);
    void write(Writer writer, N node) throws IOException, XdmMarshalException;
}
