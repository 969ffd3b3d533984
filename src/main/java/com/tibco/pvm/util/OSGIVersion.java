package com.tibco.pvm.util;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This OSGi version class stores/compares much like the <code>Version</code> 
 * class in the OSGi framework (the differences are that we don't have the
 * semantics of the "qualifier" field and we provide a stronger "fourth" value).
 * <p>
 * OSGI Version format consists:
 * <ul>
 * <li>Major: int</li>
 * <li>Minor: int</li>
 * <li>Micro: int</li>
 * <li>Branding: String</li>
 * </ul>
 * 
 * <p>
 * The class is not restricted to only handle 3 integer values followed by a
 * String as described in the OSGi standard. It can handle up to 4 values as
 * long as the 3rd field is separated by ".".
 * 
 * <p>
 * For example:
 * <ul>
 * <li>1.2.3</li>
 * <li>2.10.30</li>
 * <li>2.10.30.a</li>
 * <li>2.10.30.1</li>
 * </ul>
 * <p>
 * Any number of leading zeros in the first 3 fields are ignored while doing
 * comparisons. For example 02.10.30 and 2.0010.00030 represent the
 * same logical versions.
 * 
 * <p>
 * Comparing any field with an empty value if the fields are not equal (after
 * filtering the zeros for the first three fields) are treated as if the first
 * version number is just different.
 */
public class OSGIVersion implements Comparable<OSGIVersion> {
	private static final int SEGMENT_COUNT = 4;

	public static OSGIVersion toOSGIVersion(String version) {
		return new OSGIVersion(version);
	}

	/**
	 * This method checks whether a version is in the version range specified.
	 * This can range of versions in the format defined in the OSGi
	 * specifications.
	 * 
	 * <pre>
	 * [m.n.p, x.y.z)
	 * Versions >= m.n.p and < x.y.z
	 * 
	 * [m.n.p, x.y.z]
	 * Versions >= m.n.p and <= x.y.z
	 * 
	 * (m.n.p, x.y.z)
	 * Versions > m.n.p and < x.y.z
	 * 
	 * (m.n.p, x.y.z]
	 * Versions > m.n.p and <= x.y.z
	 * </pre>
	 * 
	 * @param versionRange
	 *            A version range such as [m.n.p, x.y.z)
	 * @param version
	 *            The version
	 * 
	 * @return <code>true</code> if the version is in the range. Otherwise
	 *         returns <code>false</code>.
	 */
	public static boolean inRange(String versionRange, OSGIVersion version) {
		// Without a comma the range is a single exact version, matched by equals.
		int sepIdx = versionRange.indexOf(',');
		if (sepIdx == -1) {
			OSGIVersion match = new OSGIVersion(versionRange);
			return match.equals(version);
		}
		int lastIdx = versionRange.length() - 1;

		// The first and last characters are assumed to be the bracket characters and are stripped;
		// "[1.0, 2.0)" gives min "1.0" and max " 2.0", trimmed by the constructor.
		OSGIVersion minVer = new OSGIVersion(versionRange.substring(1, sepIdx));
		OSGIVersion maxVer = new OSGIVersion(versionRange.substring(sepIdx + 1,
				lastIdx));
		// An exclusive bound needs a strict comparison: "(" requires compareTo >= 1, ")" requires
		// compareTo <= -1.
		int minCompare = (versionRange.charAt(0) == '[') ? 0 : 1;
		int maxCompare = (versionRange.charAt(lastIdx) == ']') ? 0 : -1;
		if (version.compareTo(minVer) >= minCompare
				&& version.compareTo(maxVer) <= maxCompare) {
			return true;
		}

		return false;
	}

	/**
	 * This method compares the version with the specified version range. This
	 * can range of versions in the format defined in the OSGi specifications.
	 * 
	 * <pre>
	 * range: [m.n.p, x.y.z)
	 * 
	 * if version is in range, return 0
	 * if version < m.n.p, return -1
	 * if version >= x.y.z, return 1
	 * 
	 * range: [m.n.p, x.y.z]
	 * 
	 * if version is in range, return 0
	 * if version < m.n.p, return -1
	 * if version > x.y.z, return 1
	 * 
	 * range: (m.n.p, x.y.z)
	 * 
	 * if version is in range, return 0
	 * if version <= m.n.p, return -1
	 * if version >= x.y.z, return 1
	 * 
	 * range: (m.n.p, x.y.z]
	 * 
	 * if version is in range, return 0
	 * if version <= m.n.p, return -1
	 * if version > x.y.z, return 1
	 * </pre>
	 * 
	 * @param versionRange
	 *            A version range such as [m.n.p, x.y.z)
	 * @param version
	 *            The version to check
	 * 
	 * @return If version in the range, returns 0. if version is lesser than the
	 *         minimum version, returns -1, else returns 1.
	 */
	public static int compareToRange(String versionRange, OSGIVersion version) {
		// Without a comma this returns the plain compareTo result against the single version.
		int sepIdx = versionRange.indexOf(',');
		if (sepIdx == -1) {
			OSGIVersion match = new OSGIVersion(versionRange);
			return version.compareTo(match);
		}
		int lastIdx = versionRange.length() - 1;

		OSGIVersion minVer = new OSGIVersion(versionRange.substring(1, sepIdx));
		OSGIVersion maxVer = new OSGIVersion(versionRange.substring(sepIdx + 1,
				lastIdx));
		int minCompare = (versionRange.charAt(0) == '[') ? 0 : 1;
		int maxCompare = (versionRange.charAt(lastIdx) == ']') ? 0 : -1;
		int comparison = 0;
		// Below the lower bound wins before the upper bound is checked, so -1 takes precedence.
		if (version.compareTo(minVer) < minCompare) {
			comparison = -1;
		} else if (version.compareTo(maxVer) > maxCompare) {
			comparison = 1;
		}

		return comparison;
	}

	private final Object[] segments = new Object[SEGMENT_COUNT];

	/**
	 * Up to three dot-separated integers then one free string; absent integer segments stay 0 and
	 * an absent fourth stays null, so "1.2" equals "1.2.0". A non-numeric token in the first three
	 * throws NumberFormatException.
	 */
	private OSGIVersion(String versionStr) {
		StringTokenizer tokenizer = new StringTokenizer(versionStr.trim(), ".");
		// More than four tokens are rejected, so the segments array is never overrun.
		if (tokenizer.countTokens() > SEGMENT_COUNT) {
			throw new IllegalArgumentException("Invalid OSGi version string");
		}

		// Initialize it as Integers
		for (int j = 0; j < SEGMENT_COUNT - 1; j++) {
			segments[j] = 0;
		}

		int i = 0;
		while (tokenizer.hasMoreElements()) {
			// Integer.valueOf drops leading zeros, so "02.0010" and "2.10" hold equal segments.
			if (i < SEGMENT_COUNT - 1) {
				segments[i] = Integer.valueOf(tokenizer.nextToken());
			} else {
				segments[i] = String.valueOf(tokenizer.nextToken());
			}

			i++;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OSGIVersion) {
			OSGIVersion otherVersion = (OSGIVersion) obj;
			for (int i = 0; i < segments.length; i++) {
				// A null fourth segment only equals another null fourth segment.
				if (segments[i] == null ? otherVersion.segments[i] != null
						: !segments[i].equals(otherVersion.segments[i])) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(segments);
	}

	@Override
	public String toString() {

		// The fourth segment is appended after a separating dot, so "1.2.3.a" prints as "1.2.3.a".
		return new StringBuilder(String.format("%s.%s.%s",
				segments[0], segments[1],
				segments[2])).append( segments[3] == null ? "" : "." + segments[3]).toString();
		
	}

	/**
	 * Decides at the first differing segment: integers numerically, the fourth segment lexically,
	 * and a non-null fourth beats a null one. Reaching the end means all non-null segments
	 * matched.
	 */
	private boolean greaterThan(OSGIVersion otherVersion) {
		for (int i = 0; i < segments.length; i++) {
			if (segments[i] != null
					&& !segments[i].equals(otherVersion.segments[i])) {
				if (i < SEGMENT_COUNT - 1) {
					if (((Integer) segments[i]).intValue() > ((Integer) otherVersion.segments[i])
							.intValue()) {
						return true;
					} else {
						return false;
					}
				}

				if (otherVersion.segments[i] == null) {
					return true;
				} else if (((String) segments[i])
						.compareTo(((String) otherVersion.segments[i])) > 0) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	@Override
	public int compareTo(OSGIVersion otherVersion) {
		// Equality is tested first; greaterThan returns false when only this side lacks a fourth segment.
		if (this.equals(otherVersion)) {
			return 0;
		} else if (this.greaterThan(otherVersion)) {
			return +1;
		} else {
			return -1;
		}
	}
}
