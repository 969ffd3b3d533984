/*
 * Declares one method that supplies the configuration as an InputStream.
 */
package com.tibco.pvm.infra.system.util;

import java.io.InputStream;

public interface IpmConfigProvider {
    public InputStream getConfigurationFile();
}
