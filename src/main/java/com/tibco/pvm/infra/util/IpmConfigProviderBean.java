/*
 * Supplies the configuration stream from a resource path, which is set through a property setter
 * and resolved by IpmResourceFinder.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.infra.system.util.IpmConfigProvider;
import com.tibco.pvm.infra.util.spring.IpmResourceFinder;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.io.InputStream;

public class IpmConfigProviderBean implements IpmConfigProvider {
    private String resourcePath;

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    @Override
    public InputStream getConfigurationFile() {
        InputStream configStream = IpmResourceFinder.getResourceAsStream(resourcePath);

        // When the path resolves to no resource, this raises a PmSystemException carrying the path
        // rather than returning null.
        if (configStream == null) {
            throw new PmSystemException(100101, new Object[] {resourcePath}, null);
        }

        return configStream;
    }
}
