package com.tibco.pvm.services.action.util;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public interface PmActionSpec {
    Type getType();
    Object getActionData();

    // the actual object may also be Coalesceable. See implementations for more details
    // write it so that we can reconstruct Coalesceable and Coalesce references to PmWorkUnit
    // and PmProcessDefinition

    public enum Type implements PmCodedEnum {
        NOTIFY(0),
        START_PROC(1);

        Type(int code) { m_code = (short) code; }
        @Override
        public short toCode() { return m_code; }
        public static Type fromCode(short code) { return PmEnumDecoder.fromCode(values(), code); }

        short m_code;
    }
}
