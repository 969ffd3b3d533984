/*
 * Declares thread pool size, pool wait and work wait settings for a work processor.
 */
package com.tibco.pvm.infra.services.engine.util;

import com.tibco.pvm.infra.system.settings.IpmSettings;

public interface IpmWorkProcessorSettings extends IpmSettings {
    public abstract int getThreadPoolSize();
    public abstract int getThreadPoolWait();
    public abstract int getWorkWait();
}
