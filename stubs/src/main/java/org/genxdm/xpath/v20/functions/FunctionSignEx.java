// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.functions;

import javax.xml.namespace.QName;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.Expr;

/**
 * A function signature that also makes the implementation.
 */
public interface FunctionSignEx extends FunctionSign {
    Expr newImpl(QName name, Expr[] args) throws ExprException;
}
