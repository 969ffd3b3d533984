package com.tibco.pvm.im.db.tools.exceptions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

/**
 * Used by Database Modules to wrap unexpected checked exceptions.
 */
public class DbRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String m_formattedMsg;
    private int m_errorCode;
    
    /**
     * Transient because the args need not be serializable; writeObject stores the already
     * formatted text instead.
     */
    private transient Object[] messageArgs;

    /**
     * Creates a new runtime exception
     * @param message Runtime exception message
     */
    public DbRuntimeException(String message) {
        super();
        m_formattedMsg = message;
        m_errorCode = 0;
    }

    /**
     * Creates a new runtime exception
     * @param message Runtime exception message
     * @param t exception thrown by dependent component
     */
    public DbRuntimeException(String message, Throwable t) {
        super(message, t);
        m_formattedMsg = message;
        m_errorCode = 0;
    }

    /**
     * Creates a new runtime exception
     *
     * @param errCode ID defined in the ErrorCode interface of a sub-class
     */
    public DbRuntimeException(int errCode) {
        // m_formattedMsg stays null here, so getMessage builds it lazily on first call. By then
        // the subclass is fully constructed and its getComponentID and getResourceBundle overrides
        // give their values.
        super("", null);
        m_errorCode = errCode;
        messageArgs = null;
    }

    /**
     * Creates a new runtime exception
     *
     * @param errCode ID defined in the ErrorCode interface of a sub-class
     * @param args message args used to populate the message
     * @param t exception thrown by dependent component
     */
    public DbRuntimeException(int errCode, Object[] args, Throwable t) {
        // The "" passed to the superclass is never shown, because getMessage is overridden.
        super("", t);
        m_errorCode = errCode;
        messageArgs = args;
    }

    /**
     * Creates a new runtime exception
     *
     * @param errCode ID defined in the ErrorCode interface of a sub-class
     * @param message Runtime exception message
     * @param t exception thrown by dependent component
     */
    public DbRuntimeException(int errCode, String message, Throwable t) {
        super(message, t);
        m_errorCode = errCode;
        m_formattedMsg = message;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * The description of the exception.
     * <br>
     * If a message is passed into any of the constructors
     * ({@link #DbRuntimeException(java.lang.String) } or
     * {@link #DbRuntimeException(java.lang.String, java.lang.Throwable) } or
     * {@link #DbRuntimeException(int, java.lang.String, java.lang.Throwable) }
     * then that "message" is used.
     * <BR>
     * Otherwise the message is built from the component ID, the error code and the
     * message arguments, in the format 'componentID'-'errorCode': 'message', using the
     * resource bundle returned by getResourceBundle()
     * @return the error message
     */
    @Override
    public String getMessage() {
        // Cached after the first lookup, so the bundle is read at most once per instance.
        if (m_formattedMsg == null) {
            m_formattedMsg = DbMsgHelper.getMessage(getResourceBundle(),getComponentID(),
                            m_errorCode,messageArgs);
        }
        return m_formattedMsg;
    }
    
    /**
     * The combination of this ID and the exception's errCode forms the key
     * of the message in the resource bundle.
     *
     * @return An ID unique to the component
     */
    protected String getComponentID() {
        // With the default null component ID and null bundle, a code-only exception reports just
        // "null-<errorCode>".
        return null;
    }

    /**
     * If a sub-class does not use <code>ResourceBundle</code>s do not override
     * this function.  Otherwise the message is looked up in the resource bundle based
     * on the following key:  <code>componentID</code> "-" "errorCode" and MessageFormat formatting will be
     * used on the <code>messageArgs</code>
     *
     * @return The ResourceBundle used for localization or null.
     */
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    private void writeObject (ObjectOutputStream out)
         throws IOException, ClassNotFoundException{
        // Forces formatting before writing, so the receiver needs neither the bundle nor the
        // transient args. Only this class's two fields are written; Throwable serializes its own
        // state.
        getMessage();
        out.writeInt(m_errorCode);
        out.writeUTF(m_formattedMsg);
    }
    
    private void readObject(ObjectInputStream in)
	throws IOException,ClassNotFoundException {
        // Must read in the same order and types as writeObject writes.
        m_errorCode =in.readInt();
        m_formattedMsg =in.readUTF();
    }
}
