/*
 * Treats an int as a bit set of instance modes, where each mode owns a bit of the settings value.
 * getModes and isModeSet test that bit, while fromCode requires one exact code.
 */
package com.tibco.pvm.api.util;

import java.util.ArrayList;
import java.util.List;

public enum PmInstanceMode
{

	PAUSE(1),
	;

	private final int m_code;

	PmInstanceMode(int code) {
		// The short cast truncates the code to 16 bits before it is widened back into the int
		// field.
		this.m_code = (short) code;
	}

	public int toCode() {
		return m_code;
	}

	public static List<PmInstanceMode> getModes(int settings) {
		List<PmInstanceMode> modes = new ArrayList<PmInstanceMode>();
		for (PmInstanceMode mode : PmInstanceMode.values()) {
			// Example: settings 3 has bit 1 set, so PAUSE is added; settings 2 leaves the list
			// empty.
			if ((settings & mode.toCode()) > 0) {
				modes.add(mode);
			}
		}
		return modes;
	}

	public static boolean isModeSet(int settings, PmInstanceMode mode) {
		if ((settings & mode.toCode()) > 0) {
			return true;
		}
		return false;
	}

	public static PmInstanceMode fromCode(int value) {
		PmInstanceMode theEnum = null;
		for (PmInstanceMode mode : PmInstanceMode.values()) {
			if (value == mode.toCode()) {
				theEnum = mode;
				break;
			}
		}

		// Returns null when no mode has exactly this code; for example, 3 gives null even though
		// it includes PAUSE's bit.
		return theEnum;
	}

}
