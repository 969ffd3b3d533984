/*
 * Adds a lifetime to the id and spec of PmAction. The lifetime is an enum with a short code, which
 * fromCode turns back into a constant through PmEnumDecoder.
 */
package com.tibco.pvm.services.action.manual;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;
import com.tibco.pvm.services.action.util.PmAction;

public interface PmManualAction extends PmAction {
    LifeTime getLifeTime();

    public static enum LifeTime implements PmCodedEnum {
        EXECUTE_ONCE(0),
        PERMANENT(1);

        /**
         * The int argument is narrowed to short, and the codes 0 and 1 fit unchanged.
         */
        LifeTime(int code) { m_code = (short) code; }
        @Override
        public short toCode() { return m_code; }
        public static LifeTime fromCode(short code) { return PmEnumDecoder.fromCode(values(), code); }

        short m_code;
    }
}
