package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

/**
 * An enum indicating the different statuses a request item can have
 */
public enum ImDbRequestStatus implements PmCodedEnum
{
    /**
     * These codes are stored in the STATUS column and inlined into SQL text. Changing one changes
     * the meaning of existing rows.
     */
    READY(0x00),
    ACQUIRED(0x01), // granted
    DONE(0x02),     // disposed
    STANDBY(0x03),  // not active
    NOT_READY(0x04)
    ;

    private final short m_code;

    ImDbRequestStatus(int code)
    {
        m_code = (short) code;
    }

    public short toCode()
    {
        return m_code;
    }

    /**
     * Decodes a stored STATUS value back to its constant.
     */
    public static ImDbRequestStatus fromCode(short code)
    {
        return PmEnumDecoder.fromCode(values(), code);
    }
}
