// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.functions;

/**
 * Supplies function signatures.
 */
public interface FunctionSigns {
    FunctionSign resolveFunctionSign(javax.xml.namespace.QName name, int arity);
}
