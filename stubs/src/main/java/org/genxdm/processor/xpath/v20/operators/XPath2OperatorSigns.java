// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.operators;

import javax.xml.namespace.QName;
import org.genxdm.xpath.v20.operators.OperatorSign;
import org.genxdm.xpath.v20.operators.OperatorSigns;

/**
 * The XPath 2.0 operator signatures: expressions are compiled whole by Saxon, so none is resolved one by one.
 */
public class XPath2OperatorSigns implements OperatorSigns {
    @Override public OperatorSign resolveOperatorSign(QName op) {
        return null; // Saxon compiles the operators with the whole expression
    }
}
