/*
 * Supplies the message ResourceBundle whose base name is this class's fully qualified name.
 */
package com.tibco.pvm.util.exception;

import java.util.ResourceBundle;

public class MsgBundle
{
    private static final String BUNDLE_NAME = MsgBundle.class.getName();
    
    private MsgBundle()
    {
        // hiding constructor for utility class 
    }

    /**
     * The holder class loads the bundle once, on the first getResourceBundle call.
     */
    private static class ResourceBundleHolder {
    	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    
    public static ResourceBundle getResourceBundle() {
    	return ResourceBundleHolder.bundle;
    }
}
