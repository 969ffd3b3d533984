// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xslt.v20;

/**
 * A compiled stylesheet.
 */
public interface Transform {
    javax.xml.namespace.QName[] getArgumentNames();
    Transformer newTransformer();
}
