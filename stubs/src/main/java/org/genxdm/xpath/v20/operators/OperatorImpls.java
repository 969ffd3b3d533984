// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.operators;

/**
 * Supplies operator implementations.
 */
public interface OperatorImpls {
    org.genxdm.xpath.v20.expressions.Expr resolveOperatorImpl(javax.xml.namespace.QName op, org.genxdm.xpath.v20.expressions.Expr left, org.genxdm.xpath.v20.expressions.Expr right);
}
