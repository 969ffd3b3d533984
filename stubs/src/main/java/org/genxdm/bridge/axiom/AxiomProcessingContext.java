// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridge.axiom;

import org.genxdm.Cursor;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.Resolver;
import org.genxdm.mutable.MutableContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;
import org.apache.axiom.om.OMFactory;

/**
 * The Axiom processing context: declared so that the data environment can list it; its model is not written yet.
 */
public class AxiomProcessingContext implements ProcessingContext<Object> {
    private Resolver defaultResolver;
    public AxiomProcessingContext(OMFactory factory) { }
    private static UnsupportedOperationException nyw() { return new UnsupportedOperationException("stand-in: not written yet"); }
    @Override public DocumentHandler<Object> newDocumentHandler() { throw nyw(); }
    @Override public Object[] nodeArray(int capacity) { return new Object[capacity]; }
    @Override public Model<Object> getModel() { throw nyw(); }
    @Override public MutableContext<Object> getMutableContext() { throw nyw(); }
    @Override public <A> TypedContext<Object, A> getTypedContext(SchemaComponentCache cache) { throw nyw(); }
    @Override public boolean isNode(Object item) { return item instanceof org.apache.axiom.om.OMNode; }
    @Override public boolean isSupported(String feature) { return false; }
    @Override public Object node(Object item) { return isNode(item) ? (Object) item : null; }
    @Override public Cursor newCursor(Object node) { throw nyw(); }
    @Override public Resolver getDefaultResolver() { return defaultResolver; }
    @Override public void setDefaultResolver(Resolver resolver) { this.defaultResolver = resolver; }
}
