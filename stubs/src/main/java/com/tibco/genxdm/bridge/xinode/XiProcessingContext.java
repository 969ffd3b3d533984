// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.bridge.xinode;

import org.genxdm.Cursor;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.Resolver;
import org.genxdm.mutable.MutableContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;
import com.tibco.xml.datamodel.XiNode;

/**
 * The Xi processing context: declared so that the data environment can list it; no Xi tree is built here.
 */
public class XiProcessingContext implements ProcessingContext<XiNode> {
    private Resolver defaultResolver;

    private static UnsupportedOperationException nyw() { return new UnsupportedOperationException("stand-in: not written yet"); }
    @Override public DocumentHandler<XiNode> newDocumentHandler() { throw nyw(); }
    @Override public XiNode[] nodeArray(int capacity) { return new XiNode[capacity]; }
    @Override public Model<XiNode> getModel() { throw nyw(); }
    @Override public MutableContext<XiNode> getMutableContext() { throw nyw(); }
    @Override public <A> TypedContext<XiNode, A> getTypedContext(SchemaComponentCache cache) { throw nyw(); }
    @Override public boolean isNode(Object item) { return item instanceof XiNode; }
    @Override public boolean isSupported(String feature) { return false; }
    @Override public XiNode node(Object item) { return isNode(item) ? (XiNode) item : null; }
    @Override public Cursor newCursor(XiNode node) { throw nyw(); }
    @Override public Resolver getDefaultResolver() { return defaultResolver; }
    @Override public void setDefaultResolver(Resolver resolver) { this.defaultResolver = resolver; }
}
