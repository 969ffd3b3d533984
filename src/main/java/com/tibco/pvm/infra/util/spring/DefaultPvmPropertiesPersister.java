/*
 * Rewrites a Java properties file from the command line. main loads every entry from the input
 * file with the inherited Spring load, then writes the entries with store to the output file under
 * a fixed header comment. When only one path is given, the output goes back over the input. The
 * class overrides nothing, so loading and storing behave as in DefaultPropertiesPersister. Private
 * static helpers also form a reversible text codec: encodeString packs chunks of six to eight
 * characters into eleven 6-bit symbols behind a length character, and decodeString reverses each
 * step.
 */
package com.tibco.pvm.infra.util.spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.springframework.util.DefaultPropertiesPersister;

public class DefaultPvmPropertiesPersister extends DefaultPropertiesPersister {

    public DefaultPvmPropertiesPersister() {
        super();
    }

    /**
     * Reads 66 slots of 0 or 1 as eleven 6-bit values, lowest bit first, and maps each to a
     * symbol. 0–25 become 'A'–'Z', 26–51 become 'a'–'z', 52–61 become '0'–'9', 62 becomes '_' and
     * 63 becomes '+'. The result always has 11 characters.
     */
    private static char[] encodeBytesToChars(byte[] rawBytes) {
        StringBuilder sb = new StringBuilder(12);

        int i, cnt;

        for (i = 0, cnt = 0; i < 11; i++) {
            char printable = 0;

            for (int j = 0; j < 6; j++, cnt++) {
                printable |= (rawBytes[cnt] << j);
            }

            if (printable < 26) {
                printable += (char) 'A';
            }
            else if (printable < 52) {
                // Values 26 to 51 map to 'a' through 'z'.
                printable += ((char) ('a' - 26));
            }
            else if (printable < 62) {
                // For example, 53 minus 4 is 49, the code of '1'.
                printable -= 4;
            }
            else {
                if (printable == 62) {
                    printable = '_';
                }
                else {
                    printable = '+';
                }
            }

            sb.append(printable);
        }

        char[] out = new char[sb.length()];
        sb.getChars(0, out.length, out, 0);
        return out;
    }

    /**
     * Turns each of the first 11 symbols back into its 6-bit value and sets the matching slots of
     * a fresh 66-slot array to 1. It overwrites the caller's array with those values as it goes.
     */
    private static byte[] decodeCharsToBytes(char[] rawChars) {
        byte[] unprintable = new byte[66];

        int i, cnt;

        for (i = 0, cnt = 0; i < 11; i++) {
            if (Character.isUpperCase(rawChars[i])) {
                rawChars[i] -= 'A';
            }
            else if (Character.isLowerCase(rawChars[i])) {
                rawChars[i] -= ('a' - 26);
            }
            else if (Character.isDigit(rawChars[i])) {
                rawChars[i] -= ('0' - 52);
            }
            else {
                if (rawChars[i] == '_') {
                    // '>' and '?' have codes 62 and 63, so these assignments yield the 6-bit
                    // values of '_' and '+' directly.
                    rawChars[i] = '>';
                }
                else if (rawChars[i] == '+') {
                    rawChars[i] = '?';
                }
                else {
                    // Something went wrong.
                    rawChars[i] = '?';
                }
            }

            for (int j = 0; j < 6; j++, cnt++) {
                if (((rawChars[i] >> j) & 0x1) == 1) {
                    unprintable[cnt] = 1;
                }
            }
        }

        return unprintable;
    }

    /**
     * Spreads the low 7 bits of the first len characters into 66 slots, lowest bit first.
     * encodeString passes at most 8 characters, which fill 56 slots and leave the rest 0.
     */
    private static byte[] expandCharsToBits(char[] toPrep, int len) {
        int i, j, cnt;

        byte[] preppedVal = new byte[66];

        for (i = 0, cnt = 0; i < len; i++) {
            for (j = 0; j < 7; j++, cnt++) {
                preppedVal[cnt] = (byte) (((toPrep[i] >> j) & 0x1) == 1 ? 1 : 0);
            }
        }
        return preppedVal;
    }

    /**
     * Rebuilds nine 7-bit characters from the first 63 slots. A short chunk leaves zero slots that
     * come back as '\0' and are dropped, so the chunk returns at its own length.
     */
    private static char[] packBitsToChars(byte[] toUnPrep) {
        StringBuilder buf = new StringBuilder(10);
        int i, j, cnt;

        for (i = 0, cnt = 0; i < 9; i++) {
            char next = 0;
            for (j = 0; j < 7; j++, cnt++) {
                if (toUnPrep[cnt] == 1) {
                    next |= (1 << j);
                }
            }

            // Ignore null characters.
            if (next != '\0') {
                buf.append(next);
            }
        }

        char[] out = new char[buf.length()];
        buf.getChars(0, out.length, out, 0);
        return out;
    }

    private static String encodeString(String unencryptedString) {
        char[] unpreparedBytes = unencryptedString.toCharArray();
        char[] buf = new char[10];

        int currentOrigPosition = 0;

        StringBuilder prepped = new StringBuilder(256);

        while (currentOrigPosition < unpreparedBytes.length) {
            int i, len, cnt;

            // Local chunk length is 6, 7 or 8, depending on the next three characters.
            if (currentOrigPosition + 2 < unpreparedBytes.length) {
                // For "abc" the codes sum to 97+98+99 = 294, and 294 % 3 = 0, so the chunk takes 6
                // characters. With fewer than three characters left, len is 8, which takes
                // whatever remains.
                len = 6 + (unpreparedBytes[currentOrigPosition] + unpreparedBytes[currentOrigPosition + 1] + unpreparedBytes[currentOrigPosition + 2]) % 3;
            }
            else {
                len = 8;
            }

            for (i = 0, cnt = 0; i < len && currentOrigPosition < unpreparedBytes.length; i++) {
                buf[i] = unpreparedBytes[currentOrigPosition++];
                cnt++;
            }

            byte[] enbuf = expandCharsToBits(buf, cnt);

            char[] coded = encodeBytesToChars(enbuf);

            // Each chunk is prefixed with its encoded length.
            prepped.append((char) ((int) 'b' + coded.length));

            for (char code : coded) {
                prepped.append(code);
            }
        }
        return prepped.toString();
    }

    private static String decodeString(String encryptedString) {
        StringBuilder unPrepped = new StringBuilder(256);

        for (int index = 0; index < encryptedString.length();) {
            // Every chunk encodes to 11 symbols, so every prefix is 'b' + 11 = 'm' and each step
            // consumes 12 characters.
            int len = ((int) encryptedString.charAt(index++)) - ((int) 'b');
            char[] coded = new char[len];
            encryptedString.getChars(index, index + len, coded, 0);
            index += coded.length;

            byte[] enbuf = decodeCharsToBytes(coded);

            unPrepped.append(packBitsToChars(enbuf));
        }

        return unPrepped.toString();
    }

    /**
     * One argument rewrites the file in place; two arguments read the first path and write the
     * second. Errors are printed and the process still exits with status 0; only a wrong argument
     * count exits with 1.
     */
    public static void main(String[] args) {

        if ((args.length == 0) || (args.length > 2)) {
            printUsageAndExit();
        }

        try {
            File in_file = new File(args[0]);
            File out_file = ((args.length == 1) ? new File(args[0]) : new File(args[1]));

            if (!in_file.exists()) {
                System.err.println("File does not exist: " + args[0]);
            }
            else if (!in_file.isFile()) {
                System.err.println("Invalid file name: " + args[0]);
            }
            else {

                DefaultPvmPropertiesPersister persister = new DefaultPvmPropertiesPersister();
                Properties p = new Properties();
                FileInputStream in = new FileInputStream(in_file);
                try {
                    persister.load(p, in);
                }
                finally {
                    // The input is closed before the output stream opens, so reading and rewriting
                    // the same path never overlap.
                    in.close();
                }
                // The properties read from the input file are stored to the output file with the
                // comment header.
                FileOutputStream out = new FileOutputStream(out_file);
                try {
                    persister.store(p, out, "PVM Runtime Configuration Properties");
                }
                finally {
                    out.close();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Prints the usage line with the class's simple name and ends the JVM with status 1, so the
     * call never returns to main.
     */
    private static void printUsageAndExit() {

        StringBuilder buf = new StringBuilder(1000);

        buf.append("Illegal number of arugments\n");
        buf.append("Usage:\t");
        buf.append(DefaultPvmPropertiesPersister.class.getSimpleName());
        buf.append(" <in_file> [<out_file>]\n");

        System.err.println(buf.toString());
        System.exit(1);
    }
}
