package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

/**
 * An event with an object source. 
 * 
 *
 * @param <T> object type
 */
public interface PmObjectEvent<T extends PmObject> extends PmEvent<T> {

	/**
	 * Each type carries a short code used to store it; the codes must stay unique, because
	 * fromCode maps a code back to its type.
	 */
	enum Type implements PmCodedEnum {
		MODEL(0), LIFECYCLE(1), RESOURCE(2);

		Type(int code) {
			m_code = (short) code;
		}

		@Override
		public short toCode() {
			return m_code;
		}

		public static Type fromCode(short code) {
			return PmEnumDecoder.fromCode(values(), code);
		}

		private final short m_code;
	}

	/**
	 * Gets the event type.
	 * 
	 * @return the type
	 */
	Type getEventType();
}
