// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.w3c.xs;

/**
 * Names of schema load options.
 */
public final class LoadOptions {
    private LoadOptions() {}
    /** A later registered component of the same name replaces an earlier one. */
    public static final String OPTION_LAST_IN_WINS = "last-in-wins";
}
