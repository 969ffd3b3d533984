package com.tibco.pvm.api.taskcls;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

/**
 * The predefined task classes.
 *
 * <ul>
 * <li>{@link #BASE} - A normal task,</li>
 * <li>{@link #MULTI_INSTANCE} - A task that has multiple internal instances.</li>
 * </ul>
 * 
 * @see PmMultiInstanceTask
 */

public enum PmTaskClass implements PmCodedEnum
{
    /** A normal task. */
    BASE(0),
    
    /** 
     * A task that has multiple internal instances.
     * 
     * @see PmMultiInstanceTask
     */
    MULTI_INSTANCE(1);

    /**
     * Persisted code; BASE is 0 and MULTI_INSTANCE is 1, so existing values must not be
     * renumbered.
     */
    private final short m_code;

    PmTaskClass(int code)
    {
        m_code = (short)code;
    }
    
    @Override
    public short toCode()
    {
        return m_code;
    }
    
    /**
     * Inverse of toCode(), decoded through the shared PmEnumDecoder.
     */
    public static PmTaskClass fromCode(short code)
    {
        return PmEnumDecoder.fromCode(PmTaskClass.values(), code);
    }

}
