// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.exceptions;

/**
 * A value that breaks a facet.
 */
public class FacetException extends Exception {
    private static final long serialVersionUID = 1L;
    public FacetException(String message) { super(message); }
    public FacetException(String message, Throwable cause) { super(message, cause); }
}
