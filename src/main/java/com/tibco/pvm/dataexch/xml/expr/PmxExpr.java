/*
 * Read-only view of an expression's source text and its two kind flags.
 */
package com.tibco.pvm.dataexch.xml.expr;

public interface PmxExpr {
    
    String getStringExpression();
    
    boolean isXPath();
    
    boolean isLegacy();

}
