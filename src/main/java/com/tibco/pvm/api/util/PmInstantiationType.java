/*
 * Maps instantiation kinds to short codes and back; fromCode hands the reverse lookup to
 * PmEnumDecoder over values().
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public enum PmInstantiationType implements PmCodedEnum {
	/**
	 * The codes are single bits, 1, 2 and 8, with 4 unused.
	 */
	INSTANCE(0x0001),
	VIRTUAL_INSTANCE(0x0002),
	DEFINITION(0x0008),
	;

	private final short m_value;

	PmInstantiationType(int value) {
		m_value = (short) value;
	}

	public short toCode() {
		return m_value;
	}

	public static PmInstantiationType fromCode(short value) {
		return PmEnumDecoder.fromCode(PmInstantiationType.values(), value);
	}
}
