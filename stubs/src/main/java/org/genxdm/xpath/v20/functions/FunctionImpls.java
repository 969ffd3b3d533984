// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.functions;

/**
 * Supplies function implementations.
 */
public interface FunctionImpls {
    org.genxdm.xpath.v20.expressions.Expr resolveFunctionImpl(javax.xml.namespace.QName name, org.genxdm.xpath.v20.expressions.Expr[] args);
}
