/*
 * Compiles an XSLT stylesheet once, using the data environment's typed context, schema resolver
 * and XPath function groups, and keeps the compiled transform, its argument names and a language
 * toolkit for running it. Compilation failures, whether thrown or collected by the error catcher,
 * surface as a PmxException that carries the stylesheet text. Callers get a new Transformer per
 * run from getTransformer and a toolkit bound to their variable resolver from getLanguageToolkit.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.genxdm.processor.xslt.XSLTransformBuilder;
import com.tibco.genxdm.processor.xslt.XSLTransformBuilderErrorCatcher;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.io.StringReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.xpath.v20.LanguageToolkit;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xslt.v20.Transform;
import org.genxdm.xslt.v20.TransformBuilder;
import org.genxdm.xslt.v20.Transformer;

public class IpmxGenxXslt implements PmxExpr {

    private final PmxGenxDataEnv dataEnv;

    private final String stringExpr;

    private final Transform transform;

    private final IpmxGenxExprContextStatic contextStatic;

    private final LanguageToolkit languageToolkit;

    private final QName[] argNames;

    public IpmxGenxXslt(PmxGenxDataEnv dataEnv, String stringExpr,
            TypedScope typedScope) {
        this.dataEnv = dataEnv;
        this.stringExpr = stringExpr;

        TransformBuilder builder = new XSLTransformBuilder(
                dataEnv.getDefaultTypedContext(),
                dataEnv.getXSLTSchemaResolver());

        List<FunctionGroup> functions = dataEnv.getXPathFunctions();

        // Each function group is registered under its namespace URI for both implementations and
        // signatures, so calls in that namespace resolve to the group.
        if ((functions != null) && (!functions.isEmpty())) {
            for (FunctionGroup g : functions) {
                builder.setFunctionImpls(g.getNamespaceURI(), g);
                builder.setFunctionSigns(g.getNamespaceURI(), g);
            }
        }

        XSLTransformBuilderErrorCatcher catcher = new XSLTransformBuilderErrorCatcher();
        builder.setErrorHandler(catcher);
        try {
            // The data environment's process URI serves as the stylesheet's base URI; a malformed
            // URI string fails here and is wrapped like any other compile error.
            transform = builder.prepareTransform(
                    new StringReader(stringExpr),
                    new URI(dataEnv.getProcesURI()), null);

            argNames = transform.getArgumentNames();
        } catch (Exception e) {
            throw new PmxException(106026,
                    new Object[] { stringExpr }, e);
        }

        // Errors reported to the catcher are checked only after prepareTransform returns. A single
        // error becomes the cause as is; several are joined with no separator, so messages "A" and
        // "B" give "AB".
        if (!catcher.errors.isEmpty()) {
            Exception e;
            if (catcher.errors.size() == 1) {
                e = (Exception) catcher.errors.get(0);
            } else {
                StringBuffer buff = new StringBuffer();
                for (Iterator<ExprException> iter = catcher.errors.iterator(); iter
                        .hasNext();) {
                    buff.append(iter.next().getLocalizedMessage());
                }
                e = new Exception(buff.toString());
            }
            throw new PmxException(106026,
                    new Object[] { stringExpr }, e);

        }
        // The toolkit built here has no resolver and is shared by every call that passes none.
        this.contextStatic = new IpmxGenxExprContextStatic(dataEnv, typedScope,
                null, false);
        this.languageToolkit = new IpmxGenxLanguageToolkitImpl(contextStatic,
                dataEnv, null);
    }

    /**
     * Each call asks the compiled Transform for a new Transformer; the Transform itself is reused.
     */
    public Transformer getTransformer() {
        return transform.newTransformer();
    }

    public QName[] getArgs() {
        return argNames;
    }

    public LanguageToolkit getLanguageToolkit(
            IpmxGenxVariableResolver variableResolver) {

        if (variableResolver == null) {
            return languageToolkit;
        }
        // A resolver-bound toolkit is built per call and reuses the shared static context.
        return new IpmxGenxLanguageToolkitImpl(contextStatic, dataEnv,
                variableResolver);

    }

    public String getStringExpression() {
        return stringExpr;
    }

    public PmxNamespaceContext getNamespaceContext() {
        return null;
    }

    public boolean isXPath() {
        return false;
    }

    public boolean isLegacy() {
        return false;
    }

}
