package com.tibco.pvm.util.s11n;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *
 * Utility methods to serializa / deserialize  an object.
 */
public class PmSerializationUtil {

	private PmSerializationUtil() {
		// no need to instantiate this utility class
	}

	
	public static <T> T getObjectValue(PmContext context, byte[] bytes)
	{
		return (T) getObjectValue(context, null, bytes);
	}

	public static <T> T getObjectValue(PmContext context, PmObject owner,
			InputStream is) {
		PmObjectInputStream stream = null;
		try {
			stream = new PmObjectInputStream(context, owner, is);
			return (T) stream.readObject();
		} catch (IOException ex) {
			throw new PmSystemException(100351,
					null, ex);
		} catch (ClassNotFoundException cnf) {
			throw new PmSystemException(100351,
					null, cnf);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex2) {
					// if we couldn't close the stream.. what can we do?
				}
			}
		}
	}

	/**
	 * Deserialize an object from a byte array.
	 * 
	 * This method throws an internal exception.
	 * 
	 * @param context the context used to resolve the object
	 * @param bytes The serialized version of the object
	 * @return The resulting object
	 */
	public static <T> T getObjectValue(PmContext context, PmObject owner, byte[] bytes)
	{
		T object = null;
		PmObjectInputStream stream = null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		try 
		{
			stream = new PmObjectInputStream(context, owner, bais);
			object = (T) stream.readObject();
		} catch (IOException ex) 
		{
			throw new PmSystemException(100351, null, ex);
		} catch (ClassNotFoundException cnf) 
		{
			throw new PmSystemException(100351, null, cnf);
		} finally 
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();
				} catch (IOException ex2) 
				{
					// if we couldn't close the stream.. what can we do?
				}
			}
		}
		
		return object;
	}
	
	/**
	 * Deserialize an object from a input stream.
	 * 
	 * This method throws an internal exception.
	 * 
	 * @param context the context used to resolve the object
	 * @param is The stream holding the serialized object
	 * @return The resulting object
	 */
	public static <T> T getObjectValue(PmContext context, InputStream is)
	{
		PmObjectInputStream stream = null;
		try 
		{
			stream = new PmObjectInputStream(context, null, is);
			return (T) stream.readObject();
		} catch (Exception ex) 
		{
			throw new PmSystemException(100351, null, ex);
		} finally 
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();
				} catch (Exception ex2) 
				{
					// if we couldn't close the stream.. what can we do?
				}
			}
		}
	}
	
	/**
	 * SerializeJava object into a byte array.
	 * 
	 * This method throws an internal exception.
	 * 
	 * @param data
	 *            The data that we want to serialize
	 * @return The resulting serialized byte array
	 */
	public static byte[] getBytesValue(PmContext context, Object data)
	{
		ObjectOutputStream stream = null;
		
		try 
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			stream = new PmObjectOutputStream(context, null, byteStream);
			stream.writeObject(data);
			return byteStream.toByteArray();
		} catch (IOException ex) 
		{
			throw new PmSystemException(100350, null, ex);
		} finally 
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();
				} catch (IOException ex2) 
				{
					// if we couldn't close the stream.. what can we do?
				}
			}
		}
	}
	
	public static PmObjectInputStream getOIS(ObjectInputStream inputStream)
	{
		PmObjectInputStream result = null;
		if(inputStream instanceof PmObjectInputStream)
			result = (PmObjectInputStream)inputStream;
		else
			throw new IllegalStateException("Unsupported InputStream, must be a PmObjectInputStream");
		return result;
	}
	
	public static PmObjectOutputStream getOOS(ObjectOutputStream outputStream)
	{
		PmObjectOutputStream result = null;
		if(outputStream instanceof PmObjectOutputStream)
			result = (PmObjectOutputStream)outputStream;
		else
			throw new IllegalStateException("Unsupported OutputStream, must be a PmObjectOutputStream");
		return result;
	}
}
