// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm;

import org.genxdm.io.DocumentHandler;
import org.genxdm.io.Resolver;
import org.genxdm.mutable.MutableContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;

/**
 * Entry point to one tree model: model, parsing, cursors, typed and mutable views.
 */
public interface ProcessingContext<N> {
    DocumentHandler<N> newDocumentHandler();
    N[] nodeArray(int capacity);
    Model<N> getModel();
    MutableContext<N> getMutableContext();
    <A> TypedContext<N, A> getTypedContext(SchemaComponentCache cache);
    boolean isNode(Object item);
    boolean isSupported(String feature);
    N node(Object item);
    Cursor newCursor(N node);
    Resolver getDefaultResolver();
    void setDefaultResolver(Resolver resolver);
}
