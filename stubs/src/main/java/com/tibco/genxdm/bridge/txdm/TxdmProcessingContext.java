// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.bridge.txdm;

import com.tibco.genxdm.bridge.txdm.datamodel.XmlTreeNode;
import org.genxdm.Cursor;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.bridge.dom.DomProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.Resolver;
import org.genxdm.mutable.MutableContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;

/**
 * The Txdm processing context; the stand-in backs it with the DOM context, so its nodes are DOM nodes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TxdmProcessingContext implements ProcessingContext<XmlTreeNode> {
    private final ProcessingContext dom = new DomProcessingContext();
    @Override public DocumentHandler<XmlTreeNode> newDocumentHandler() { return dom.newDocumentHandler(); }
    @Override public XmlTreeNode[] nodeArray(int capacity) { return new XmlTreeNode[capacity]; }
    @Override public Model<XmlTreeNode> getModel() { return dom.getModel(); }
    @Override public MutableContext<XmlTreeNode> getMutableContext() { return dom.getMutableContext(); }
    @Override public <A> TypedContext<XmlTreeNode, A> getTypedContext(SchemaComponentCache cache) { return dom.getTypedContext(cache); }
    @Override public boolean isNode(Object item) { return dom.isNode(item); }
    @Override public boolean isSupported(String feature) { return dom.isSupported(feature); }
    @Override public XmlTreeNode node(Object item) { return (XmlTreeNode) (Object) dom.node(item); }
    @Override public Cursor newCursor(XmlTreeNode node) { return dom.newCursor(node); }
    @Override public Resolver getDefaultResolver() { return dom.getDefaultResolver(); }
    @Override public void setDefaultResolver(Resolver resolver) { dom.setDefaultResolver(resolver); }
}
