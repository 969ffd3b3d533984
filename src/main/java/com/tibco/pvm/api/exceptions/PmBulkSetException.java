package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmCheckedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Description Attributes in the map could not be set.
 * 
 * <p>
 * <b>Error Code:</b> <tt>102901</tt>
 * <br/><b>Parameters:</b> Map<String, Exception> failures</p>
 */
public class PmBulkSetException extends PmCheckedException
{
    private static final long serialVersionUID = 1L;

    /**
     * Error codes for bulk set exceptions
     */
    public interface ErrorCode {
        /**
         * Could not set all attributes of the model element.
         * ARG0: Map<String, Exception> failures
         */
        static final int BULK_SET_FAILED = 102901;
    }

    /**
     * This uses the same component ID as PmModelException, so bulk set failures are looked up in
     * the model message domain even though this class is a checked exception outside that
     * hierarchy.
     */
    private static final String COMPONENT_ID = "PVM-MODEL";

    private transient PmObject m_source;
    /**
     * The failures are keyed by attribute name. They are not transient, so every value in the map
     * has to be serializable for the exception to be written.
     */
    private Map<String, Exception> m_failures;

    public PmBulkSetException(Map<String, Exception> failures, PmObject source) {
        // The whole map is passed as the single message argument ARG0, which matches the template
        // for BULK_SET_FAILED.
        super(ErrorCode.BULK_SET_FAILED, new Object[] { failures }, null);
        m_source = source;
        m_failures = failures;
    }

    public PmObject getSource() {
      return m_source;
    }

    public Map<String, Exception> getFailures() {
      return m_failures;
    }

  @Override
  protected String getComponentID() {
      return COMPONENT_ID;
  }

  @Override
  protected ResourceBundle getResourceBundle() {
      return MsgBundle.getResourceBundle();
  }

  // The source is transient; only its URI is written and resolved again on read
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
      // The map has to be written before the source flag, because readObject reads the fields back
      // in exactly this order.
      out.writeObject(m_failures);
      if (m_source != null) {
          out.writeBoolean(true);
          // If the source has no id, getId() throws here and the exception cannot be serialized.
          out.writeUTF(m_source.getId().getURI());
      } else {
          out.writeBoolean(false);
      }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      // This is an unchecked cast; a stream written with another map type only fails later, when
      // the entries are used.
      m_failures = (Map<String, Exception>)in.readObject();
      // The flag is read even when no source follows, so that the stream position stays in step
      // with writeObject.
      if (in.readBoolean()) {
          String uri = in.readUTF();
          // The source is restored only when the stream supplies a context. A plain
          // ObjectInputStream leaves m_source null, even though a URI was written.
          if (uri != null && in instanceof PmContextHolder) {
              // findObject may still return nothing if the object no longer exists in the context
              // that reads it back.
              m_source = ((PmContextHolder)in).getContext().findObject(uri);
          }
      }
  }
}
