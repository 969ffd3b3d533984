// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.exceptions;

/**
 * A value not valid for a simple type.
 */
public class DatatypeException extends Exception {
    private static final long serialVersionUID = 1L;
    public DatatypeException(String message) { super(message); }
    public DatatypeException(String message, Throwable cause) { super(message, cause); }
}
