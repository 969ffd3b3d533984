/*
 * Describes a named group of configuration properties that can be listed or fetched by name.
 */
package com.tibco.pvm.infra.system.settings;

import com.tibco.pvm.util.config.PmConfigProperty;

import java.util.Collection;

public interface IpmSettings {

    String getSettingsId();

    Collection<PmConfigProperty> getSettings();

    PmConfigProperty getSetting(String name);
}
