/*
 * Supplies one shared ResourceBundle named after this class's qualified name. It is loaded through
 * a holder class on first request.
 */
package com.tibco.pvm.im.db.tools.exceptions;

import java.util.ResourceBundle;

public class MsgBundle {

    private static final String bundleName = MsgBundle.class.getName();

    private MsgBundle() {
    }

    //initialization done in a lazy on-demand mode
    private static class ResourceBundleHolder {
        private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundleHolder.bundle;

    }

}
