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
 * Base of a function that returns xs:boolean.
 */
public abstract class AbstractBooleanTypeFunction implements Expr {
    protected final QName m_name;
    protected final Expr[] m_args;
    protected AbstractBooleanTypeFunction(QName name, Expr[] args) { this.m_name = name; this.m_args = args == null ? new Expr[0] : args; }
    public abstract <N, A> boolean booleanFunction(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) throws ExprException;
    @Override
    public <N, A> A atom(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) throws ExprException {
        return tcx.getAtomBridge().createBoolean(booleanFunction(focus, env, tcx));
    }
    @Override
    public <N, A> ItemIterable<N, A> evaluate(Focus<N, A> focus, DynamicContext<N, A> env, TypedContext<N, A> tcx) throws ExprException {
        return new ItemIterable.AtomIterable<N, A>(Collections.singletonList(atom(focus, env, tcx)));
    }
}
