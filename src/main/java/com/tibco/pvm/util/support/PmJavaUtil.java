package com.tibco.pvm.util.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *  Java utility class
 *
 */
public class PmJavaUtil {
    /**
     * No Carriage returns
     */
    public static final int PPO_CR_NONE  = 0;

    /**
     * Carriage Return before printing
     */
    public static final int PPO_CR_START = 1;

    /**
     * Carriage Return after printing
     */
    public static final int PPO_CR_END   = 2;

    /**
     * Carriage return before and after printing of object
     */
    public static final int PPO_CR_BOTH  = 3;

    /**
     * Private constructor keeps this a static-only utility; it is never instantiated.
     */
    private PmJavaUtil() {}

    /**
     * Convert a string equivalent to Enum
     * @param values - the Enum array eg T.values();
     * @param name  - the Name of the enum
     * @return the Enum Value
     */
    public static <T extends Enum> T getEnum(T[] values, String name) {
        // A null name yields null rather than throwing, matching the no-match result below.
        if (name != null) {
            for (T en : values) {
                // Matching ignores case, so "system_local" resolves to SYSTEM_LOCAL; if two
                // constants differ only by case, the first in values() order wins.
                if (name.equalsIgnoreCase(en.name())) {
                    return en;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Utility Method to evaluate if an argument is non-empty
     * @param param the arguent
     * @param paramName the parameter name
     * @exception NullPointerException if the parameter is null
     * @exception IllegalArgumentException if the parameter is an empty string or contains only whitespace character
     */
    public static void nonEmptyParam(String param, String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format("Parameter '%s' cannot be null", paramName));
        } else if (param.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("Parameter '%s' cannot be empty String", paramName));
        }
    }

    /**
     * Utility method to evaluate if an argument is non-empty
     * @param param the argument
     * @param paramName  the parameter name
     * @exception NullPointerException if the parameter is null
     * @exception IllegalArgumentException if the array is empty
     */
    public static void nonEmptyParam(Object[] param, String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format("Parameter '%s' cannot be null", paramName));
        } else if (param.length == 0) {
            throw new IllegalArgumentException(String.format("Parameter '%s' cannot be empty", paramName));
        }
    }

    /**
     * Validate if an argument is non-null
     * @param param the argument
     * @param paramName the parameter name
     * @exception NullPointerException if the parameter is null
     */
    public static void nonNullParam(Object param, String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format("Parameter '%s' cannot be null", paramName));
        }
    }

    /**
     * Evaluate if an object is equal to another
     * @param obj1 first object
     * @param obj2 second object
     * @return true if these 2 objects are equal
     */
    public static boolean equals(Object obj1, Object obj2) {
        // The identity check covers both-null; a null obj1 with non-null obj2 is false without
        // calling equals.
        return (obj1 == obj2) || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * Sort a map and print the content out
     * @param map the Map Object
     * @param title the section title
     * @param options print options {@link #PPO_CR_BOTH}, {@link #PPO_CR_END}, {@link #PPO_CR_START}, = 0
     * @return the String representation of the hashMap
     */
    public static String prettyPrint(final Map<?,?> map, String title, final int options) {
        final StringBuilder sb = new StringBuilder();
        // Options are bit flags: PPO_CR_BOTH (3) sets both the START (1) and END (2) bits, so any
        // value with bit 1 adds a leading newline.
        if ((options & PPO_CR_START) > 0) {
            sb.append('\n');
        }
        if ((title != null) && !title.trim().isEmpty()) {
            sb.append('\n');
            sb.append(title);
            sb.append('\n');
        }

        // A null or empty map prints only the title and optional newlines.
        if ((map != null) && !map.isEmpty()) {
            // Map Iteration in java is not sorted.  So for display's sake we will sort this before printing
            Map<String,Object> keyMap = new TreeMap<String,Object>();
            for (Object key : map.keySet()) {
                // A null key throws NullPointerException here.
                keyMap.put(key.toString(), key);
            }

            //determine largest key name
            int len = 0;
            for (String key : keyMap.keySet()) {
                if (key.length() > len) {
                    len = key.length();
                }
            }

            // Width is the longest key plus one, so with a longest key "abc" the format becomes "
            // %-4s = %s\n".
            String format = new StringBuilder("     %-").append(len + 1).append("s = %s\n").toString();
            for (Map.Entry<String,Object> entry : keyMap.entrySet()) {
                // The value is looked up with the original key object, not its string form.
                sb.append(String.format(format, entry.getKey(), map.get(entry.getValue())));
            }
        }
        if ((options & PmJavaUtil.PPO_CR_END) > 0) {
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Sort a Collection and print the content out
     * @param list the Collection Object
     * @param title the title
     * @param options print options {@link #PPO_CR_BOTH}, {@link #PPO_CR_END}, {@link #PPO_CR_START}, = 0
     * @return the String representation of the object
     */
    public static String prettyPrint(final Collection<?> list, final String title, final int options) {
        final StringBuilder sb = new StringBuilder();
        if ((options & PPO_CR_START) > 0) {
            sb.append('\n');
        }
        if ((title != null) && !title.trim().isEmpty()) {
            sb.append('\n');
            sb.append(title);
            sb.append('\n');
        }

        if ((list != null) && !list.isEmpty()) {
            List<String> stringList = new ArrayList<String>(list.size());
            for (Object o : list) {
                // A null element throws NullPointerException here.
                stringList.add(o.toString());
            }

            // Sorting is on the string forms, so "10" sorts before "9".
            Collections.sort(stringList);
            for (Object item : stringList) {
                sb.append(String.format("     %s\n", item));
            }
            // The trailing newline is added only when the collection has items, unlike the map
            // version, which adds it even for an empty map.
            if ((options & PmJavaUtil.PPO_CR_END) > 0) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }


}
