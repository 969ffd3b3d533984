/*
 * Declares how expressions are built and run: createPath and createXslt turn an expression string
 * into a PmxExpr, evaluate runs one against a context object or a variable resolver, and
 * doXslTransform applies one to a caller-typed style argument.
 */
package com.tibco.pvm.dataexch.xml.expr;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxVariableResolver;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;

public interface IpmxPathHelper {

    PmxExpr createPath(PmxDataEnv dataEnv, String expr, PmxNamespaceContext nsCtxt,
            TypedScope scope, boolean useXPath, boolean checkType, boolean checkSyntax);
    
    PmxExpr createXslt(PmxDataEnv dataEnv, String expr, TypedScope scope);

    <N, A> Object evaluate(PmxExpr expression, Object ctxt);
    
    <N, A> Object evaluate(PmxExpr expression, PmxVariableResolver variableResolver);

    <N, A, N1, A1> N1 doXslTransform(PmxExpr expr, PmxVariableResolver varResolver, boolean validate, N1 style);

}
