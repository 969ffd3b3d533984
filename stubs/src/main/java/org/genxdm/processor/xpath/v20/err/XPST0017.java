// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.err;

import javax.xml.namespace.QName;
import org.genxdm.xpath.v20.err.ExprException;

/**
 * Static error: no function of this name and arity.
 */
public class XPST0017 extends ExprException {
    private static final long serialVersionUID = 1L;
    public XPST0017(QName name, int arity) {
        super("XPST0017: no function " + name + " with " + arity + " argument(s)");
    }
}
