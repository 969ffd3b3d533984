// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.widget;

import java.util.Collections;
import javax.xml.namespace.QName;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * Base of a function that returns one atom.
 */
public abstract class AbstractAtomFunction implements Expr {
    protected final QName m_name;
    protected final Expr[] m_args;
    protected AbstractAtomFunction(QName name, Expr[] args) { this.m_name = name; this.m_args = args == null ? new Expr[0] : args; }
    @Override
    public abstract <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) throws ExprException;
    @Override
    public <N, A> ItemIterable<N, A> evaluate(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) throws ExprException {
        A a = atom(focus, env, tcx);
        return new ItemIterable.AtomIterable<N, A>(a == null ? Collections.<A>emptyList() : Collections.singletonList(a));
    }
}
