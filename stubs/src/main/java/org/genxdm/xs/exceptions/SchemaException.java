// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.exceptions;

/**
 * An error found in a schema or in validating against one.
 */
public class SchemaException extends Exception {
    private static final long serialVersionUID = 1L;
    public SchemaException(String message) { super(message); }
    public SchemaException(String message, Throwable cause) { super(message, cause); }
}
