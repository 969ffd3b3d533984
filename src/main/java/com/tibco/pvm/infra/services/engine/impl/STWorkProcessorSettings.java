/*
 * Supplies the thread pool size and step count for a work processor.
 */
package com.tibco.pvm.infra.services.engine.impl;

public interface STWorkProcessorSettings {

    int getThreadPoolSize();
    
    int getStepCount();
    
}
