/*
 * Gives shared access to the resource bundle whose base name is this class's fully qualified name,
 * loaded lazily through a nested holder class the first time getResourceBundle is called.
 */
package com.tibco.pvm.runner.util.msgs;

import java.util.ResourceBundle;

public class MsgBundle {

    private static final String BUNDLE_NAME = MsgBundle.class.getName();

    private MsgBundle() {
    }

    private static class ResourceBundleHolder {
        private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundleHolder.BUNDLE;
    }
}
