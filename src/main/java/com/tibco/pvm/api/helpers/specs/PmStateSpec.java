/*
 * An operator plus state codes that together select task states.
 */
package com.tibco.pvm.api.helpers.specs;

public interface PmStateSpec {

    OP getOperator();

    short[] getStates();

    enum OP {
        EQUAL,
        RANGE,
        LESS_THAN,
        GREATER_THAN,
        IN
    }

}
