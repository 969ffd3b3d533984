// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.exceptions;

/**
 * A lexical form or atom that does not cast to the asked type.
 */
public class AtomCastException extends Exception {
    private static final long serialVersionUID = 1L;
    public AtomCastException(String message) { super(message); }
    public AtomCastException(String message, Throwable cause) { super(message, cause); }
}
