/*
 * Checkpoint kinds, each held as a short code. fromCode maps a code back to its constant through
 * the shared enum decoder.
 */
package com.tibco.pvm.services.checkpoint;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public enum PmCheckpointType implements PmCodedEnum {
	
	AUTO	(0x01),
	MANUAL  (0x02);
	private final short m_code;

	private PmCheckpointType(int code) {
		m_code = (short) code;
	}
	public short toCode() {
		return m_code;
	}

	public static PmCheckpointType fromCode(short code) {
		return PmEnumDecoder.fromCode(values(), code);
	}	
	
}
