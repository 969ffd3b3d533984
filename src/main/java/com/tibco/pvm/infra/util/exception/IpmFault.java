package com.tibco.pvm.infra.util.exception;

import com.tibco.pvm.util.exception.PmMsgHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

/**
 * Base for faults that carry a numeric error code. Serialization keeps only the code and the
 * formatted message, so the message is resolved before writing.
 */
public abstract class IpmFault extends Error
{
    // Constants -----------------------------------------------------------

    private static final long serialVersionUID = 1L;

    // Attributes ----------------------------------------------------------

    private int m_errorCode;
    private String  m_formattedMsg;
    /**
     * Transient: arguments are not serialized, so after deserialization the message can no longer
     * be re-formatted from them.
     */
    transient private Object arguments[];

    // Constructors --------------------------------------------------------

    /**
     * Constructs a new fault whose message is formatted lazily from the
     * error code and the given arguments.
     *
     * @param pi_errorCode the error code
     * @param pi_arguments array of arguments used to format the message
     * @param cause the cause of this error if any
     */
    protected IpmFault(int pi_errorCode, Object[] pi_arguments, Throwable cause)
    {
        super(cause);
        m_errorCode = pi_errorCode;
        arguments   = pi_arguments;
    }

    protected IpmFault(int pi_errorCode, String pi_msg, Throwable cause)
    {
        super(cause);
        m_errorCode = pi_errorCode;
        m_formattedMsg = pi_msg;
    }

    // Public --------------------------------------------------------------

    /**
     * Returns the error code.
     *
     * @return the error code
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Returns the detail message string of this throwable.
     *
     * @return the detail message string of this {@code Throwable} instance
     *         (which may be {@code null}).
     */
    @Override
    public String getMessage()
    {
        if (m_formattedMsg == null)
        {
            // Formats once and caches, so later calls return the same string even if the bundle
            // changes.
            m_formattedMsg = PmMsgHelper.getMessage(getResourceBundle(), getComponentID(), m_errorCode, arguments);
        }

        return m_formattedMsg;
    }

    // Protected -----------------------------------------------------------

    // Handled by subclasses
    protected abstract String getComponentID();

    protected abstract ResourceBundle getResourceBundle();

    // Private -------------------------------------------------------------

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // Will set the message if it is not set.
        getMessage();
        out.writeInt(m_errorCode);
        // writeUTF rejects null, so serialization depends on getMessage having produced a non-null
        // message.
        out.writeUTF(m_formattedMsg);
    }

    /**
     * Restores only the code and the cached message; the cause and arguments come back unset.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        this.m_errorCode = in.readInt();
        this.m_formattedMsg = in.readUTF();
    }
}
