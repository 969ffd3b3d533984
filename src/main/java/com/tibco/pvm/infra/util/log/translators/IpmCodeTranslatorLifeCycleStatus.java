/*
 * Labels life-cycle status codes for logs, e.g. 100 prints as ACTIVE and toCode("halted") gives
 * 300. Codes do not follow the order of the life cycle, and unlisted ones such as 150 print as the
 * number; the order of the puts has no effect because the map is keyed by code.
 */
package com.tibco.pvm.infra.util.log.translators;

import com.tibco.pvm.util.PmCodeTranslator;

import java.util.Map;

public class IpmCodeTranslatorLifeCycleStatus extends IpmCodeTranslatorAbstract {

    public PmCodeTranslator.Type getType() {
        return PmCodeTranslator.Type.LIFECYCLE_STATUS;
    }

    @Override
    protected void initializeMap(Map<Integer, String> codeMap) {
        codeMap.put(0, "NOT_STARTED");
        codeMap.put(50, "STARTING");
        codeMap.put(320, "RESUMING");
        codeMap.put(100, "ACTIVE");

        codeMap.put(310, "SUSPENDING");
        codeMap.put(200, "SUSPENDED");
        codeMap.put(340, "HALTING");
        codeMap.put(300, "HALTED");
        codeMap.put(410, "CANCELLING");
        codeMap.put(600, "CANCELLED");
        codeMap.put(420, "COMPLETING");
        codeMap.put(500, "COMPLETED");
        codeMap.put(430, "FAILING");
        codeMap.put(700, "FAILED");
        codeMap.put(330, "RESTARTING");
    }
}
