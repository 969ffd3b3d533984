/*
 * Serializable wrapper around one XSLT transformation for a work unit: the constructor compiles
 * the stylesheet through the data environment's path helper, and eval runs it against a scope
 * through a fresh variable resolver. Each successful evaluation replaces the list of variables it
 * resolved. The XSLT log receives the stylesheet text at trace level and the serialized result at
 * debug level. Only the stylesheet text, the work unit URI and the document-element flag are
 * serialized; readObject recompiles the rest.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.Scope;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxTypedScopeManager;
import com.tibco.pvm.dataexch.xml.PmxVariableResolver;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExpr;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

public class IpmxGenxXsltExprImpl<V> implements PmxXPathExpr<V>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_xsltString;

    private final String m_URI;

    /**
     * Used twice per evaluation: as the resolver's isBpel switch and as the extract flag passed to
     * doXslTransform.
     */
    private final boolean m_extractDocElement;

    /**
     * Transient state is rebuilt in readObject and stays null when the stream supplies no
     * PmxContextHolder; this list is also null until eval first succeeds.
     */
    private transient List<String> resolvedVariables;

    private transient PmxGenxDataEnv dataEnv;

    private transient PmxExpr xslt;

    public IpmxGenxXsltExprImpl(PmContext context, PmWorkUnit wu,
            String xsltString, boolean extractDocElement) {
        // Failures, including the PmxException thrown for a missing environment, are rewrapped
        // with the stylesheet text.
        try {

            m_URI = wu.getId().getURI();
            m_xsltString = xsltString;
            m_extractDocElement = extractDocElement;

            dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, wu);
            if (dataEnv == null) {
                throw new PmxException(106010,
                        new Object[] { wu.getName(context) }, null);
            }

            xslt = dataEnv
                    .getPathHelper()
                    .createXslt(dataEnv, m_xsltString,
                            PmxTypedScopeManager.getTypedScope(context, wu));

        } catch (Exception e) {
            throw new PmxException(106018,
                    new Object[] { xsltString }, e);
        }
    }

    public Object eval(Scope<V> scope) {

        Object result;

        try {
            if (dataEnv.getXsltLog().isTraceEnabled()) {
                dataEnv.getXsltLog().trace("Performing XSL Transformation:");
                dataEnv.getXsltLog().trace(m_xsltString);
            }

            PmxVariableResolver resolver = new IpmxGenxVariableResolverImpl<V>(
                    dataEnv, scope, m_extractDocElement);

            result = dataEnv.getPathHelper().doXslTransform(xslt, resolver,
                    m_extractDocElement, null);

            // Set only after a successful transform, so a failed run keeps the earlier list.
            resolvedVariables = resolver.getResolvedVariables();

        } catch (Exception e) {
            // The failure is logged at debug level only, then rethrown wrapped so the caller still
            // sees it.
            dataEnv.getXsltLog().debug("Error during XSL transformation", e);
            throw new PmxException(106027,
                    new Object[] { m_xsltString }, e);
        }

        // The result is serialized only when debug logging is on; a serialization failure is
        // logged, and the result is still returned.
        if (dataEnv.getXsltLog().isDebugEnabled()) {
            try {
                String resultStr = dataEnv.serializeNode(result, false);
                dataEnv.getXsltLog()
                        .debug("XSL Transformation result:");
                dataEnv.getXsltLog().debug(resultStr);
            } catch (PmxException e) {
                // no problem, just log
                dataEnv.getXsltLog().error("Error serializing node", e);
            }
        }

        return result;
    }

    public List<String> getResolvedVariables() {
        return resolvedVariables;
    }

    public String getExprRepresentation() {
        return m_xsltString;
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();

        // Unlike the XPath wrapper, no logger is restored here; all logging goes through the data
        // environment's XSLT log.
        if ((m_URI != null) && (in instanceof PmContextHolder)) {

            PmContext context = ((PmContextHolder) in).getContext();
            PmWorkUnit wu = (PmWorkUnit) context.getObjectFinder().findObject(
                    m_URI);
            dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, wu);

            if (dataEnv == null) {
                throw new PmxException(106010,
                        new Object[] { wu.getName(context) }, null);
            }

            xslt = dataEnv
                    .getPathHelper()
                    .createXslt(dataEnv, m_xsltString,
                            PmxTypedScopeManager.getTypedScope(context, wu));
        }
    }

}
