/*
 * Maps integer codes to text labels for logging, in both directions, from a table each subclass
 * fills once. Unknown codes print as their number, so fromCode(5) gives "5", and toCode matches
 * labels ignoring case, giving null when none match.
 */
package com.tibco.pvm.infra.util.log.translators;

import com.tibco.pvm.util.PmCodeTranslator;

import java.util.HashMap;
import java.util.Map;

public abstract class IpmCodeTranslatorAbstract implements PmCodeTranslator {

    private final Map<Integer, String> translations = new HashMap<>();

    /**
     * initializeMap runs from this constructor before subclass fields are set, so implementations
     * should only fill the given map.
     */
    protected IpmCodeTranslatorAbstract() {
        initializeMap(translations);
    }

    abstract protected void initializeMap(Map<Integer, String> codeMap);

    public String translate(int code) {
        return fromCode(code);
    }

    @Override
    public String fromCode(int code) {
        String translation = translations.get(code);
        return translation != null ? translation : String.valueOf(code);
    }

    public Integer toCode(String label) {
        for (Map.Entry<Integer, String> eventEntry : translations.entrySet()) {
            if (eventEntry.getValue().equalsIgnoreCase(label)) {
                return eventEntry.getKey();
            }
        }

        return null;
    }
}
