// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.processor.xslt;

import java.io.Reader;
import java.net.URI;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import org.genxdm.io.Resolver;
import org.genxdm.processor.xpath.v20.ProjectFunctionLibrary;
import org.genxdm.processor.xpath.v20.SaxonBridge;
import org.genxdm.processor.xpath.v20.factories.DefaultStaticContext;
import org.genxdm.typed.TypedContext;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.functions.FunctionImpls;
import org.genxdm.xpath.v20.functions.FunctionSigns;
import org.genxdm.xslt.v20.SchemaResolver;
import org.genxdm.xslt.v20.Transform;
import org.genxdm.xslt.v20.TransformBuilder;

/**
 * Compiles XSLT stylesheets with Saxon. Compile errors go to the error handler when it is an
 * {@link XSLTransformBuilderErrorCatcher} (prepareTransform then returns a transform that cannot
 * run), otherwise they are thrown. Documents named by xsl:import, xsl:include and document() are
 * read through the given {@link Resolver}, or the typed context's default resolver. The registered
 * function groups are a function library of the stylesheet, as for XPath expressions; their calls
 * evaluate in the dynamic context that the transform's language toolkit makes.
 * Not supported: the schema resolver (xsl:import-schema needs a schema-aware processor).
 */
public class XSLTransformBuilder implements TransformBuilder {
    static final Processor PROCESSOR = SaxonBridge.PROCESSOR;

    private final TypedContext<?, ?> tcx;
    private final DefaultStaticContext functions = new DefaultStaticContext();
    private Object errorHandler;
    public XSLTransformBuilder(TypedContext<?, ?> tcx, SchemaResolver resolver) { this.tcx = tcx; }
    @Override public void setFunctionImpls(String namespaceURI, FunctionImpls impls) { functions.setFunctionImpls(namespaceURI, impls); }
    @Override public void setFunctionSigns(String namespaceURI, FunctionSigns signs) { functions.setFunctionSigns(namespaceURI, signs); }
    @Override public void setErrorHandler(Object handler) { this.errorHandler = handler; }

    @Override public Transform prepareTransform(Reader reader, URI systemId, Object resolver) {
        XsltCompiler compiler = PROCESSOR.newXsltCompiler();
        final XSLTransformBuilderErrorCatcher catcher = errorHandler instanceof XSLTransformBuilderErrorCatcher
                ? (XSLTransformBuilderErrorCatcher) errorHandler : new XSLTransformBuilderErrorCatcher();
        compiler.setErrorReporter(err -> {
            if (!err.isWarning()) {
                String where = err.getLocation() != null && err.getLocation().getLineNumber() > 0
                        ? " (line " + err.getLocation().getLineNumber() + ")" : "";
                catcher.errors.add(new ExprException(err.getMessage().trim() + where, err.getCause()));
            }
        });
        URIResolver uriResolver = uriResolver(resolver);
        if (uriResolver != null) compiler.setURIResolver(uriResolver);
        SaxonBridge.STYLESHEET_FUNCTIONS.set(new ProjectFunctionLibrary(functions));
        try {
            XsltExecutable exe = compiler.compile(new StreamSource(reader, systemId == null ? null : systemId.toString()));
            return new SaxonTransform(exe, uriResolver);
        } catch (SaxonApiException e) {
            if (catcher == errorHandler && !catcher.errors.isEmpty()) return new SaxonTransform(null, null);
            if (!catcher.errors.isEmpty()) throw catcher.errors.get(0);
            throw new ExprException(e.getMessage(), e);
        } finally {
            SaxonBridge.STYLESHEET_FUNCTIONS.remove();
        }
    }

    /** The resolver passed in, else the typed context's default one; null leaves Saxon's own. */
    private URIResolver uriResolver(Object resolver) {
        Resolver r = resolver instanceof Resolver ? (Resolver) resolver
                : tcx != null && tcx.getProcessingContext() != null ? tcx.getProcessingContext().getDefaultResolver() : null;
        if (r == null) return null;
        final Resolver res = r;
        return (href, base) -> {
            try {
                URI uri = base == null || base.isEmpty() ? new URI(href) : new URI(base).resolve(href);
                return new StreamSource(res.resolveInputStream(uri), uri.toString());
            } catch (Exception e) {
                throw new javax.xml.transform.TransformerException(e.getMessage(), e);
            }
        };
    }
}
