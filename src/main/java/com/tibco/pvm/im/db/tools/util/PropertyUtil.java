/*
 * Loads a Properties file and turns string settings into typed values. Lenient parsing runs
 * through it: a value that fails to parse does not throw but falls back to a default, a minimum or
 * null, and only getRequiredProperty and loadProperties report problems. The Properties-based
 * getters read a key and then use the same parsing as the plain string overloads.
 */
package com.tibco.pvm.im.db.tools.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {
    private PropertyUtil() {
        // Private constructor to prevent instantiation
    }

    /**
     * Tries the path first as a classpath resource relative to this class's package (or absolute
     * with a leading slash), then as a file path. A missing file makes FileInputStream throw
     * FileNotFoundException, which arrives here as an IOException and is wrapped.
     */
    public static Properties loadProperties(String propertiesFile) {
        Properties properties = new Properties();
        try {
            InputStream resStream = PropertyUtil.class.getResourceAsStream(propertiesFile);
            InputStream propStream = resStream != null ?
                    resStream : new FileInputStream(propertiesFile);
            if (propStream == null) {
                throw new RuntimeException(String.format("Property file '%s' not found", propertiesFile));
            }
            // try-with-resources closes whichever stream was opened, even if load fails.
            try (InputStream in = propStream) {
                properties.load(in);
            }

            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Unable to load DbUtil properties", e);
        }
    }

    /**
     * A missing key always fails; a blank value fails only when nonEmpty is true, and then
     * whitespace-only text counts as blank.
     */
    public static String getRequiredProperty(Properties properties,
                                             String propertyName,
                                             boolean nonEmpty)
    {
        String value = properties.getProperty(propertyName);
        if (value == null) {
            throw new IllegalStateException(String.format("Property '%s' not specified", propertyName));
        }
        if (nonEmpty && value.trim().isEmpty()) {
            throw new IllegalStateException(String.format("Property '%s' cannot be empty", propertyName));
        }
        return value;
    }

    /**
     * When the key is absent the result is null and defaultValue is not used. When the value is
     * present but does not parse, defaultValue is parsed instead: "abc" with default "5" gives 5.
     * Surrounding spaces also make parsing fail, so "12 " falls back to the default.
     */
    public static Integer getIntegerProperty(Properties properties,
                                             String propertyName,
                                             String defaultValue)
    {
        String valStr = properties.getProperty(propertyName);
        Integer value = null;
        if (valStr != null) {
            try {
                value = Integer.valueOf(valStr);
            } catch (Exception e) {
                //Nothing to do
            }
            if (value == null && defaultValue != null) {
                try {
                    value = Integer.valueOf(defaultValue);
                } catch (Exception e) {
                    //Nothing to do
                }
            }
            return value;
        } else {
            return value;
        }
    }

    /**
     * Same rules as getIntegerProperty, with Long parsing.
     */
    public static Long getLongProperty(Properties properties,
                                       String propertyName,
                                       String defaultValue)
    {
        String valStr = properties.getProperty(propertyName);
        Long value = null;
        if (valStr != null) {
            try {
                value = Long.valueOf(valStr);
            } catch (Exception e) {
                //Nothing to do
            }
            if (value == null && defaultValue != null) {
                try {
                    value = Long.valueOf(defaultValue);
                } catch (Exception e) {
                    //Nothing to do
                }
            }
            return value;
        } else {
            return value;
        }
    }

    /**
     * The default is parsed with getBoolean, so it uses the same word rules. If the key is absent
     * or blank, that parsed default is returned: an absent key with default "yes" gives TRUE, and
     * with a null default gives null.
     */
    public static Boolean getBooleanProperty(Properties properties,
                                             String propertyName,
                                             String defaultValue)
    {
        return getBoolean(properties.getProperty(propertyName), getBoolean(defaultValue));
    }

    /**
     *
     * @param strValue
     * @param defaultValue
     * @return Integer
     */
    public static Integer getIntegerProperty(String strValue,
                                             String defaultValue)
    {
        // A null strValue makes Integer.valueOf throw NumberFormatException, which is caught, so
        // null input also falls through to the default.
        Integer value = null;
        try {
            value = Integer.valueOf(strValue);
        } catch (Exception e) {
            //Nothing to do
        }
        if (value == null && defaultValue != null) {
            try {
                value = Integer.valueOf(defaultValue);
            } catch (Exception e) {
                //Nothing to do
            }
        }
        return value;
    }

    /**
     *  Returns an Integer based on the String value passed in
     * @param strValue
     * @return Integer
     */
    public static Integer getInteger(String strValue) {
        Integer value = null;
        try {
            value = Integer.valueOf(strValue);
        } catch (Exception e) {
            //Nothing to do
        }
        return value;
    }

    /**
     *
     * @param strValue
     * @param defaultValue
     * @return Integer
     */
    public static Integer getInteger(String strValue,
                                     Integer defaultValue)
    {
        Integer value = getInteger(strValue);
        return value == null ? defaultValue : value;
    }

    /**
     *
     * @param strValue
     * @param minValue
     * @return Integer
     */
    public static Integer getIntegerMin(String strValue,
                                        Integer minValue)
    {
        // A value that does not parse returns minValue itself. A parsed value is raised to at
        // least minValue: "3" with min 5 gives 5, and "8" with min 5 gives 8.
        try {
            Integer value = Integer.valueOf(strValue);
            return getIntegerMin(value, minValue);
        } catch (Exception e) {
            return minValue;
        }
    }

    /**
     *
     * @param value
     * @param minValue
     * @return Integer
     */
    public static Integer getIntegerMin(Number value,
                                        Integer minValue)
    {
        if(value == null) {
            return minValue;
        }

        if(minValue == null) {
            return value.intValue();
        }

        // Number values are cut to int by intValue before the comparison, so 7.9 becomes 7.
        return Math.max(value.intValue(), minValue);
    }

    /**
     *
     * @param strValue
     * @return Long
     */
    public static Long getLong(String strValue) {
        Long value = null;
        try {
            value = Long.valueOf(strValue);
        } catch (Exception e) {
            //Nothing to do
        }

        return value;
    }

    /**
     *
     * @param strValue
     * @param defaultValue
     * @return Long
     */
    public static Long getLong(String strValue, Long defaultValue) {
        Long value = getLong(strValue);
        return value == null ? defaultValue : value;
    }

    /**
     *
     * @param strValue
     * @param minValue
     * @return Long
     */
    public static Long getLongMin(String strValue, Long minValue) {
        // Same clamping as getIntegerMin; text that does not parse, including null, returns
        // minValue.
        try {
            Long value = Long.valueOf(strValue);
            return getLongMin(value, minValue);
        } catch (Exception e) {
            return minValue;
        }
    }

    /**
     *
     * @param value
     * @param minValue
     * @return Long
     */
    public static Long getLongMin(Number value,
                                  Long minValue)
    {
        if (value == null) {
            return minValue;
        }

        if (minValue == null) {
            return value.longValue();
        }

        // intValue and longValue truncate, so a Double such as 2.5 compares as 2.
        return Math.max(value.longValue(), minValue);
    }

    /**
     *  Returns a Boolean based on the String value passed in
     * @param strValue
     * @return Boolean
     */
    public static Boolean getBoolean(String strValue) {
        // Null or blank input gives null, so that the two-argument overload can fall back to its
        // default.
        if (strValue == null || strValue.trim().isEmpty()) {
            return null;
        }

        String val = strValue.trim().toLowerCase();
        // The input is trimmed and compared ignoring case, so " Yes " gives TRUE. Any other
        // non-blank text, such as "1" or "y", gives FALSE rather than null.
        return "on".equals(val)
                || "yes".equals(val)
                || "enable".equals(val)
                || "true".equals(val);
    }

    /**
     *
     * @param strValue
     * @param defaultValue
     * @return Boolean
     */
    public static Boolean getBoolean(String strValue,
                                     Boolean defaultValue)
    {
        // The default applies only to null or blank input, never to unrecognised words, which give
        // FALSE.
        Boolean value = getBoolean(strValue);
        return value == null ? defaultValue : value;
    }
}
