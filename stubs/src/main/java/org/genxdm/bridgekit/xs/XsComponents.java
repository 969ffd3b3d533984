// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSFacet;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.genxdm.bridgekit.atoms.SaxonAtomBridge;
import org.genxdm.exceptions.AtomCastException;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.components.EnumerationDefinition;
import org.genxdm.xs.components.ModelGroup;
import org.genxdm.xs.components.ModelGroupUse;
import org.genxdm.xs.components.ParticleTerm;
import org.genxdm.xs.components.SchemaParticle;
import org.genxdm.xs.components.SchemaWildcard;
import org.genxdm.xs.exceptions.DatatypeException;
import org.genxdm.xs.exceptions.FacetException;
import org.genxdm.xs.facets.Facet;
import org.genxdm.xs.facets.FacetKind;
import org.genxdm.xs.facets.FractionDigits;
import org.genxdm.xs.facets.Length;
import org.genxdm.xs.facets.Limit;
import org.genxdm.xs.facets.MaxLength;
import org.genxdm.xs.facets.MinLength;
import org.genxdm.xs.facets.Pattern;
import org.genxdm.xs.facets.TotalDigits;
import org.genxdm.xs.types.AtomicType;
import org.genxdm.xs.types.AtomicUrType;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.ContentType;
import org.genxdm.xs.types.ContentTypeKind;
import org.genxdm.xs.types.DerivationMethod;
import org.genxdm.xs.types.ListSimpleType;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SimpleType;
import org.genxdm.xs.types.SimpleUrType;
import org.genxdm.xs.types.Type;
import org.genxdm.xs.types.UnionSimpleType;

/**
 * Schema components over the Xerces component model: types, facets, particles, groups, wildcards.
 */
final class XsComponents {
    private XsComponents() {}
    static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final DatatypeFactory DTF;
    static {
        try { DTF = DatatypeFactory.newInstance(); } catch (DatatypeConfigurationException e) { throw new ExceptionInInitializerError(e); }
    }

    static Type newType(XsSchemaCache cache, XSTypeDefinition t) {
        if (t.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) return new Complex(cache, (XSComplexTypeDefinition) t);
        XSSimpleTypeDefinition s = (XSSimpleTypeDefinition) t;
        if (XS.equals(s.getNamespace()) && "anySimpleType".equals(s.getName())) return new SimpleUr(cache, s);
        switch (s.getVariety()) {
            case XSSimpleTypeDefinition.VARIETY_LIST: return new ListType(cache, s);
            case XSSimpleTypeDefinition.VARIETY_UNION: return new UnionType(cache, s);
            case XSSimpleTypeDefinition.VARIETY_ATOMIC: return new Atomic(cache, s);
            default: return new SimpleUr(cache, s);
        }
    }

    static QName qname(String ns, String local) {
        if (local == null) return null;
        return new QName(ns == null ? "" : ns, local, XS.equals(ns) ? "xs" : "");
    }

    /** The first built-in (XML Schema namespace) ancestor of a simple type. */
    static String builtinLocalName(XSTypeDefinition t) {
        for (XSTypeDefinition x = t; x != null; x = x.getBaseType()) {
            if (XS.equals(x.getNamespace()) && !x.getAnonymous() && x.getName() != null) return x.getName();
            if (x.getBaseType() == x) break;
        }
        return "anySimpleType";
    }
    static NativeType nativeTypeOf(XSTypeDefinition t) {
        for (XSTypeDefinition x = t; x != null; x = x.getBaseType()) {
            if (XS.equals(x.getNamespace()) && x.getName() != null) {
                NativeType nt = NativeType.fromLocalName(x.getName());
                if (nt != null) return nt;
                if ("anyURI".equals(x.getName())) return NativeType.STRING;
            }
            if (x.getBaseType() == x) break;
        }
        return NativeType.ANY_SIMPLE_TYPE;
    }

    static <A> A compileAtom(String lexical, String builtin, NativeType nt, AtomBridge<A> bridge) throws AtomCastException {
        if (bridge instanceof SaxonAtomBridge) {
            @SuppressWarnings("unchecked") A a = (A) ((SaxonAtomBridge) bridge).compile(lexical, builtin);
            return a;
        }
        return bridge.compile(lexical, nt);
    }

    // ---- types ----

    abstract static class XsType implements Type {
        final XsSchemaCache cache;
        final XSTypeDefinition def;
        XsType(XsSchemaCache cache, XSTypeDefinition def) { this.cache = cache; this.def = def; }
        @Override public QName getName() { return def.getAnonymous() ? null : qname(def.getNamespace(), def.getName()); }
        @Override public Type getBaseType() {
            XSTypeDefinition b = def.getBaseType();
            return b == null || b == def ? null : cache.wrap(b);
        }
        @Override public boolean isAtomicType() { return false; }
        @Override public String toString() { return getName() != null ? getName().toString() : "anonymous type"; }
    }

    static class Simple extends XsType implements SimpleType {
        final XSSimpleTypeDefinition st;
        Simple(XsSchemaCache cache, XSSimpleTypeDefinition st) { super(cache, st); this.st = st; }
        @Override public DerivationMethod getDerivationMethod() {
            switch (st.getVariety()) {
                case XSSimpleTypeDefinition.VARIETY_LIST: return DerivationMethod.List;
                case XSSimpleTypeDefinition.VARIETY_UNION: return DerivationMethod.Union;
                default: return DerivationMethod.Restriction;
            }
        }
        @Override public boolean isAtomicType() { return st.getVariety() == XSSimpleTypeDefinition.VARIETY_ATOMIC; }
        @Override public boolean hasFacets() { return getFacets().iterator().hasNext(); }
        @Override public Iterable<Facet> getFacets() {
            List<Facet> out = new ArrayList<>();
            XSObjectList fs = st.getFacets();
            for (int i = 0; i < fs.getLength(); i++) {
                XSFacet f = (XSFacet) fs.item(i);
                String v = f.getLexicalFacetValue();
                switch (f.getFacetKind()) {
                    case XSSimpleTypeDefinition.FACET_LENGTH: out.add(new LengthFacet(FacetKind.Length, Integer.parseInt(v))); break;
                    case XSSimpleTypeDefinition.FACET_MINLENGTH: out.add(new LengthFacet(FacetKind.MinLength, Integer.parseInt(v))); break;
                    case XSSimpleTypeDefinition.FACET_MAXLENGTH: out.add(new LengthFacet(FacetKind.MaxLength, Integer.parseInt(v))); break;
                    case XSSimpleTypeDefinition.FACET_TOTALDIGITS: out.add(new LengthFacet(FacetKind.TotalDigits, Integer.parseInt(v))); break;
                    case XSSimpleTypeDefinition.FACET_FRACTIONDIGITS: out.add(new LengthFacet(FacetKind.FractionDigits, Integer.parseInt(v))); break;
                    case XSSimpleTypeDefinition.FACET_MININCLUSIVE: out.add(new LimitFacet(FacetKind.MinInclusive, v, this)); break;
                    case XSSimpleTypeDefinition.FACET_MINEXCLUSIVE: out.add(new LimitFacet(FacetKind.MinExclusive, v, this)); break;
                    case XSSimpleTypeDefinition.FACET_MAXINCLUSIVE: out.add(new LimitFacet(FacetKind.MaxInclusive, v, this)); break;
                    case XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE: out.add(new LimitFacet(FacetKind.MaxExclusive, v, this)); break;
                    default: break; // whiteSpace is not reported
                }
            }
            return out;
        }
        @Override public boolean hasPatterns() { return st.isDefinedFacet(XSSimpleTypeDefinition.FACET_PATTERN); }
        @Override public Iterable<Pattern> getPatterns() {
            List<Pattern> out = new ArrayList<>();
            StringList ps = st.getLexicalPattern();
            for (int i = 0; ps != null && i < ps.getLength(); i++) {
                final String p = ps.item(i);
                out.add(new Pattern() {
                    @Override public FacetKind getKind() { return FacetKind.Pattern; }
                    @Override public String getValue() { return p; }
                    @Override public String toString() { return "pattern " + p; }
                });
            }
            return out;
        }
        @Override public boolean hasEnumerations() { return st.isDefinedFacet(XSSimpleTypeDefinition.FACET_ENUMERATION); }
        @Override public Iterable<EnumerationDefinition> getEnumerations() {
            List<EnumerationDefinition> out = new ArrayList<>();
            StringList es = st.getLexicalEnumeration();
            for (int i = 0; es != null && i < es.getLength(); i++) {
                final String lexical = es.item(i);
                out.add(new EnumerationDefinition() {
                    @Override public <A> List<A> getValue(AtomBridge<A> bridge) {
                        try {
                            List<A> atoms = new ArrayList<>();
                            if (st.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST) {
                                XSSimpleTypeDefinition item = st.getItemType();
                                for (String part : lexical.trim().split("\\s+"))
                                    if (!part.isEmpty()) atoms.add(compileAtom(part, builtinLocalName(item), nativeTypeOf(item), bridge));
                            } else {
                                atoms.add(compileAtom(lexical, builtinLocalName(st), nativeTypeOf(st), bridge));
                            }
                            return atoms;
                        } catch (AtomCastException e) {
                            return null;
                        }
                    }
                    @Override public String toString() { return "enumeration " + lexical; }
                });
            }
            return out;
        }
    }

    static class Atomic extends Simple implements AtomicType {
        Atomic(XsSchemaCache cache, XSSimpleTypeDefinition st) { super(cache, st); }
        @Override public NativeType getNativeType() { return nativeTypeOf(st); }
        @Override public <A> List<A> validate(String lexical, AtomBridge<A> bridge) throws DatatypeException {
            String normalized = checkLexical(st, lexical);
            try {
                List<A> out = new ArrayList<>(1);
                out.add(compileAtom(normalized, builtinLocalName(st), getNativeType(), bridge));
                return out;
            } catch (AtomCastException e) {
                throw new DatatypeException(e.getMessage(), e);
            }
        }
        @Override public <A> List<A> validate(List<? extends A> atoms, AtomBridge<A> bridge) throws DatatypeException {
            StringBuilder sb = new StringBuilder();
            if (atoms != null) for (A a : atoms) { if (sb.length() > 0) sb.append(' '); sb.append(bridge.getC14NForm(a)); }
            return validate(sb.toString(), bridge);
        }
    }

    /** Checks a lexical form against a Xerces simple type (facets included); returns its normalized form. */
    static String checkLexical(XSSimpleTypeDefinition st, String lexical) throws DatatypeException {
        if (lexical == null) throw new DatatypeException("no value for type " + st.getName());
        ValidationState vs = new ValidationState();
        vs.setExtraChecking(false);
        vs.setFacetChecking(true);
        NamespaceSupport ns = new NamespaceSupport();
        vs.setNamespaceSupport(ns);
        vs.setSymbolTable(new SymbolTable());
        ValidatedInfo vi = new ValidatedInfo();
        try {
            ((XSSimpleType) st).validate(lexical, vs, vi);
        } catch (InvalidDatatypeValueException e) {
            throw new DatatypeException("'" + lexical + "' is not valid for type "
                    + (st.getAnonymous() ? "(anonymous)" : "{" + st.getNamespace() + "}" + st.getName()) + ": " + e.getMessage(), e);
        }
        return vi.normalizedValue != null ? vi.normalizedValue : lexical;
    }

    static final class SimpleUr extends Simple implements SimpleUrType {
        SimpleUr(XsSchemaCache cache, XSSimpleTypeDefinition st) { super(cache, st); }
    }
    static final class ListType extends Simple implements ListSimpleType {
        ListType(XsSchemaCache cache, XSSimpleTypeDefinition st) { super(cache, st); }
        @Override public SimpleType getItemType() { return (SimpleType) cache.wrap(st.getItemType()); }
    }
    static final class UnionType extends Simple implements UnionSimpleType {
        UnionType(XsSchemaCache cache, XSSimpleTypeDefinition st) { super(cache, st); }
        @Override public Iterable<? extends SimpleType> getMemberTypes() {
            List<SimpleType> out = new ArrayList<>();
            XSObjectList ms = st.getMemberTypes();
            for (int i = 0; i < ms.getLength(); i++) out.add((SimpleType) cache.wrap((XSTypeDefinition) ms.item(i)));
            return out;
        }
    }

    /** xs:untypedAtomic and xs:anyAtomicType, which the XML Schema 1.0 model lacks. */
    static class SpecialAtomic implements AtomicType {
        final XsSchemaCache cache;
        final NativeType nativeType;
        SpecialAtomic(XsSchemaCache cache, NativeType nativeType) { this.cache = cache; this.nativeType = nativeType; }
        @Override public QName getName() { return nativeType.toQName(); }
        @Override public Type getBaseType() {
            return nativeType == NativeType.UNTYPED_ATOMIC ? cache.getComponentProvider().getTypeDefinition(NativeType.ANY_ATOMIC_TYPE)
                    : cache.getComponentProvider().getTypeDefinition(NativeType.ANY_SIMPLE_TYPE.toQName());
        }
        @Override public DerivationMethod getDerivationMethod() { return DerivationMethod.Restriction; }
        @Override public boolean isAtomicType() { return true; }
        @Override public boolean hasFacets() { return false; }
        @Override public Iterable<Facet> getFacets() { return Collections.emptyList(); }
        @Override public boolean hasPatterns() { return false; }
        @Override public Iterable<Pattern> getPatterns() { return Collections.emptyList(); }
        @Override public boolean hasEnumerations() { return false; }
        @Override public Iterable<EnumerationDefinition> getEnumerations() { return Collections.emptyList(); }
        @Override public NativeType getNativeType() { return nativeType; }
        @Override public <A> List<A> validate(String lexical, AtomBridge<A> bridge) throws DatatypeException {
            try {
                List<A> out = new ArrayList<>(1);
                out.add(bridge.compile(lexical, NativeType.UNTYPED_ATOMIC));
                return out;
            } catch (AtomCastException e) {
                throw new DatatypeException(e.getMessage(), e);
            }
        }
        @Override public <A> List<A> validate(List<? extends A> atoms, AtomBridge<A> bridge) throws DatatypeException {
            StringBuilder sb = new StringBuilder();
            if (atoms != null) for (A a : atoms) { if (sb.length() > 0) sb.append(' '); sb.append(bridge.getC14NForm(a)); }
            return validate(sb.toString(), bridge);
        }
        @Override public String toString() { return getName().toString(); }
    }
    static final class AnyAtomic extends SpecialAtomic implements AtomicUrType {
        AnyAtomic(XsSchemaCache cache) { super(cache, NativeType.ANY_ATOMIC_TYPE); }
    }

    static final class Complex extends XsType implements ComplexType {
        final XSComplexTypeDefinition ct;
        Complex(XsSchemaCache cache, XSComplexTypeDefinition ct) { super(cache, ct); this.ct = ct; }
        @Override public DerivationMethod getDerivationMethod() {
            return ct.getDerivationMethod() == XSConstants.DERIVATION_EXTENSION ? DerivationMethod.Extension : DerivationMethod.Restriction;
        }
        @Override public ContentType getContentType() {
            return new ContentType() {
                @Override public ContentTypeKind getKind() {
                    switch (ct.getContentType()) {
                        case XSComplexTypeDefinition.CONTENTTYPE_EMPTY: return ContentTypeKind.Empty;
                        case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE: return ContentTypeKind.Simple;
                        case XSComplexTypeDefinition.CONTENTTYPE_MIXED: return ContentTypeKind.Mixed;
                        default: return ContentTypeKind.ElementOnly;
                    }
                }
                @Override public boolean isSimple() { return ct.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE; }
                @Override public boolean isEmpty() { return ct.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_EMPTY; }
                @Override public SimpleType getSimpleType() { return ct.getSimpleType() == null ? null : (SimpleType) cache.wrap(ct.getSimpleType()); }
                @Override public ModelGroupUse getContentModel() {
                    XSParticle p = ct.getParticle();
                    return p == null || !(p.getTerm() instanceof XSModelGroup) ? null : new GroupUse(cache, p);
                }
            };
        }
    }

    // ---- element, particles, groups, wildcards ----

    static final class Element implements ElementDefinition {
        final XsSchemaCache cache;
        final XSElementDeclaration decl;
        Element(XsSchemaCache cache, XSElementDeclaration decl) { this.cache = cache; this.decl = decl; }
        @Override public QName getName() { return qname(decl.getNamespace(), decl.getName()); }
        @Override public Type getType() { return cache.wrap(decl.getTypeDefinition()); }
        @Override public String toString() { return getName().toString(); }
    }

    static ParticleTerm term(XsSchemaCache cache, XSTerm t) {
        if (t instanceof XSElementDeclaration) return cache.wrap((XSElementDeclaration) t);
        if (t instanceof XSModelGroup) return new Group(cache, (XSModelGroup) t);
        if (t instanceof XSWildcard) return new Wildcard((XSWildcard) t);
        return null;
    }
    static SchemaParticle particle(XsSchemaCache cache, XSParticle p) {
        return p.getTerm() instanceof XSModelGroup ? new GroupUse(cache, p) : new Particle(cache, p);
    }

    static class Particle implements SchemaParticle {
        final XsSchemaCache cache;
        final XSParticle p;
        Particle(XsSchemaCache cache, XSParticle p) { this.cache = cache; this.p = p; }
        @Override public ParticleTerm getTerm() { return term(cache, p.getTerm()); }
        @Override public int getMinOccurs() { return p.getMinOccurs(); }
        @Override public int getMaxOccurs() { return p.getMaxOccursUnbounded() ? -1 : p.getMaxOccurs(); }
        @Override public boolean isMaxOccursUnbounded() { return p.getMaxOccursUnbounded(); }
        @Override public String toString() { return String.valueOf(getTerm()); }
    }
    static final class GroupUse extends Particle implements ModelGroupUse {
        GroupUse(XsSchemaCache cache, XSParticle p) { super(cache, p); }
        @Override public ModelGroup getTerm() { return new Group(cache, (XSModelGroup) p.getTerm()); }
    }
    static final class Group implements ModelGroup {
        final XsSchemaCache cache;
        final XSModelGroup g;
        Group(XsSchemaCache cache, XSModelGroup g) { this.cache = cache; this.g = g; }
        @Override public Compositor getCompositor() {
            switch (g.getCompositor()) {
                case XSModelGroup.COMPOSITOR_ALL: return Compositor.All;
                case XSModelGroup.COMPOSITOR_CHOICE: return Compositor.Choice;
                default: return Compositor.Sequence;
            }
        }
        @Override public QName getName() { return null; }
        @Override public List<SchemaParticle> getParticles() {
            List<SchemaParticle> out = new ArrayList<>();
            XSObjectList ps = g.getParticles();
            for (int i = 0; i < ps.getLength(); i++) out.add(particle(cache, (XSParticle) ps.item(i)));
            return out;
        }
        @Override public String toString() { return getCompositor() + " group"; }
    }
    static final class Wildcard implements SchemaWildcard {
        final XSWildcard w;
        Wildcard(XSWildcard w) { this.w = w; }
        @Override public ProcessContents getProcessContents() {
            switch (w.getProcessContents()) {
                case XSWildcard.PC_LAX: return ProcessContents.Lax;
                case XSWildcard.PC_SKIP: return ProcessContents.Skip;
                default: return ProcessContents.Strict;
            }
        }
        /** A comparable description: "##any", "not(ns ...)" or the sorted namespace list. */
        @Override public Object getNamespaceConstraint() {
            if (w.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY) return "##any";
            List<String> nss = new ArrayList<>();
            StringList l = w.getNsConstraintList();
            for (int i = 0; l != null && i < l.getLength(); i++) nss.add(l.item(i) == null ? "##local" : l.item(i));
            Collections.sort(nss);
            return (w.getConstraintType() == XSWildcard.NSCONSTRAINT_NOT ? "not" : "") + nss;
        }
        @Override public String toString() { return "wildcard " + getNamespaceConstraint(); }
    }

    // ---- facets ----

    static final class LengthFacet implements Length, MinLength, MaxLength, TotalDigits, FractionDigits {
        final FacetKind kind;
        final int value;
        LengthFacet(FacetKind kind, int value) { this.kind = kind; this.value = value; }
        @Override public FacetKind getKind() { return kind; }
        @Override public int getValue() { return value; }
        @Override public int getMinLength() { return value; }
        @Override public int getMaxLength() { return value; }
        @Override public int getTotalDigits() { return value; }
        @Override public int getFractionDigits() { return value; }
        @Override public String toString() { return kind + " " + value; }
    }

    static final class LimitFacet implements Limit {
        final FacetKind kind;
        final String lexical;
        final Simple owner;
        LimitFacet(FacetKind kind, String lexical, Simple owner) { this.kind = kind; this.lexical = lexical; this.owner = owner; }
        @Override public FacetKind getKind() { return kind; }
        @Override public <A> A getLimit(AtomBridge<A> bridge) {
            try {
                return compileAtom(lexical, builtinLocalName(owner.st), nativeTypeOf(owner.st), bridge);
            } catch (AtomCastException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        @Override public <A> void validate(List<? extends A> actual, SimpleType simpleType, AtomBridge<A> bridge) throws FacetException {
            NativeType nt = nativeTypeOf(owner.st);
            if (actual == null) return;
            for (A a : actual) {
                String value = bridge.getC14NForm(a);
                int c;
                try {
                    c = compare(value, lexical, nt);
                } catch (RuntimeException e) {
                    throw new FacetException("cannot compare '" + value + "' with " + kind + " " + lexical, e);
                }
                boolean ok;
                switch (kind) {
                    case MinInclusive: ok = c != INDETERMINATE && c >= 0; break;
                    case MinExclusive: ok = c != INDETERMINATE && c > 0; break;
                    case MaxInclusive: ok = c != INDETERMINATE && c <= 0; break;
                    default: ok = c != INDETERMINATE && c < 0; break;
                }
                if (!ok) throw new FacetException("'" + value + "' breaks the facet " + kind + " " + lexical);
            }
        }
        @Override public String toString() { return kind + " " + lexical; }
    }

    static final int INDETERMINATE = Integer.MIN_VALUE;

    /** Compares two lexical forms in the value space of a native type. */
    static int compare(String a, String b, NativeType nt) {
        a = a.trim(); b = b.trim();
        if (nt == NativeType.FLOAT || nt == NativeType.DOUBLE) {
            double x = parseDouble(a), y = parseDouble(b);
            if (Double.isNaN(x) || Double.isNaN(y)) return INDETERMINATE;
            return Double.compare(x, y);
        }
        if (nt.isNumeric()) return new BigDecimal(a).compareTo(new BigDecimal(b));
        if (nt.isGregorian()) {
            int r = DTF.newXMLGregorianCalendar(a).compare(DTF.newXMLGregorianCalendar(b));
            return r == DatatypeConstants.LESSER ? -1 : r == DatatypeConstants.GREATER ? 1 : r == DatatypeConstants.EQUAL ? 0 : INDETERMINATE;
        }
        if (nt == NativeType.DURATION) {
            int r = DTF.newDuration(a).compare(DTF.newDuration(b));
            return r == DatatypeConstants.LESSER ? -1 : r == DatatypeConstants.GREATER ? 1 : r == DatatypeConstants.EQUAL ? 0 : INDETERMINATE;
        }
        return Integer.signum(a.compareTo(b));
    }
    private static double parseDouble(String s) {
        if ("INF".equals(s)) return Double.POSITIVE_INFINITY;
        if ("-INF".equals(s)) return Double.NEGATIVE_INFINITY;
        return Double.parseDouble(s);
    }
}
