/*
 * Creates model events for work unit instances and formats them as text. The private
 * implementation holds the code, source and data, and it serializes the source as its URI rather
 * than as the object. On reading, the source is restored only when the input stream is a
 * PmContextHolder, whose context looks the URI up; otherwise the source stays null. The static
 * toString translates the code into a name when given a context, and the event's own toString
 * passes null, so the raw number is printed.
 */
package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.util.PmCodeTranslator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PmModelEventFactory {

	private PmModelEventFactory() {
	}

	/**
	 * Creates a new event object.
	 *
	 * @param eventCode
	 *            event code
	 * @param source
	 *            source work unit
	 * @param eventData
	 *            event data
	 * @return new model event object
	 */
	public static PmModelEvent newEvent(int eventCode, PmWorkUnit source, Object eventData) {
		// A null source is allowed; a non-null source whose id is not an instance is rejected
		// before construction.
		if (source != null && !source.getId().isInstance())
			throw new IllegalArgumentException("Source cannot be from a definition");
		return new IpmModelEventImpl(eventCode, source, eventData);
	}

	public static String toString(PmContext ctx, PmModelEvent e) {
        // With ctx null, code 3 prints as "3"; with a context, the MODEL_EVENT translator supplies
        // the text.
        String eventCodeStr = ctx == null ? String.valueOf(e.getEventCode()) : ctx.getCodeTranslator(PmCodeTranslator.Type.MODEL_EVENT).fromCode(e.getEventCode());
	    return String.format("ModelEvent[code:%s, source: %s, data: %s]", eventCodeStr, e.getSource(), e.getData());
	}

	private static class IpmModelEventImpl implements PmModelEvent {
		private static final long serialVersionUID = 1L;

		private int m_eventCode;
		private PmWorkUnit m_source;
		private Object m_eventData;

		private IpmModelEventImpl(int eventCode, PmWorkUnit source, Object eventData) {
			m_eventCode = eventCode;
			m_source = source;
			m_eventData = eventData;
		}

		/**
		 * Every event made here reports MODEL, whatever its code.
		 */
		public Type getEventType() {
			return Type.MODEL;
		}

		public int getEventCode() {
			return m_eventCode;
		}

		public PmWorkUnit getSourceWorkUnit() {
			return m_source;
		}

		public Object getData() {
			return m_eventData;
		}

		public String toString() {
			return PmModelEventFactory.toString(null, this);
		}

		/**
		 * Written first into each stream; readObject reads this value and discards it without
		 * comparing it.
		 */
		private static final int CLASS_VERSION = 1;

		private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
			// Stream order is version int, code int, data object, presence flag and, only when the
			// flag is true, the URI; readObject must consume the values in exactly this order.
			out.writeInt(CLASS_VERSION);
			out.writeInt(m_eventCode);
			// NOTE: assume these are serializable
			out.writeObject(m_eventData);

			// write out URI of the source work unit
			if (m_source != null) {
				out.writeBoolean(true);
				out.writeUTF(m_source.getId().getURI());
			} else {
				out.writeBoolean(false);
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readInt();
			m_eventCode = in.readInt();
			m_eventData = in.readObject();
			// source work unit is resolved by URI only when the stream supplies a context
			if (in.readBoolean()) {
				String uri = in.readUTF();
				// If the stream is not a PmContextHolder, the URI is read and dropped, leaving
				// m_source null after deserialization.
				if (uri != null && in instanceof PmContextHolder) {
					m_source = (PmWorkUnit) ((PmContextHolder) in).getContext().findObject(uri);
				}
			}
		}

		public PmWorkUnit getSource() {
			return getSourceWorkUnit();
		}
	}
}
