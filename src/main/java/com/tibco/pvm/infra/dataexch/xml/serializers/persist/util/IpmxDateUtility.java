/*
 * Turns a time zone offset in milliseconds into the XML Schema form "+hh:mm", "-hh:mm" or "Z":
 * getTimeZoneString splits the offset into whole hours and leftover minutes, formatOffset picks
 * the sign from them, and appendTwoDigits pads each field to two digits. Offsets of 100 hours or
 * more, or a negative and a positive field together, raise a PmxException.
 */
package com.tibco.pvm.infra.dataexch.xml.serializers.persist.util;

import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;

public class IpmxDateUtility {
    
    /** The length of a time zone string in the XML normal form. */
    private static final int TIME_ZONE_STRING_LENGTH = 6;
    
    /** Number of minutes in an hour. */
    private static final int MINUTES_PER_HOUR = 60;
    
    /** Number of seconds in a minute. */
    private static final int SECONDS_PER_MINUTE = 60;
    
    private IpmxDateUtility() {
        // Not instantiable.
    }
    
    /**
     * Formats a time zone offset in milliseconds as "+hh:mm" / "-hh:mm", or
     * "Z" for a zero offset when zulu is set.
     */
    public static String getTimeZoneString(final int timeZoneOffset, final boolean zulu) {
        if (timeZoneOffset != 0) {
            // Integer division truncates toward zero and Java's % keeps the dividend's sign, so
            // hours and minutes never differ in sign: -19800000 ms gives -330 minutes, hence -5
            // and -30, formatted as "-05:30"; leftover seconds are dropped.
            int minutesOffset = timeZoneOffset / 1000 / SECONDS_PER_MINUTE;
            int hours = minutesOffset / MINUTES_PER_HOUR;
            int minutes = minutesOffset % MINUTES_PER_HOUR;
            return formatOffset(hours, minutes, zulu);
        }
        else {
            // A zero offset reaches the branch where hours and minutes are both zero, giving "Z"
            // when zulu is set and "+00:00" otherwise.
            return formatOffset(timeZoneOffset, timeZoneOffset, zulu);
        }
    }
    
    private static String formatOffset(int hours, int minutes, boolean zulu) {
        return formatOffset(hours, minutes, zulu, true);
    }
    
    private static String formatOffset(int hours, int minutes, boolean zulu, boolean addPlus) {
        StringBuilder sb;
        if (hours < 0) {
            if (minutes < 0) {
                sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
                sb.append('-');
                hours *= -1;
                minutes *= -1;
            }
            else if (minutes == 0) {
                sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
                sb.append('-');
                hours *= -1;
            }
            else {
                throw new PmxException(PmxException.ErrorCode.DATE_ERROR, null, null);
            }
        }
        else if (hours == 0) {
            // With zero hours the sign comes from the minutes alone: -1800000 ms gives "-00:30"
            // and 1800000 ms gives "+00:30".
            if (minutes < 0) {
                sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
                sb.append('-');
                minutes *= -1;
            }
            else if (minutes != 0) {
                sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
                // With addPlus false a non-negative offset carries no sign, giving "01:00" in
                // place of "+01:00".
                if (addPlus) {
                    sb.append('+');
                }
            }
            else if (zulu) {
                return "Z";
            }
            else {
                sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
                if (addPlus) {
                    sb.append('+');
                }
                minutes *= -1;
            }
        }
        else if (minutes < 0) {
            throw new PmxException(PmxException.ErrorCode.NEGATIVE_MINUTES_IN_DATE, null, null);
        }
        else {
            sb = new StringBuilder(TIME_ZONE_STRING_LENGTH);
            if (addPlus) {
                sb.append('+');
            }
        }
        appendTwoDigits(hours, sb);
        sb.append(':');
        appendTwoDigits(minutes, sb);
        return sb.toString();
    }
    
    private static void appendTwoDigits(int time, StringBuilder sb) {
        // formatOffset has made both fields non-negative before this call, so values below 10 get
        // one leading zero, for example 5 becomes "05", and only 0 to 99 fit the field.
        if (time < 10) {
            sb.append('0');
            sb.append(time);
        }
        else if (time < 100) {
            sb.append(time);
        }
        else {
            throw new PmxException(PmxException.ErrorCode.NUMBER_GREATER_THAN_100, null, null);
        }
    }

}
