// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.processor.xslt;

import javax.xml.namespace.QName;
import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.functions.FunctionSign;

/**
 * The XSLT functions (current(), key(), document() ...) on top of a function group; Saxon provides them when it compiles a stylesheet.
 */
public class XSLTCompositeFunctionGroup implements FunctionGroup {
    public XSLTCompositeFunctionGroup(Object arg) { }
    @Override public String getNamespaceURI() { return "http://www.w3.org/2005/xpath-functions"; }
    @Override public FunctionSign resolveFunctionSign(QName name, int arity) {
        throw new UnsupportedOperationException("stand-in: not written yet");
    }
    @Override public Expr resolveFunctionImpl(QName name, Expr[] args) {
        throw new UnsupportedOperationException("stand-in: not written yet");
    }
}
