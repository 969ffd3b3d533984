/*
 * Holds one ResourceBundle named after this class's fully qualified name, loaded lazily on first
 * request and shared by all callers.
 */
package com.tibco.pvm.bpel.msg.util.exception;

import java.util.ResourceBundle;

public class MsgBundle
{
    private static final String className              = MsgBundle.class.getName();

    private MsgBundle()
    {
    }
    
    /**
     * The JVM initializes this nested class, and so loads the bundle, only on the first
     * getResourceBundle call, once and thread-safely.
     */
    static private class ResourceBundleHolder {
        static private final ResourceBundle bundle = ResourceBundle.getBundle(className);
    }

    public static ResourceBundle getResourceBundle()
    {
        return ResourceBundleHolder.bundle;
    }
}
