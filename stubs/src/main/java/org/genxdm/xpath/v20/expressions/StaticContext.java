// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import java.net.URI;
import javax.xml.namespace.QName;
import org.genxdm.typed.types.Emulation;
import org.genxdm.xpath.v20.functions.FunctionSign;

/**
 * The static context of compiling: namespaces, functions, emulation.
 */
public interface StaticContext {
    String getNamespace(String prefix);
    boolean isCompatibleMode();
    Emulation getEmulation();
    URI getBaseURI();
    String getDefaultNamespaceForFunctionNames();
    FunctionSign resolveFunctionSign(QName name, int arity);
    Expr resolveFunctionImpl(QName name, Expr[] args);
}
