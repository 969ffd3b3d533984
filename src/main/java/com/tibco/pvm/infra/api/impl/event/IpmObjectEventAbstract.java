/*
 * Base event carrying an integer code, a data object and a source object. On serialization the
 * source is stored only as its id URI. On read, the URI is resolved back to an object through the
 * context of a PmContextHolder stream.
 */
package com.tibco.pvm.infra.api.impl.event;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.util.internal.PmContextHolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Partial Implementation of an Object Event
 *
 * <BR>
 */
public abstract class IpmObjectEventAbstract<T extends PmObject> implements PmObjectEvent<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from serialization; writeObject records only the source's URI.
	 */
	private transient T source;
	private int m_eventCode;
	private Object m_eventData;
	
	protected IpmObjectEventAbstract(int eventCode, T source, Object data)
	{
		m_eventCode = eventCode;
		m_eventData = data;
		this.source = source;
	}
	
	public int getEventCode()
	{
		return m_eventCode;
	}

	public T getSource()
	{			
		return source;
	}

	public Object getData()
	{
		return m_eventData;
	}
	
	@Override
    public String toString() 
	{
        return String.format("Event[%s - code:%d, source: %s, data: %s]",
        		getEventType(),
        		m_eventCode,
        		source,
                m_eventData);
    }
	
	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
	{
		out.writeInt(m_eventCode);
		// The data object must itself be serializable, or writing the event fails.
		out.writeObject(m_eventData);
		// the source is written as its URI and looked up again on read
		if (source != null)
		{
			// This flag tells readObject whether a URI follows.
			out.writeBoolean(true);
			out.writeUTF(source.getId().getURI());
		}
		else
		{
			out.writeBoolean(false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Reads must match writeObject's order: code, data, flag, then URI.
		m_eventCode = in.readInt();
		m_eventData = in.readObject();
		if (in.readBoolean() == true)
		{
			String uri = in.readUTF();
			// When the stream is not a PmContextHolder, the source stays null after
			// deserialization.
			if (uri != null
			&&  in instanceof PmContextHolder)
			{
				this.source = (T)((PmContextHolder)in).getContext().findObject(uri);
			}
		}
	}


}
