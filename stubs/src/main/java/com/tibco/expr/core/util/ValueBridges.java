// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.util;

/**
 * Factory of value bridges.
 */
public class ValueBridges {

    private static final ValueBridge TYPE_AGNOSTIC = new ValueBridge() {
    };

    private ValueBridges() {
    }

    /**
     * A bridge that passes values as they are, whatever their data type.
     */
    public static ValueBridge newTypeAgnosticBridge() {
        return TYPE_AGNOSTIC;
    }
}
