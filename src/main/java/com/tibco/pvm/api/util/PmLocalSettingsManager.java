/*
 * Looks up an engine's local settings either by engine ID or by module.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.PmModule;

public interface PmLocalSettingsManager {

	PmLocalSettings getLocalSettings(long enginId);

	PmLocalSettings getLocalSettings(PmModule module);

}
