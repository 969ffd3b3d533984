/*
 * Object spaces with fixed short codes, plus tests for the control spaces (task and link) and the
 * work-unit spaces (task, process and link).
 */
package com.tibco.pvm.api.obj;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public enum PmObjectSpace implements PmCodedEnum {

	TASK(0), LINK(1), PROCESS(10), MODULE(20), GROUP(
			40), REFERENCE(41), APPLICATION(50), RESOURCE(
					60);;;

	private final short m_code;

	private PmObjectSpace(int code) {
		m_code = (short) code;
	}

	@Override
	public short toCode() {
		return m_code;
	}

	public static PmObjectSpace fromCode(short code) {
		return PmEnumDecoder.fromCode(PmObjectSpace.values(), code);
	}

	/**
	 * Compares against the codes of TASK (0) and LINK (1), so it agrees with the static isControl
	 * for every constant.
	 */
	public boolean isControl() {
		return m_code == 0 || m_code == 1;
	}

	/**
	 * Unlike the instance form, this one accepts null and returns false for it.
	 */
	public static boolean isControl(final PmObjectSpace objectSpace) {
		return objectSpace == TASK || objectSpace == LINK;
	}

	public static boolean isWorkUnit(final PmObjectSpace objectSpace) {
		return objectSpace == TASK || objectSpace == PROCESS || objectSpace == LINK;
	}

}
