package com.tibco.pvm.infra.system.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;

public interface IpmInitializeAware {

    /**
     * Ordering hint for initialize calls; a higher value runs earlier, so EXCEPTIONAL (100) goes
     * before LOW (25).
     */
    public static enum Priority {
        EXCEPTIONAL(100),
        HIGH(75),
        NORMAL(50),
        LOW(25);

        private final int m_value;

        private Priority(int value) {
            m_value = value;
        }

        /**
         * Only relative order matters; the numbers are compared, never used as counts.
         */
        public int getValue() {
            return m_value;
        }
    }


    /**
     * Initialize the IpmInitializeAware object.
     * @param aContext The ambient context to use for the initialization
     * @param aSettingsMgr The ambient settings manager.
     */
    public void initialize(final PmContext aContext,
                           final IpmSettingsManager aSettingsMgr);


    /**
     * Retrieves a value of IpmInitializeAware.Priority indicating the
     * priority of this instance relative to other initialization aware instances.
     * 
     * The one with the higher value is initialized first.
     */
    public Priority getInitializationPriority();

}
