// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.exceptions;

/**
 * Writing a node out failed.
 */
public class XdmMarshalException extends Exception {
    private static final long serialVersionUID = 1L;
    public XdmMarshalException(String message, Throwable cause) { super(message, cause); }
}
