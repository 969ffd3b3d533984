package com.tibco.pvm.infra.dataexch.xml.config;

import java.util.ResourceBundle;

public class MsgBundle
{
    
    private static final String BUNDLE_NAME = MsgBundle.class.getName();

    private MsgBundle() {
        // Not instantiable.
    }
    
    /**
     * This holder bundle is used to load the message strings once.
     */
    private static class BundleHolder {
        /**
         * Holder-class idiom: the bundle loads on first access in a thread-safe way, and a missing
         * bundle fails then with MissingResourceException.
         */
        private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    
    /**
     * Returns the message bundle.
     * 
     * @return The message bundle.
     */
    public static ResourceBundle getResourceBundle() {
        return BundleHolder.bundle;
    }

}
