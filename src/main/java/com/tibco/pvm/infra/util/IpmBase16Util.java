/*
 * Converts between integers and lowercase hexadecimal text, one character for every four bits.
 * Encoding always writes lowercase digits, while decoding accepts either case through a lookup
 * table filled once in the static block.
 */
package com.tibco.pvm.infra.util;

import java.util.Arrays;

public class IpmBase16Util {

    private IpmBase16Util() {}

    private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Indexed by character code, it holds each digit's value and -1 for every other code, so only
     * codes 0 to 254 can be looked up.
     */
    private static final byte[] DECODE_TABLE = new byte[0xff];
    private static final int RADIX = 16;
    private static final int BITS_PER_CHAR = 4;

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
     * Writes the low byte of val as two digits, high nibble first, so 171 gives "ab". Bits above
     * the low eight are ignored.
     */
    public static void append2Chars(final StringBuilder buf, final int val) {
        buf.append(LOWER_DIGITS[(val & 0xf0) >> BITS_PER_CHAR]);
        buf.append(LOWER_DIGITS[val & 0x0f]);
    }

    public static char encodeChar(final int val) {
        return (LOWER_DIGITS[val & 0x0f]);
    }

    /**
     * Digits are filled from the right until no set bits remain, so there are no leading zeros and
     * 0 gives "0". The unsigned shift makes a negative value use all sixteen places, so -1 gives
     * "ffffffffffffffff".
     */
    public static String encode(long i) {
        final int RADIX = 16;
        final int LOW_BITS = 0x0f;

        final char[] buf = new char[16];
        int charPos = 16;

        do {
            buf[--charPos] = LOWER_DIGITS[(int) (i & LOW_BITS)];
            i >>>= BITS_PER_CHAR;
        } while (i != 0);

        return (new String(buf, charPos, (RADIX - charPos)));
    }

    public static int decode(char ch) {
        return DECODE_TABLE[ch];
    }

    /**
     * Inverse of append2Chars: 'a' and 'b' give 10 * 16 + 11 = 171.
     */
    public static int decode(char hi, char lo) {
        return (DECODE_TABLE[hi] << 4) + DECODE_TABLE[lo];
    }

    /**
     * Reads from the last character leftwards, raising the shift by four at each step, so "1f"
     * gives 15 + (1 << 4) = 31.
     */
    public static long decode(String str) {
        long val = 0;
        for (int i = str.length() - 1, shifter = 0; i >= 0; --i, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[str.charAt(i)]) << shifter);
        }
        return val;
    }

    /**
     * Both indexes are inclusive, so decode("x1fy", 1, 2) returns 31.
     */
    public static long decode(String str, int startIndex, int endIndex) {
        long val = 0;
        for (int i = endIndex, shifter = 0; i >= startIndex; --i, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[str.charAt(i)]) << shifter);
        }
        return val;
    }
}
