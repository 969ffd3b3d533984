/*
 * Labels state codes for logs, with -1 as UNINITIALIZED. The codes come in groups by thousand: the
 * 1000s hold ACTIVE through STARTED, the 2000s ERROR, JEOPARDY and WARNING, the 3000s UNKNOWN
 * through SUSPENDED, the 4000s states ending in -ING, and the 5000s past-tense outcomes such as
 * DONE and CANCELLED. Within a group the round code carries the first label, e.g. 3000 is UNKNOWN
 * and 3004 is SUSPENDED. Lookup is exact, so 2500 prints as "2500".
 */
package com.tibco.pvm.infra.util.log.translators;

import com.tibco.pvm.util.PmCodeTranslator;

import java.util.Map;

public class IpmCodeTranslatorState extends IpmCodeTranslatorAbstract {

    public PmCodeTranslator.Type getType() {
        return PmCodeTranslator.Type.STATE;
    }

    @Override
    protected void initializeMap(Map<Integer, String> codeMap) {
        codeMap.put(-1, "UNINITIALIZED");

        codeMap.put(1000, "ACTIVE");
        codeMap.put(1001, "ENTERED");
        codeMap.put(1002, "EVALUATING");
        codeMap.put(1003, "EXITING");
        codeMap.put(1004, "STARTING");
        codeMap.put(1005, "STARTED");

        codeMap.put(2000, "ERROR");
        codeMap.put(2001, "JEOPARDY");
        codeMap.put(2002, "WARNING");

        codeMap.put(3000, "UNKNOWN");
        codeMap.put(3001, "WAITING");
        codeMap.put(3002, "SLEEPING");
        codeMap.put(3003, "NOTIFIED");
        codeMap.put(3004, "SUSPENDED");

        codeMap.put(4000, "SUSPENDING");
        codeMap.put(4001, "RESUMING");
        codeMap.put(4002, "COMPENSATING");
        codeMap.put(4003, "FAULTING");
        codeMap.put(4004, "CANCELLING");
        codeMap.put(4005, "STOPPING");
        codeMap.put(4006, "EXCLUDING");

        codeMap.put(5000, "DONE");
        codeMap.put(5001, "SKIPPED");
        codeMap.put(5002, "CANCELLED");
        codeMap.put(5003, "INSTALLED");
        codeMap.put(5004, "COMPENSATED");
        codeMap.put(5005, "FAULTED");
        codeMap.put(5006, "EXCLUDED");
    }
}
