/*
 * Labels model event codes for logs, e.g. 3 prints as WU_EXIT and 91 as CHILD_CANCELLED; codes
 * missing from the table, such as 4, print as the number.
 */
package com.tibco.pvm.infra.util.log.translators;

import com.tibco.pvm.util.PmCodeTranslator;

import java.util.Map;

public class IpmCodeTranslatorModelEvent extends IpmCodeTranslatorAbstract {
    public PmCodeTranslator.Type getType() {
        return PmCodeTranslator.Type.MODEL_EVENT;
    }

    @Override
    protected void initializeMap(Map<Integer, String> codeMap) {
        codeMap.put(1, "WU_ENTER");
        codeMap.put(2, "WU_EVAL");
        codeMap.put(3, "WU_EXIT");
        codeMap.put(10, "WU_CANCEL");
        codeMap.put(90, "CHILD_DONE");
        codeMap.put(91, "CHILD_CANCELLED");
        codeMap.put(20, "EXTERNAL");
    }
}
