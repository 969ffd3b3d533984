// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.atoms;

import java.math.BigDecimal;

/**
 * Formats numbers and booleans the way XPath 1.0 string() and C14N do.
 */
public final class NumericSupport {
    private NumericSupport() {}
    public static String formatBooleanC14N(Boolean value) { return Boolean.TRUE.equals(value) ? "true" : "false"; }
    public static String formatDecimalXPath10(BigDecimal value) {
        if (value.signum() == 0) return "0";
        String s = value.stripTrailingZeros().toPlainString();
        return s;
    }
    public static String formatDoubleXPath10(Double value) {
        double d = value;
        if (Double.isNaN(d)) return "NaN";
        if (Double.isInfinite(d)) return d > 0 ? "Infinity" : "-Infinity";
        if (d == 0) return "0";
        return formatDecimalXPath10(new BigDecimal(Double.toString(d)));
    }
    public static String formatFloatXPath10(Float value) {
        float f = value;
        if (Float.isNaN(f)) return "NaN";
        if (Float.isInfinite(f)) return f > 0 ? "Infinity" : "-Infinity";
        if (f == 0) return "0";
        return formatDecimalXPath10(new BigDecimal(Float.toString(f)));
    }
}
