// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.fnop;

/**
 * Functions of one namespace.
 */
public interface FunctionGroup extends org.genxdm.xpath.v20.functions.FunctionImpls, org.genxdm.xpath.v20.functions.FunctionSigns {
    String getNamespaceURI();
}
