// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

/**
 * The result of compiling an expression.
 */
public interface ExprResult {
    Expr getExpr();
}
