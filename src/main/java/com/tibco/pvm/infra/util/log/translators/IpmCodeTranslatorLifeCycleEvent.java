/*
 * Labels life-cycle event codes for logs. Lookup is exact, not by bits: 4 gives RESUME, but a
 * combined value such as 5 has no entry and prints as "5".
 */
package com.tibco.pvm.infra.util.log.translators;

import com.tibco.pvm.util.PmCodeTranslator;

import java.util.Map;

public class IpmCodeTranslatorLifeCycleEvent extends IpmCodeTranslatorAbstract {

    public PmCodeTranslator.Type getType() {
        return PmCodeTranslator.Type.LIFECYCLE_EVENT;
    }

    @Override
    protected void initializeMap(Map<Integer, String> codeMap) {
        codeMap.put(1, "START");
        codeMap.put(2, "SUSPEND");
        codeMap.put(4, "RESUME");
        codeMap.put(8, "RESTART");
        codeMap.put(3, "HALT");
        codeMap.put(16, "CANCEL");
        codeMap.put(32, "COMPLETE");
        codeMap.put(64, "FAIL");
    }
}
