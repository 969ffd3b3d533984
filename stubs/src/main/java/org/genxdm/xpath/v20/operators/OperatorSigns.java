// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.operators;

/**
 * Supplies operator signatures.
 */
public interface OperatorSigns {
    OperatorSign resolveOperatorSign(javax.xml.namespace.QName op);
}
