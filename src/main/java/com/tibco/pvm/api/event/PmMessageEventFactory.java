/*
 * Builds message events through one static factory method, after a check on the source's object
 * space. The private implementation keeps the event code, message code, text, data and source in
 * final fields and returns them unchanged. Both of its Java serialization hooks throw, so an
 * instance cannot be written to or read from an object stream.
 */
package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.obj.PmObjectSpace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PmMessageEventFactory {

	/**
	 * The private constructor leaves newEvent as the only way to obtain an event.
	 */
	private PmMessageEventFactory() {

	}

	/**
	 * Creates a new event object.
	 *
	 * @param eventCode
	 *            event code
	 * @param messageCode
	 *            message code
	 * @param message
	 *            message string
	 * @param eventData
	 *            event data
	 * @param source
	 *            source object
	 * @return new message event object
	 */
	public static PmMessageEvent newEvent(int eventCode, int messageCode, String message, Serializable eventData,
			PmObject source) {
		// A null source skips the object-space check and is stored as null.
		if (source != null) {
			PmObjectSpace objectSpace = source.getObjectSpace();
			if (objectSpace == PmObjectSpace.PROCESS && objectSpace == PmObjectSpace.TASK
					&& objectSpace == PmObjectSpace.LINK) {
				throw new IllegalArgumentException("PmObject can't be instance Process, task of Link");
			}
		}
		return new PmMessageEventImpl(eventCode, messageCode, message, eventData, source);
	}

	private static class PmMessageEventImpl implements PmMessageEvent {
		private static final long serialVersionUID = 1L;

		private final int m_eventCode;
		private final int m_messageCode;
		private final String m_message;
		private final PmObject m_source;
		/**
		 * Declared as Object, but the constructor accepts only a Serializable, so getData returns
		 * a Serializable value or null.
		 */
		private final Object m_eventData;

		private PmMessageEventImpl(int eventCode, int messageCode, String message, Serializable eventData,
				PmObject source) {
			m_eventCode = eventCode;
			m_messageCode = messageCode;
			m_message = message;
			m_eventData = eventData;
			m_source = source;
		}

		@Override
		public int getMessageCode() {
			return m_messageCode;
		}

		@Override
		public String getMessage() {
			return m_message;
		}

		@Override
		public int getEventCode() {
			return m_eventCode;
		}

		public PmObject getSourceObject() {
			return m_source;
		}

		@Override
		public Object getData() {
			return m_eventData;
		}

		@Override
		public String toString() {
			// Because every value is formatted with %s, a null message, data or source prints as
			// "null" rather than throwing.
			return String.format("MessageEvent[code:%d, messageCode:%d, message:%s, data: %s, source: %s]", m_eventCode,
					m_messageCode, m_message, m_eventData, m_source);
		}

		@SuppressWarnings("unused")
		private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
			// Any attempt to serialize an instance fails here with UnsupportedOperationException,
			// before any field is written.
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("unused")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// Deserialization fails in the same way, so no instance can be rebuilt from a stream.
			throw new UnsupportedOperationException();
		}

		@Override
		public PmObject getSource() {
			// Delegates to getSourceObject, so both methods return the same stored reference.
			return getSourceObject();
		}
	}
}
