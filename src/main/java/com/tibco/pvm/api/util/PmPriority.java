/*
 * Codes priorities as shorts that ascend with priority from 50 (SYS_LOW) to 450 (SYS_HIGH).
 * fromCode decodes exactly through PmEnumDecoder, and nearestFromCode rounds in-between values
 * down to a named level.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

/**
 * Enumeration of priorities for task execution.
 */
public enum PmPriority implements PmCodedEnum {

	SYS_LOW( 0x0032 ),
	LOW( 0x0064 ),
	NORMAL( 0x00C8 ),
	HIGH( 0x012C ),
	EXCEPTIONAL( 0x0190 ),
	SYS_HIGH( 0x01C2 );

	private final short m_value;

	PmPriority(int value) {
		m_value = (short)value;
	}

	public short toCode() {
		return m_value;
	}

	public static PmPriority fromCode(short value) {
		return PmEnumDecoder.fromCode(PmPriority.values(), value);
	}

	// Codes between LOW and EXCEPTIONAL map to the nearest lower priority.
	public static PmPriority nearestFromCode(short value) {
		// Example: 250 lies in [200, 300) and yields NORMAL, and 399 yields HIGH; 400 matches no
		// range and reaches the exact lookup as EXCEPTIONAL.
		if (value >= NORMAL.toCode() && value < HIGH.toCode()) {
			return NORMAL;
		}
		if (value >= HIGH.toCode() && value < EXCEPTIONAL.toCode()) {
			return HIGH;
		}
		if (value >= LOW.toCode() && value < NORMAL.toCode()) {
			return LOW;
		}
		// Values below 100 or from 400 upward get no rounding; 420, for instance, goes to exact
		// lookup because it matches no code.
		return fromCode(value);
	}
}
