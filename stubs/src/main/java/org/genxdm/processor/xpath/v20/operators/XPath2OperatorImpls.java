// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.operators;

import javax.xml.namespace.QName;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.operators.OperatorImpls;

/**
 * The XPath 2.0 operator implementations: expressions are compiled whole by Saxon, so none is resolved one by one.
 */
public class XPath2OperatorImpls implements OperatorImpls {
    public XPath2OperatorImpls(XPath2OperatorResolver resolver) { }
    @Override public Expr resolveOperatorImpl(QName op, Expr left, Expr right) {
        return null; // Saxon compiles the operators with the whole expression
    }
}
