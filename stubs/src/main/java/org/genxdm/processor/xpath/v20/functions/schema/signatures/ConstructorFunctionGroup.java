// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.functions.schema.signatures;

import javax.xml.namespace.QName;
import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.functions.FunctionSign;

/**
 * The xs: constructor functions (xs:int(...) etc.); Saxon provides them when it compiles, so this group resolves none itself.
 */
public class ConstructorFunctionGroup implements FunctionGroup {
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    @Override public String getNamespaceURI() { return XS; }
    /** Null: Saxon resolves xs: constructors itself when it compiles. */
    @Override public FunctionSign resolveFunctionSign(QName name, int arity) { return null; }
    /** Null: Saxon resolves xs: constructors itself when it compiles. */
    @Override public Expr resolveFunctionImpl(QName name, Expr[] args) { return null; }
}
