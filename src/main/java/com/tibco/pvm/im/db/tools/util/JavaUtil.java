package com.tibco.pvm.im.db.tools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JavaUtil {
    /**
     * Indicates that no carriage returns should be added.
     */
    public static final int PPO_CR_NONE = 0;

    /**
     * Indicates that a carriage return should be added at the start of the pretty print.
     */
    public static final int PPO_CR_START = 1;

    /**
     * Indicates that a carriage return should be added at the end of the pretty print.
     */
    public static final int PPO_CR_END = 1 << 1;

    /**
     * Indicates that a carriage return should be added at both the start and the end of the pretty print.
     */
    public static final int PPO_CR_BOTH = PPO_CR_START | PPO_CR_END;

    private JavaUtil() {
        //Nothing to do
    }

    /**
     * Matches name() ignoring case, and the first match in array order wins. A null value or no
     * match gives null.
     */
    public static <T extends Enum> T getEnum(T[] enums, String value) {
        if (value != null) {
            for (T e : enums) {
                if (value.equalsIgnoreCase(e.name())) {
                    return e;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Whitespace-only counts as empty. Null throws NullPointerException, and blank throws
     * IllegalArgumentException.
     */
    public static void nonEmptyParam(String param, String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format(
                    "Parameter '%s' cannot be null", paramName));
        }
        if (param.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "Parameter '%s' cannot be empty String", paramName));
        }
    }

    /**
     * Only the length is checked; null elements pass.
     */
    public static void nonEmptyParam(Object param[], String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format(
                    "Parameter '%s' cannot be null", paramName));
        }
        if (param.length == 0) {
            throw new IllegalArgumentException(String.format(
                    "Parameter '%s' cannot be empty", paramName));
        }
    }

    public static void nonNullParam(Object param, String paramName) {
        if (param == null) {
            throw new NullPointerException(String.format(
                    "Parameter '%s' cannot be null", paramName));
        }
    }

    /**
     * Prettifies a provided map into a String.
     *
     * @param map     The Map to prettify.
     * @param title   The Title for the Map.
     * @param options Options indicating how to print the map.
     * @return The inputs prettified as a String.
     */
    public static String prettyPrint(Map<?, ?> map, String title, int options) {
        StringBuilder sb = new StringBuilder();
        if ((options & JavaUtil.PPO_CR_START) > 0) {
            sb.append('\n');
        }
        if (title != null && !title.trim().isEmpty()) {
            sb.append('\n').append(title).append('\n');
        }
        if (map != null && !map.isEmpty()) {
            // Sorted by toString(). Keys with equal string forms collapse to the last one seen,
            // and a null key throws.
            Map<String, Object> keyMap = new TreeMap<String, Object>();
            for (Object key : map.keySet()) {
                keyMap.put(key.toString(), key);
            }
            int len = 0;
            for (String key : keyMap.keySet()) {
                if (key.length() > len) {
                    len = key.length();
                }
            }
            // The column width is the longest key plus one. With keys "a" and "host" the format is
            // "     %-5s = %s\n".
            String format = new StringBuilder("     %-").append(len + 1).append("s = %s\n").toString();

            for (Map.Entry<String, Object> entry : keyMap.entrySet()) {
                // Values are fetched with the original key object, not its string form.
                sb.append(String.format(format, entry.getKey(), map.get(entry.getValue())));
            }
        }
        if ((options & JavaUtil.PPO_CR_END) > 0) {
            sb.append('\n');
        }
        return sb.toString();
    }
    /**
     * Prettifies a provided collection into a String.
     *
     * @param list     The Collection to prettify.
     * @param title    The Title for the Collection.
     * @param options Options indicating how to print the Collection.
     * @return The inputs prettified as a String.
     */
    public static String prettyPrint(Collection<?> list, String title, int options) {
        StringBuilder sb = new StringBuilder();
        if ((options & JavaUtil.PPO_CR_START) > 0) {
            sb.append('\n');
        }
        if (title != null && !title.trim().isEmpty()) {
            sb.append('\n').append(title).append('\n');
        }
        if (list != null && !list.isEmpty()) {
            List<String> stringList = new ArrayList<>(list.size());
            for (Object o : list) {
                stringList.add(o.toString());
            }
            Collections.sort(stringList);
            for (Object item : stringList) {
                sb.append(String.format("     %s\n", item));
            }

            if ((options & JavaUtil.PPO_CR_END) > 0) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
