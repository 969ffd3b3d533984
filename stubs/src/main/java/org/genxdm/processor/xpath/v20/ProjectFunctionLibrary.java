// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20;

import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import org.genxdm.processor.xpath.v20.shared.DefaultFocus;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.functions.FunctionSign;

/**
 * Makes the functions of the caller's static context (its function groups) callable from Saxon:
 * one extension function per name and arity that the context's signatures accept; a call asks the
 * context for the implementation with the arguments wrapped as expressions and evaluates it
 * against the caller's own dynamic context.
 */
public final class ProjectFunctionLibrary implements FunctionLibrary {
    private static final String[] BUILT_IN = {
        "http://www.w3.org/2005/xpath-functions", "http://www.w3.org/2001/XMLSchema",
        "http://www.w3.org/2005/xpath-functions/math", "http://www.w3.org/2005/xpath-functions/map",
        "http://www.w3.org/2005/xpath-functions/array", "http://saxon.sf.net/", "http://www.w3.org/1999/XSL/Transform" };

    private final StaticContext sctx;

    public ProjectFunctionLibrary(StaticContext sctx) { this.sctx = sctx; }

    private FunctionSign sign(SymbolicName.F f) {
        StructuredQName n = f.getComponentName();
        String uri = n.getNamespaceUri().toString();
        if (uri.isEmpty()) return null;
        for (String b : BUILT_IN) if (b.equals(uri)) return null;
        int arity = f.getArity();
        FunctionSign sign;
        try {
            sign = sctx.resolveFunctionSign(new QName(uri, n.getLocalPart()), arity);
        } catch (RuntimeException e) {
            return null;
        }
        if (sign == null) return null;
        if (arity < sign.getMinArity(sctx.getEmulation()) || arity > sign.getMaxArity(sctx.getEmulation())) return null;
        return sign;
    }

    @Override public boolean isAvailable(SymbolicName.F f, int version) { return sign(f) != null; }

    @Override
    public Expression bind(SymbolicName.F f, Expression[] args, Map<StructuredQName, Integer> keywords,
            net.sf.saxon.expr.StaticContext env, List<String> reasons) {
        if (sign(f) == null) return null;
        StructuredQName n = f.getComponentName();
        return IntegratedFunctionLibrary.makeFunctionCall(
                new Definition(new QName(n.getNamespaceUri().toString(), n.getLocalPart()), f.getArity()), args);
    }

    @Override public FunctionLibrary copy() { return new ProjectFunctionLibrary(sctx); }

    @Override public FunctionItem getFunctionItem(SymbolicName.F f, net.sf.saxon.expr.StaticContext env) { return null; }

    /** One function of the caller's context, at one arity. */
    private final class Definition extends ExtensionFunctionDefinition {
        private final QName name;
        private final int arity;
        Definition(QName name, int arity) { this.name = name; this.arity = arity; }
        @Override public StructuredQName getFunctionQName() {
            return new StructuredQName("", name.getNamespaceURI(), name.getLocalPart());
        }
        @Override public int getMinimumNumberOfArguments() { return arity; }
        @Override public int getMaximumNumberOfArguments() { return arity; }
        @Override public SequenceType[] getArgumentTypes() {
            SequenceType[] t = new SequenceType[arity];
            java.util.Arrays.fill(t, SequenceType.ANY_SEQUENCE);
            return t;
        }
        @Override public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) { return SequenceType.ANY_SEQUENCE; }
        @Override public boolean dependsOnFocus() { return true; }
        @Override public boolean hasSideEffects() { return true; }
        @Override public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                @Override public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                    SaxonBridge b = SaxonBridge.current();
                    if (b == null) throw new XPathException("function " + name + " called outside an evaluation");
                    Expr[] args = new Expr[arguments.length];
                    for (int i = 0; i < arguments.length; i++) {
                        args[i] = new ValueExpr(XdmValue.wrap(arguments[i].materialize()));
                    }
                    try {
                        Expr impl = sctx.resolveFunctionImpl(name, args);
                        if (impl == null) throw new XPathException("no implementation of function " + name + "#" + arity, "XPST0017");
                        Focus<Object, Object> focus = b.focus;
                        net.sf.saxon.om.Item ctx = context.getContextItem();
                        if (ctx != null) {
                            Item<Object, Object> item = b.fromSaxonItem(ctx);
                            focus = new DefaultFocus<>(item, 1, 1);
                        }
                        ItemIterable<Object, Object> r = impl.evaluate(focus, b.env, b.tcx);
                        XdmValue v = b.toSaxon(r);
                        return v.getUnderlyingValue();
                    } catch (ExprException e) {
                        XPathException x = new XPathException(e.getMessage());
                        x.initCause(e);
                        throw x;
                    }
                }
            };
        }
    }

    /** A function argument: a value Saxon has computed, as the caller's expression. */
    private static final class ValueExpr implements Expr {
        private final XdmValue value;
        ValueExpr(XdmValue value) { this.value = value; }
        private SaxonBridge bridge() {
            SaxonBridge b = SaxonBridge.current();
            if (b == null) throw new ExprException("argument read outside an evaluation");
            return b;
        }
        @SuppressWarnings("unchecked")
        @Override public <N, A> ItemIterable<N, A> evaluate(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) {
            return (ItemIterable<N, A>) (ItemIterable<?, ?>) bridge().fromSaxon(value);
        }
        @SuppressWarnings("unchecked")
        @Override public <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> dynEnv, TypedContext<N, A> tcx) {
            return (A) bridge().firstAtom(value);
        }
    }

}
