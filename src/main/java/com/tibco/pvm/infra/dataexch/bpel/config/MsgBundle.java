package com.tibco.pvm.infra.dataexch.bpel.config;

import java.util.ResourceBundle;

/**
 * Static accessor for this component's messages; the bundle base name is this class's fully
 * qualified name.
 */
public class MsgBundle {
    
    private static final String BUNDLE_NAME = MsgBundle.class.getName();
    
    // Private constructor.
    private MsgBundle() {
        // do nothing.
    }

    // Resource bundle holder class.
    private static class ResourceBundleHolder {
        // Static resource bundle initialization.
        private static final ResourceBundle RESOURCE_BUNDLE = 
            ResourceBundle.getBundle (BUNDLE_NAME);
    }
    
    /**
     * Resource bundle accessor.
     * @return ResourceBundle to be used with this component.
     */
    public static ResourceBundle getResourceBundle () {
        // The holder class loads the bundle on first call only, lazily and once; a missing bundle
        // fails that first call.
        return ResourceBundleHolder.RESOURCE_BUNDLE;
    }
    
}
