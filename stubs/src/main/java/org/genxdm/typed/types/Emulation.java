// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.types;

/**
 * Which XPath behaviour an expression follows: LEGACY is the XPath 1.0 compatible mode.
 */
public enum Emulation {
    LEGACY, MODERN;
}
