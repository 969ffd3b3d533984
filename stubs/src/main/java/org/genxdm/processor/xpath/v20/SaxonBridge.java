// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Focus;
import org.genxdm.xs.types.NativeType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Moves values between Saxon and the caller's data model for one evaluation: DOM nodes are wrapped
 * for Saxon (one wrapper per document, so node identity holds) and handed back as the live DOM
 * nodes; atoms go through the caller's atom bridge.
 */
public final class SaxonBridge {
    /** The function library that stylesheets compiled on this thread reach besides Saxon's own (set around a compile). */
    public static final ThreadLocal<FunctionLibrary> STYLESHEET_FUNCTIONS = new ThreadLocal<>();
    public static final Processor PROCESSOR = new Processor(new Configuration() {
        @Override public void addExtensionBinders(FunctionLibraryList list) {
            if (STYLESHEET_FUNCTIONS.get() != null) list.addFunctionLibrary(STYLESHEET_FUNCTIONS.get());
        }
    });
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final ThreadLocal<Deque<SaxonBridge>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

    final DynamicContext<Object, Object> env;
    final TypedContext<Object, Object> tcx;
    final Focus<Object, Object> focus;
    private final Map<Document, DocumentWrapper> wrappers = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public SaxonBridge(DynamicContext<?, ?> env, TypedContext<?, ?> tcx, Focus<?, ?> focus) {
        this.env = (DynamicContext<Object, Object>) env;
        this.tcx = (TypedContext<Object, Object>) tcx;
        this.focus = (Focus<Object, Object>) focus;
    }

    /** The evaluation running on this thread (innermost), or null. */
    static SaxonBridge current() { return CURRENT.get().peek(); }
    public void enter() { CURRENT.get().push(this); }
    public void leave() { CURRENT.get().pop(); }

    private AtomBridge<Object> atoms() { return tcx.getAtomBridge(); }

    // ---- caller -> Saxon -------------------------------------------------------------------

    XdmValue toSaxon(ItemIterable<?, ?> value) {
        if (value == null) return XdmEmptySequence.getInstance();
        List<XdmItem> items = new ArrayList<>();
        if (value.isAtomIterable()) {
            for (Object a : value.atomIterable()) if (a != null) items.add(toSaxonAtom(a));
        } else {
            for (Object n : value.nodeIterable()) if (n != null) items.add(toSaxonNode(n));
        }
        return new XdmValue(items);
    }

    XdmItem toSaxonItem(Item<?, ?> item) {
        if (item == null) return null;
        return item.isNode() ? toSaxonNode(item.getNode()) : toSaxonAtom(item.getAtom());
    }

    XdmNode toSaxonNode(Object n) {
        if (n instanceof XdmNode) return (XdmNode) n;
        if (n instanceof NodeInfo) return (XdmNode) XdmValue.wrap((NodeInfo) n);
        if (!(n instanceof Node)) {
            throw new ExprException("XPath evaluation supports DOM nodes only, not " + n.getClass().getName());
        }
        Node node = (Node) n;
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        DocumentWrapper w = wrappers.computeIfAbsent(doc,
                d -> new DocumentWrapper(d, d.getDocumentURI(), PROCESSOR.getUnderlyingConfiguration()));
        return (XdmNode) XdmValue.wrap(w.wrap(node));
    }

    XdmAtomicValue toSaxonAtom(Object a) {
        if (a instanceof XdmAtomicValue) return (XdmAtomicValue) a;
        if (a instanceof AtomicValue) return (XdmAtomicValue) XdmValue.wrap((AtomicValue) a);
        AtomBridge<Object> ab = atoms();
        String lexical = ab.getC14NForm(a);
        QName type = ab.getDataType(a);
        if (type != null) {
            try {
                ItemType it = new net.sf.saxon.s9api.ItemTypeFactory(PROCESSOR).getAtomicType(new net.sf.saxon.s9api.QName(type));
                return new XdmAtomicValue(lexical, it);
            } catch (SaxonApiException e) {
                // a type Saxon does not know: keep the lexical form
            }
        }
        try {
            return new XdmAtomicValue(lexical, ItemType.UNTYPED_ATOMIC);
        } catch (SaxonApiException e) {
            throw new ExprException(e);
        }
    }

    // ---- Saxon -> caller -------------------------------------------------------------------

    /** A Saxon value as the caller's sequence: all atoms, or all nodes. */
    ItemIterable<Object, Object> fromSaxon(XdmValue value) {
        List<Object> nodes = new ArrayList<>();
        List<Object> atoms = new ArrayList<>();
        for (XdmItem item : value) {
            if (item.isAtomicValue()) atoms.add(fromSaxonAtom((XdmAtomicValue) item));
            else if (item instanceof XdmNode) nodes.add(fromSaxonNode((XdmNode) item));
            else throw new ExprException("XPath result holds an item that is neither a node nor an atom: " + item);
        }
        if (!nodes.isEmpty() && !atoms.isEmpty()) {
            throw new ExprException("XPath result mixes nodes and atomic values");
        }
        if (!nodes.isEmpty()) return new ItemIterable.NodeIterable<>(nodes);
        return new ItemIterable.AtomIterable<>(atoms);
    }

    /** The first item's typed value as one atom, or null for an empty sequence. */
    Object firstAtom(XdmValue value) {
        for (XdmItem item : value) {
            if (item.isAtomicValue()) return fromSaxonAtom((XdmAtomicValue) item);
            if (item instanceof XdmNode) {
                try {
                    for (XdmItem a : ((XdmNode) item).getTypedValue()) return fromSaxonAtom((XdmAtomicValue) a);
                } catch (SaxonApiException e) {
                    throw new ExprException(e);
                }
                return null;
            }
            throw new ExprException("XPath result is neither a node nor an atom: " + item);
        }
        return null;
    }

    Object fromSaxonNode(XdmNode node) {
        NodeInfo info = node.getUnderlyingNode();
        if (info instanceof VirtualNode) {
            Object real = ((VirtualNode) info).getRealNode();
            if (real instanceof Node) return real;
        }
        // a node Saxon built itself (doc(), a constructor): copy it into a new DOM tree
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().newDocument();
            PROCESSOR.writeXdmValue(node, new DOMDestination(doc));
            switch (node.getNodeKind()) {
                case DOCUMENT: return doc;
                case ELEMENT: return doc.getDocumentElement();
                default: return doc.getFirstChild() != null ? doc.getFirstChild() : doc;
            }
        } catch (Exception e) {
            throw new ExprException("cannot hand back a node built by the expression", e);
        }
    }

    Object fromSaxonAtom(XdmAtomicValue value) {
        AtomBridge<Object> ab = atoms();
        if (ab.isAtom(value)) return value;
        AtomicValue av = value.getUnderlyingValue();
        String lexical = av.getStringValue();
        NativeType nt = nativeType(av.getItemType());
        try {
            if (nt == null) return ab.createString(lexical);
            if (nt == NativeType.STRING) return ab.createString(lexical);
            if (nt == NativeType.BOOLEAN) return ab.createBoolean(av.effectiveBooleanValue());
            return ab.compile(lexical, nt);
        } catch (Exception e) {
            throw new ExprException("cannot take over the value " + lexical + " of type " + av.getItemType(), e);
        }
    }

    private static NativeType nativeType(AtomicType t) {
        SchemaType s = t;
        while (s != null) {
            net.sf.saxon.om.StructuredQName n = s.getStructuredQName();
            if (n != null && XS.equals(n.getNamespaceUri().toString())) {
                NativeType nt = NativeType.fromLocalName(n.getLocalPart());
                if (nt != null && nt != NativeType.ANY_ATOMIC_TYPE && nt != NativeType.ANY_SIMPLE_TYPE) return nt;
                if (nt != null) return null;
            }
            s = s.getBaseType();
        }
        return null;
    }

    /** The caller's item for a Saxon item (context item of a function call). */
    Item<Object, Object> fromSaxonItem(net.sf.saxon.om.Item item) {
        if (item == null) return null;
        XdmItem x = (XdmItem) XdmValue.wrap(item);
        if (x.isAtomicValue()) return new Item.AtomItem<>(fromSaxonAtom((XdmAtomicValue) x));
        return new Item.NodeItem<>(fromSaxonNode((XdmNode) x));
    }
}
