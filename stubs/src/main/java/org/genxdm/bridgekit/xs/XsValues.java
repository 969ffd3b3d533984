// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.genxdm.exceptions.AtomCastException;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.exceptions.DatatypeException;
import org.genxdm.xs.types.NativeType;

/**
 * Typed values: the atoms of a text under a Xerces type definition (untypedAtomic when there is none).
 */
public final class XsValues {
    private XsValues() {}

    /** The typed value of text whose type annotation is type (null: untyped). */
    public static <A> List<A> atoms(XSTypeDefinition type, String text, AtomBridge<A> bridge) {
        if (text == null) text = "";
        try {
            if (type == null) return untyped(text, bridge);
            if (type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
                XSComplexTypeDefinition ct = (XSComplexTypeDefinition) type;
                switch (ct.getContentType()) {
                    case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE: return atoms(ct.getSimpleType(), text, bridge);
                    case XSComplexTypeDefinition.CONTENTTYPE_MIXED: return untyped(text, bridge);
                    default:
                        // xs:anyType content is untyped
                        if (XsComponents.XS.equals(ct.getNamespace()) && "anyType".equals(ct.getName())) return untyped(text, bridge);
                        return Collections.emptyList();
                }
            }
            return simpleAtoms((XSSimpleTypeDefinition) type, text, bridge);
        } catch (AtomCastException | DatatypeException e) {
            try { return untyped(text, bridge); } catch (AtomCastException e2) { throw new IllegalStateException(e2); }
        }
    }

    private static <A> List<A> untyped(String text, AtomBridge<A> bridge) throws AtomCastException {
        List<A> out = new ArrayList<>(1);
        out.add(bridge.compile(text, NativeType.UNTYPED_ATOMIC));
        return out;
    }

    static <A> List<A> simpleAtoms(XSSimpleTypeDefinition st, String text, AtomBridge<A> bridge) throws AtomCastException, DatatypeException {
        if (XsComponents.XS.equals(st.getNamespace()) && "anySimpleType".equals(st.getName())) return untyped(text, bridge);
        switch (st.getVariety()) {
            case XSSimpleTypeDefinition.VARIETY_LIST: {
                List<A> out = new ArrayList<>();
                for (String part : text.trim().split("\\s+"))
                    if (!part.isEmpty()) out.addAll(simpleAtoms(st.getItemType(), part, bridge));
                return out;
            }
            case XSSimpleTypeDefinition.VARIETY_UNION: {
                XSObjectList ms = st.getMemberTypes();
                for (int i = 0; i < ms.getLength(); i++) {
                    XSSimpleTypeDefinition m = (XSSimpleTypeDefinition) ms.item(i);
                    try {
                        XsComponents.checkLexical(m, text);
                        return simpleAtoms(m, text, bridge);
                    } catch (DatatypeException next) { /* try the next member */ }
                }
                throw new DatatypeException("'" + text + "' matches no member of the union");
            }
            default: {
                String normalized = XsComponents.checkLexical(st, text);
                List<A> out = new ArrayList<>(1);
                out.add(XsComponents.compileAtom(normalized, XsComponents.builtinLocalName(st), XsComponents.nativeTypeOf(st), bridge));
                return out;
            }
        }
    }
}
