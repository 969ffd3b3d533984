/*
 * Exposes only getters for an application's id, name, version and component version.
 */
package com.tibco.pvm.ext.signal.util;

public interface PmExtSignalApplication {

    long getId();

    String getName();

    String getVersion();

    String getComponentVersion();
}
