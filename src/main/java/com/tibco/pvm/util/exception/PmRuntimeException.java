/*
 * Unchecked exception with a numeric error code and a lazily formatted message. The String
 * constructors fix the text and use code 0. The code-and-arguments constructor leaves formatting
 * to getMessage. getMessage asks PmMsgHelper using getComponentID and getResourceBundle, which
 * both return null here, so subclasses override them.
 */
package com.tibco.pvm.util.exception;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

public class PmRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    private int m_errorCode;
    private String m_formattedMsg;
    private transient Object[] msgArgs;

    public PmRuntimeException(String formattedMsg) 
    {
    	this.m_formattedMsg = formattedMsg;
    	m_errorCode = 0;
    }
    
    public PmRuntimeException(String formattedMsg, Throwable cause) 
    {
    	super(formattedMsg,cause);
    	this.m_formattedMsg = formattedMsg;
    	m_errorCode = 0;
    }
    
    public PmRuntimeException(int errorCode, Object msgArgs[], Throwable cause) 
    {
    	// The empty super message is never shown, because getMessage is overridden.
    	super("",cause);
    	m_errorCode = errorCode;
    	this.msgArgs = msgArgs;
    }
    
    public PmRuntimeException(int errorCode, String message, Throwable cause) 
    {
    	super(message,cause);
    	m_errorCode = errorCode;
    	m_formattedMsg = message;
    }
    
    public int getErrorCode() 
    {
    	return m_errorCode;
    }
    
    @Override
    public String getMessage() 
    {
    	if (m_formattedMsg == null) 
    	{
    		m_formattedMsg = PmMsgHelper.getMessage(getResourceBundle(), getComponentID(), m_errorCode, msgArgs);
    	}
    	
    	return m_formattedMsg;
    }
    
    protected String getComponentID()
    {
		// With both defaults null, a direct instance built from code 42 reports "null-42".
		return null;
    	
    }
    
    protected ResourceBundle getResourceBundle()
    {
		return null;
    	
    }
    
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException 
    {
    	// Formatting before writing keeps the transient arguments, since they travel only as
    	// resolved text.
    	getMessage(); //fill in message
    	
    	out.writeInt(m_errorCode);
    	out.writeUTF(m_formattedMsg);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
    	m_errorCode = in.readInt();
    	// Restores the code and text. msgArgs stays null, which does no harm because the text is
    	// already set.
    	m_formattedMsg = in.readUTF();
    }
    
}
