/*
 * A behavior fault that carries an int error code, such as those in ErrorCode, plus an optional
 * data object; its message text is looked up through the shared MsgBundle resource bundle under a
 * fixed component ID.
 */
package com.tibco.pvm.api.behavior.util;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmFault;

import java.util.ResourceBundle;

public class PmBehaviorFault
    extends PmFault {
    private static final long serialVersionUID = 1L;
    private static final String COMPONENT_ID = "PVM-BEHAVIOR";
    public interface ErrorCode {
        public static final int ROLLBACK_AND_SUSPEND = 999001;
        public static final int ROLLBACK_AND_RETRY = 999002;
    }
    private final Object m_data;
    /**
     * This constructor leaves the data null, so getData returns null for faults built this way.
     */
    public PmBehaviorFault(int code) {
        super(code, "PmBehaviorFault", null);
        m_data = null;
    }
    public PmBehaviorFault(int code, Object data) {
        super(code, "PmBehaviorFault", null);
        m_data = data;
    }
    @Override
    protected String getComponentID() {
        return COMPONENT_ID;
    }
    @Override
    protected ResourceBundle getResourceBundle() {
        return MsgBundle.getResourceBundle();
    }
    public Object getData() {
        return m_data;
    }
}
