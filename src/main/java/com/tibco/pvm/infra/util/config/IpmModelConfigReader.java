/*
 * Contract for reading a configuration stream and applying it within a given PmContext.
 */
package com.tibco.pvm.infra.util.config;

import com.tibco.pvm.api.session.PmContext;

import java.io.InputStream;

public interface IpmModelConfigReader {
    public void readConfigurationFile(PmContext context, InputStream configFile);
}
