/*
 * Lists the two process execution modes as codes 1 and 2, stored as shorts.
 */
package com.tibco.pvm.api;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

/**
 * Process Execution Mode.
 */
public enum PmExecMode implements PmCodedEnum {
    PERSISTENT(1),
    IN_MEMORY(2),
    ;

    private final short m_code;

    PmExecMode(int code) {
        m_code = (short) code;
    }

    public short toCode() {
        return m_code;
    }

    /**
     * fromCode accepts an int, so callers can pass a widened short code directly.
     */
    public static PmExecMode fromCode(int code) {
        return PmEnumDecoder.fromCode(PmExecMode.values(), code);
    }
}
