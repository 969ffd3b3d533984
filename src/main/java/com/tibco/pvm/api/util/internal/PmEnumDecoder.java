package com.tibco.pvm.api.util.internal;

/**
 * A PMAQL utility class that provides an efficient way of unmarshalling coded enumerated values.
 */
public class PmEnumDecoder {
    private PmEnumDecoder() {
    }

    /**
     * Takes a list of enumerations and a code value to find and return the enumeration information associated with the given code.
     * @param codedEnums list of enumerations to search
     * @param code	value to search for
     * @param <E> enumerated type
     * @return enumerated value, null if not found
     */
    public static <E extends PmCodedEnum> E fromCode(E[] codedEnums, int code) {
    	// Linear scan over the given array; the first element whose code matches wins, so
    	// duplicate codes resolve to the earlier entry. An empty array yields null.
    	E theEnum = null;
        for(E anenum : codedEnums) {
            // The int argument is compared against the widened short code, so a value outside the
            // short range never matches.
            if (code == anenum.toCode()) {
                theEnum = anenum;
                break;
            }
        }
        return theEnum;
    }
}
