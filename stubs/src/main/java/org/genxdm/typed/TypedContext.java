// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed;

import java.util.Map;
import javax.xml.namespace.QName;
import org.genxdm.Cursor;
import org.genxdm.ProcessingContext;
import org.genxdm.typed.io.SequenceBuilder;
import org.genxdm.typed.io.TypedDocumentHandler;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.types.TypesBridge;
import org.genxdm.xs.SchemaComponentCache;

/**
 * A processing context with a schema: typed values, validation, atoms.
 */
public interface TypedContext<N, A> {
    AtomBridge<A> getAtomBridge();
    TypedModel<N, A> getModel();
    ProcessingContext<N> getProcessingContext();
    SchemaComponentCache getSchema();
    TypesBridge getTypesBridge();
    TypedCursor<N, A> newCursor(N node);
    SequenceBuilder<N, A> newSequenceBuilder();
    void registerNamespaces(Map<String, String> namespaces);
    @SuppressWarnings("rawtypes")
    N validate(Cursor source, ValidationHandler validator, QName initialType);
    TypedDocumentHandler<N, A> newDocumentHandler(Object validator, Object reporter, Object resolver);
}
