// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.err;

/**
 * An error in compiling or evaluating an expression (unchecked).
 */
public class ExprException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public ExprException(String message) { super(message); }
    public ExprException(String message, Throwable cause) { super(message, cause); }
    public ExprException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
}
