// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.exceptions;

/**
 * Schema processing stopped.
 */
public class AbortException extends Exception {
    private static final long serialVersionUID = 1L;
    public AbortException(String message) { super(message); }
    public AbortException(String message, Throwable cause) { super(message, cause); }
}
