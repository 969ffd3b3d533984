// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xslt.v20;

/**
 * Compiles stylesheets.
 */
public interface TransformBuilder {
    void setFunctionImpls(String namespaceURI, org.genxdm.xpath.v20.functions.FunctionImpls impls);
    void setFunctionSigns(String namespaceURI, org.genxdm.xpath.v20.functions.FunctionSigns signs);
    void setErrorHandler(Object handler);
    Transform prepareTransform(java.io.Reader reader, java.net.URI systemId, Object resolver);
}
