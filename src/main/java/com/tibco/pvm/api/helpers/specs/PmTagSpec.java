/*
 * An operator plus tag codes selecting which child tasks count.
 */
package com.tibco.pvm.api.helpers.specs;

public interface PmTagSpec {

    OP getOperator();

    short[] getTags();

    enum OP {

        EQUAL,
        NOT_EQUAL
    }

}
