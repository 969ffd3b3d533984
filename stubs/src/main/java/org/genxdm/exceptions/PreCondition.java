// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.exceptions;

/**
 * Argument checks.
 */
public final class PreCondition {
    private PreCondition() {}
    public static void assertArgumentNotNull(Object arg, String name) {
        if (arg == null) throw new IllegalArgumentException(name + " must not be null");
    }
}
