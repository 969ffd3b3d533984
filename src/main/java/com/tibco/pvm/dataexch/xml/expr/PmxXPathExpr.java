package com.tibco.pvm.dataexch.xml.expr;

import com.tibco.expr.core.Expression;

import java.util.List;

/**
 * The PmxXPathExpr is a wrapper for the XML Expression that also reports
 * the variables it resolved.
 * 
 */
public interface PmxXPathExpr<V> extends Expression<V, Object, String> {

    /**
     * Lists the variable names this expression resolved.
     */
    public List<String> getResolvedVariables();

}
