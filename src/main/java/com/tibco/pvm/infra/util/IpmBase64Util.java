/*
 * Converts between integers and base-64 text using A-Z, a-z, 0-9, '-' and '_', six bits per
 * character. Unlike the hexadecimal and base-32 helpers, upper and lower case are different digits
 * here. Text must therefore be decoded with exactly the letters that encoding produced.
 */
package com.tibco.pvm.infra.util;

import java.util.Arrays;

public class IpmBase64Util {

    private IpmBase64Util() {}

    // A-Z, a-z, 0-9, then '-', and '_'.
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    /**
     * Holds each alphabet character's index and -1 for every other code, covering codes 0 to 254.
     */
    private static final byte[] DECODE_TABLE = new byte[0xff];
    private static final int ENCODED_LENGTH = 11;
    private static final int BITS_PER_CHAR = 6;
    private static final int LOW_BITS_MASK = 0x3f;
    private static final int CHAR_MASK = 0x3f;
    private static final int HIGH_BITS_MASK = 0xfc0;

    static {
        Arrays.fill(DECODE_TABLE, (byte) -1);
        for (int n = 0; n < ALPHABET.length; ++n) {
            DECODE_TABLE[ALPHABET[n]] = (byte) n;
        }
    }

    /**
     * Writes bits 6-11 and then bits 0-5 of val. For 100 that is ALPHABET[1], 'B', and
     * ALPHABET[36], 'k', giving "Bk".
     */
    public static void append2Chars(final StringBuilder buf, final int val) {
        buf.append(ALPHABET[(val & 0xfc0) >> BITS_PER_CHAR]);
        buf.append(ALPHABET[val & 0x3f]);
    }

    public static char encodeChar(final int val) {
        return (ALPHABET[val & CHAR_MASK]);
    }

    /**
     * Eleven places hold all 64 bits, because ten characters carry only 60. Leading zeros are
     * dropped, so 0 gives "A" and -1 gives "P" followed by ten '_'.
     */
    public static String encode(long iii) {

        final char[] buf = new char[ENCODED_LENGTH];
        int charPos = ENCODED_LENGTH;

        do {
            buf[--charPos] = ALPHABET[(int) (iii & LOW_BITS_MASK)];
            iii >>>= BITS_PER_CHAR;
        } while (iii != 0);

        return (new String(buf, charPos, (ENCODED_LENGTH - charPos)));
    }

    public static int decode(char ch) {
        return DECODE_TABLE[ch];
    }

    public static int decode(char hi, char lo) {
        // Inverse of append2Chars: 'B' and 'k' give (1 << 6) + 36 = 100.
        return (DECODE_TABLE[hi] << BITS_PER_CHAR) + DECODE_TABLE[lo];
    }

    /**
     * Digits are read right to left with the shift growing by six, so "BA" gives 0 + (1 << 6) =
     * 64.
     */
    public static long decode(String baseStr) {
        long val = 0;
        for (int digitIdx = baseStr.length() - 1, shifter = 0; digitIdx >= 0; --digitIdx, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[baseStr.charAt(digitIdx)]) << shifter);
        }
        return val;
    }

    /**
     * endIdx is inclusive, so decode("xBAy", 1, 2) gives 64.
     */
    public static long decode(String fullString, int startIdx, int endIdx) {
        long val = 0;
        for (int digitIdx = endIdx, shifter = 0; digitIdx >= startIdx; --digitIdx, shifter += BITS_PER_CHAR) {
            val += (((long) DECODE_TABLE[fullString.charAt(digitIdx)]) << shifter);
        }
        return val;
    }
}
