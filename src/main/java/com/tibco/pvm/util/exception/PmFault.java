/*
 * Abstract Error base carrying a numeric error code. getMessage formats the text once through
 * PmMsgHelper, using the subclass's bundle and component ID, and caches the result. Being an
 * Error, it is unchecked and is not caught by catch blocks for Exception. Serialization writes
 * only the code and the resolved text, so the transient arguments are dropped.
 */
package com.tibco.pvm.util.exception;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

public abstract class PmFault extends Error
{
    private static final long serialVersionUID = 1L;
    
    private int m_errorCode;
    private String m_formattedMsg;
    private transient Object[] msgArgs;

    protected PmFault(int errorCode, Object msgArgs[], Throwable cause) {
    	super(cause);
    	
    	m_errorCode = errorCode;
    	this.msgArgs = msgArgs;
    }
    
    /**
     * A message given here bypasses the bundle lookup entirely, because getMessage formats only
     * while the cached text is null.
     */
    protected PmFault(int errorCode, String message, Throwable cause) {
    	super(cause);
    	
    	m_errorCode = errorCode;
    	m_formattedMsg = message;
    }
    
    public int getErrorCode() {
    	return m_errorCode;
    }
    

    @Override
    public String getMessage() {
    	if (m_formattedMsg == null) {
    		m_formattedMsg = PmMsgHelper.getMessage(getResourceBundle(), getComponentID(), m_errorCode, msgArgs);
    	}
    	
    	return m_formattedMsg;
    }
    
    protected abstract String getComponentID();
    
    protected abstract ResourceBundle getResourceBundle();
    
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    	getMessage(); //fill in message
    	
    	out.writeInt(m_errorCode);
    	out.writeUTF(m_formattedMsg);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	m_errorCode = in.readInt();
    	m_formattedMsg = in.readUTF();
    }
    
}
