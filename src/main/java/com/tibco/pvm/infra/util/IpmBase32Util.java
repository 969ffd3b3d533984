/*
 * Converts between integers and base-32 text, with the digits 0-9 and then the letters a-v, five
 * bits per character. It has the same shape as the hexadecimal helper: it writes lowercase on
 * encode and accepts either case on decode, through a table filled once at class load.
 */
package com.tibco.pvm.infra.util;

import java.util.Arrays;

public class IpmBase32Util {

    private IpmBase32Util() {}

    private static final char[] UPPER_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray();
    private static final char[] LOWER_DIGITS = "0123456789abcdefghijklmnopqrstuv".toCharArray();
    /**
     * Maps each character code to its digit value and every other code to -1; only codes 0 to 254
     * fit.
     */
    private static final byte[] DECODE_TABLE = new byte[0xff];
    private static final int RADIX = 32;
    private static final int BITS_PER_CHAR = 5;

    static {
        Arrays.fill(DECODE_TABLE, (byte) -1);
        for (int n = 0; n < UPPER_DIGITS.length; ++n) {
            DECODE_TABLE[UPPER_DIGITS[n]] = (byte) n;
        }
        for (int n = 0; n < LOWER_DIGITS.length; ++n) {
            DECODE_TABLE[LOWER_DIGITS[n]] = (byte) n;
        }
    }

    /**
     * Writes bits 5-9 and then bits 0-4 of val. For 100 that is '3' (96 >> 5) and then '4' (100 &
     * 31), giving "34". The subtraction in the mask binds before the &, so the mask is 31.
     */
    public static void append2Chars(final StringBuilder buf, final int val) {
        buf.append(LOWER_DIGITS[(val & 0x3e0) >> BITS_PER_CHAR]);
        buf.append(LOWER_DIGITS[val & RADIX - 1]);
    }

    public static char encodeChar(final int val) {
        return (LOWER_DIGITS[val & RADIX - 1]);
    }

    /**
     * Thirteen places hold all 64 bits, because twelve characters cover only 60. Leading zeros are
     * dropped, so 0 gives "0" and -1 gives "f" followed by twelve 'v'.
     */
    public static String encode(long i) {
        final int LOW_BITS = 0x1f;

        final char[] buf = new char[13];
        int charPos = 13;

        do {
            buf[--charPos] = LOWER_DIGITS[(int) (i & LOW_BITS)];
            i >>>= BITS_PER_CHAR;
        } while (i != 0);

        return (new String(buf, charPos, (13 - charPos)));
    }

    public static int decode(char ch) {
        return DECODE_TABLE[ch];
    }

    public static int decode(char hi, char lo) {
        // Inverse of append2Chars: '3' and '4' give 3 * 32 + 4 = 100.
        return (DECODE_TABLE[hi] << 5) + DECODE_TABLE[lo];
    }

    /**
     * Works from the right, five bits per step, so "10" gives 0 + (1 << 5) = 32.
     */
    public static long decode(String str) {
        long val = 0;
        for (int i = str.length() - 1, shifter = 0; i >= 0; --i, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[str.charAt(i)]) << shifter);
        }
        return val;
    }

    /**
     * endIndex is inclusive, so decode("x10y", 1, 2) gives 32.
     */
    public static long decode(String str, int startIndex, int endIndex) {
        long val = 0;
        for (int i = endIndex, shifter = 0; i >= startIndex; --i, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[str.charAt(i)]) << shifter);
        }
        return val;
    }
}
