/*
 * Static helpers that turn configuration strings into typed values, either raw or looked up in a
 * Properties. Parse failures are swallowed and fall back to a default or a minimum instead of
 * throwing; only getRequiredProperty throws, with IllegalStateException. The String-based min
 * helpers parse the text and then delegate to the Number-based ones. The interval helpers all
 * start from getInterval's letter-plus-number format.
 */
package com.tibco.pvm.infra.util.prop;

import com.tibco.pvm.util.config.PmInterval;

import java.util.Properties;

public class IpmPropertyUtil {

    private IpmPropertyUtil() {
    }

    /**
     * validateNotEmpty also rejects values made only of whitespace, but the value returned is not
     * trimmed.
     */
    public static String getRequiredProperty(Properties props, String key, boolean validateNotEmpty) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new IllegalStateException(String.format("Property '%s' not specified", key));
        }

        if (validateNotEmpty && value.trim().isEmpty()) {
            throw new IllegalStateException(String.format("Property '%s' cannot be empty", key));
        }

        return value;
    }

    /**
     * An unparsable stored value falls through to the default, e.g. "abc" with default "5" gives
     * 5. If the default is also unparsable or null, the result is null.
     */
    public static Integer getIntegerProperty(Properties props, String key, String defaultVal) {
        Integer value = null;
        String valStr = props.getProperty(key);
        if (valStr != null) {
            try {
                value = Integer.valueOf(valStr);
            } catch (Exception e) {
            }
        }
        if (value == null && defaultVal != null) {
            try {
                value = Integer.valueOf(defaultVal);
            } catch (Exception e) {
            }
        }
        return value;
    }

    public static Long getLongProperty(Properties props, String key, String defaultVal) {
        Long value = null;
        String valStr = props.getProperty(key);
        if (valStr != null) {
            try {
                value = Long.valueOf(valStr);
            } catch (Exception e) {
            }
        }
        if (value == null && defaultVal != null) {
            try {
                value = Long.valueOf(defaultVal);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Any present, non-blank value decides the result, because getBoolean maps everything outside
     * its four true words to false. Only a missing or blank value uses the default.
     */
    public static Boolean getBooleanProperty(Properties props, String key, String defaultVal) {
        String strValue = props.getProperty(key);
        Boolean defaultBool = getBoolean(defaultVal);
        return getBoolean(strValue, defaultBool);
    }

    /**
     * A null strValue fails inside Integer.valueOf and the exception is caught, so it reaches the
     * default branch like any unparsable text.
     */
    public static Integer getIntegerProperty(String strValue, String defaultVal) {
        Integer value = null;
        try {
            value = Integer.valueOf(strValue);
        } catch (Exception e) {
        }
        if (value == null && defaultVal != null) {
            try {
                value = Integer.valueOf(defaultVal);
            } catch (Exception e) {
            }
        }
        return value;
    }

    public static Integer getInteger(String strValue) {
        Integer value = null;
        try {
            value = Integer.valueOf(strValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static Integer getInteger(String strValue, Integer defaultValue) {
        Integer value = getInteger(strValue);
        return value == null ? defaultValue : value;
    }

    /**
     * Unparsable or null text returns minValue itself, which may be null. Otherwise the parsed
     * value is raised to the minimum, e.g. "3" with minimum 10 gives 10.
     */
    public static Integer getIntegerMin(String strValue, Integer minValue) {
        try {
            return getIntegerMin(Integer.valueOf(strValue), minValue);
        } catch (Exception e) {
            return minValue;
        }
    }

    public static Integer getIntegerMin(Number value, Integer minValue) {
        if (value == null) {
            return minValue;
        }
        // A null minimum means no lower bound. intValue truncates fractional Numbers and narrows
        // longs.
        return minValue == null ? value.intValue() : Math.max(value.intValue(), minValue);
    }

    public static Long getLong(String strValue) {
        Long value = null;
        try {
            value = Long.valueOf(strValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static Long getLong(String strValue, Long defaultValue) {
        Long value = getLong(strValue);
        return value == null ? defaultValue : value;
    }

    /**
     * Same rule as getIntegerMin, applied to longs: a failed parse yields minValue, possibly null.
     */
    public static Long getLongMin(String strValue, Long minValue) {
        try {
            return getLongMin(Long.valueOf(strValue), minValue);
        } catch (Exception e) {
            return minValue;
        }
    }

    public static Long getLongMin(Number value, Long minValue) {
        if (value == null) {
            return minValue;
        }
        return minValue == null ? value.longValue() : Math.max(value.longValue(), minValue);
    }

    /**
     * Matching is case-insensitive after trimming, so " Yes " is true, while "1" or "maybe" give
     * false rather than null.
     */
    public static Boolean getBoolean(String strValue) {
        if (strValue == null || strValue.trim().isEmpty()) {
            return null;
        }
        String val = strValue.trim().toLowerCase();
        if ("on".equals(val) || "yes".equals(val) || "enable".equals(val) || "true".equals(val)) {
            return true;
        }
        return false;
    }

    public static Boolean getBoolean(String strValue, Boolean defaultValue) {
        Boolean value = getBoolean(strValue);
        return value == null ? defaultValue : value;
    }

    /**
     * Expects a kind letter followed by an integer: "P30" gives PERIODIC 30 and "D5" gives DAILY
     * 5. Any other first letter leaves type null, and a missing or bad number ("P", "Px") leaves
     * time null, so both cases return null.
     */
    public static PmInterval getInterval(String strValue) {
        PmInterval.Type type = null;
        Integer time = null;
        if (strValue != null && !strValue.trim().isEmpty()) {
            try {
                switch (strValue.charAt(0)) {
                    case 'P':
                        type = PmInterval.Type.PERIODIC;
                        break;
                    case 'D':
                        type = PmInterval.Type.DAILY;
                        break;
                }
                time = Integer.valueOf(strValue.substring(1));
            } catch (Exception e) {
            }
        }
        return type != null && time != null ? new PmInterval(type, time) : null;
    }

    /**
     * Only periodic intervals are raised to minTime, e.g. "P5" with minTime 10 becomes P10. Daily
     * intervals pass unchanged, and the default is returned as given without clamping.
     */
    public static PmInterval getInterval(String strValue, PmInterval defaultValue, Integer minTime) {
        PmInterval interval = getInterval(strValue);
        if (interval == null) {
            interval = defaultValue;
        } else {
            if (interval.type == PmInterval.Type.PERIODIC && minTime != null && interval.time < minTime) {
                interval = new PmInterval(PmInterval.Type.PERIODIC, minTime);
            }
        }
        return interval;
    }

    /**
     * Clamping applies only when both the parsed value and the minimum are periodic, keeping the
     * larger time. A daily value or a daily minimum leaves the parsed interval as it is, and
     * unparsable text returns minInterval.
     */
    public static PmInterval getIntervalMin(String strValue, PmInterval minInterval) {
        PmInterval interval = getInterval(strValue);
        if (interval == null) {
            interval = minInterval;
        } else {
            if (interval.type == PmInterval.Type.PERIODIC && minInterval != null && minInterval.type == PmInterval.Type.PERIODIC) {
                interval = new PmInterval(PmInterval.Type.PERIODIC, Math.max(interval.time, minInterval.time));
            }
        }
        return interval;
    }

    /**
     * Same clamping as the String overload, for an interval already built. A new PmInterval is
     * created whenever both are periodic, even if the time does not change.
     */
    public static PmInterval getIntervalMin(PmInterval interval, PmInterval minInterval) {
        if (interval == null) {
            return minInterval;
        }
        if (interval.type == PmInterval.Type.PERIODIC && minInterval != null && minInterval.type == PmInterval.Type.PERIODIC) {
            interval = new PmInterval(PmInterval.Type.PERIODIC, Math.max(interval.time, minInterval.time));
        }
        return interval;
    }

}
