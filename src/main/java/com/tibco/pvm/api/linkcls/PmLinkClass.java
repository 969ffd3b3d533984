/*
 * Link classes with fixed short codes; fromCode looks a code up through the shared enum decoder.
 */
package com.tibco.pvm.api.linkcls;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public enum PmLinkClass implements PmCodedEnum {
    DEPENDENCY(0),
    CONTROL_FLOW(1);

    private final short m_code;

    private PmLinkClass(int code) {
        // The code is narrowed to short; the codes used here, 0 and 1, fit in that range.
        m_code = (short) code;
    }

    @Override
    public short toCode() {
        return m_code;
    }

    public static PmLinkClass fromCode(short code) {
        return PmEnumDecoder.fromCode(values(), code);
    }
}
