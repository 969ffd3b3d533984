/*
 * Wraps one compiled XPath expression for a work unit so it can be evaluated repeatedly against
 * different scopes and survive Java serialization. The constructor looks up the work unit's genxdm
 * data environment and compiles the text with its namespace context and typed scope. eval builds a
 * fresh variable resolver per call, evaluates through the path helper and keeps the names that run
 * resolved. Only the URI, the text and three flags are serialized; readObject rebuilds the logger,
 * the data environment and the compiled expression from a context the stream supplies.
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

import org.slf4j.Logger;

public class IpmxGenxXPathExprImpl<V> implements PmxXPathExpr<V>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Work unit URI, used to find the work unit again when the object is deserialized.
     */
    private final String m_URI;

    private final String m_exprString;

    private final boolean m_extractDocElement;

    private final boolean m_convert;

    private final boolean m_legacy;

    /**
     * These transient fields are rebuilt by readObject and stay null when the stream supplies no
     * PmContextHolder.
     */
    private transient Logger logger;

    private transient List<String> resolvedVariables;

    private transient PmxGenxDataEnv dataEnv;

    private transient PmxExpr expr;

    public IpmxGenxXPathExprImpl(PmContext context, PmWorkUnit wu,
            String exprString, boolean extractDocElement, boolean convert,
            boolean legacy) {
        // Any failure, including the PmxException thrown for a missing environment, is rethrown
        // wrapped in one PmxException that carries the expression text.
        try {

            m_URI = wu.getId().getURI();
            m_exprString = exprString;
            m_extractDocElement = extractDocElement;
            m_convert = convert;
            m_legacy = legacy;

            dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, wu);

            logger = context.getSysContext().getLogger();
            if (dataEnv == null) {
                throw new PmxException(106010,
                        new Object[] { wu.getName(context) }, null);
            }

            // The fifth argument is a fixed false here, while convert and legacy come from the
            // caller.
            expr = dataEnv.getPathHelper().createPath(
                    dataEnv,
                    m_exprString,
                    dataEnv.getNamespaceContext(context, wu),
                    PmxTypedScopeManager.getTypedScope(context, wu), false,
                    convert, legacy);

        } catch (Exception e) {
            throw new PmxException(106018,
                    new Object[] { exprString }, e);
        }
    }

    /**
     * Null until eval has completed once; after that it reflects only the most recent successful
     * evaluation.
     */
    public List<String> getResolvedVariables() {
        return resolvedVariables;
    }

    public Object eval(Scope<V> scope) {
        try {

            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder(
                        "Evaluating the XPath expression ").append(m_exprString)
                        .toString());
            }

            // A new resolver per call keeps each evaluation's record of resolved variables
            // separate; the document-element flag becomes the resolver's isBpel switch.
            PmxVariableResolver resolver = new IpmxGenxVariableResolverImpl<V>(
                    dataEnv, scope, m_extractDocElement);

            Object result = dataEnv.getPathHelper().evaluate(expr, resolver);

            // Assigned only after evaluate returns, so a failed call leaves the previous list in
            // place.
            resolvedVariables = resolver.getResolvedVariables();

            return result;
        } catch (Exception e) {
            logger.error("Error evaluating xpath expression", e);
            throw new PmxException(106017,
                    new Object[] { m_exprString }, e);
        }
    }

    public String getExprRepresentation() {
        return m_exprString;
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();

        // Rebuilding needs both a URI and a stream that can supply a PmContext; the work unit is
        // then found again through that URI.
        if ((m_URI != null) && (in instanceof PmContextHolder)) {

            PmContext context = ((PmContextHolder) in).getContext();

            logger = context.getSysContext().getLogger();

            PmWorkUnit wu = (PmWorkUnit) context.getObjectFinder().findObject(
                    m_URI);
            dataEnv = (PmxGenxDataEnv) PmxDataEnvManager.getDataEnv(context, wu);
            if (dataEnv == null) {
                throw new PmxException(106010,
                        new Object[] { wu.getName(context) }, null);
            }

            expr = dataEnv.getPathHelper().createPath(
                    dataEnv,
                    m_exprString,
                    dataEnv.getNamespaceContext(context, wu),
                    PmxTypedScopeManager.getTypedScope(context, wu), false,
                    m_convert, m_legacy);
        }
    }
}
