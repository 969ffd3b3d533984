/*
 * Base checked exception carrying a numeric error code whose text PmMsgHelper builds lazily from a
 * subclass-supplied ResourceBundle and component ID. Subclasses implement getComponentID and
 * getResourceBundle. Serialization writes only the code and the resolved message, so the arguments
 * themselves never travel.
 */
package com.tibco.pvm.util.exception;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

public abstract class PmCheckedException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    private int m_errorCode;
    private String m_formattedMsg;
    private transient Object[] msgArgs;

    protected PmCheckedException(int errorCode, Object msgArgs[], Throwable cause) {
    	super(cause);
    	
    	m_errorCode = errorCode;
    	this.msgArgs = msgArgs;
    }
    
    protected PmCheckedException(int errorCode, String message, Throwable cause) {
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
    		// The text is cached after the first call. For example, component "X" with code 7 is
    		// looked up under the key "X-7".
    		m_formattedMsg = PmMsgHelper.getMessage(getResourceBundle(), getComponentID(), m_errorCode, msgArgs);
    	}
    	
    	return m_formattedMsg;
    }
    
    protected abstract String getComponentID();
    
    protected abstract ResourceBundle getResourceBundle();
    
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    	// Formatting before writing bakes the transient arguments into the written text.
    	getMessage(); //fill in message
    	
    	out.writeInt(m_errorCode);
    	out.writeUTF(m_formattedMsg);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	m_errorCode = in.readInt();
    	m_formattedMsg = in.readUTF();
    }
    
}
