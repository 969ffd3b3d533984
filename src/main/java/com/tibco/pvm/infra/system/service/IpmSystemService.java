/*
 * Extends the lifecycle service with a sharing mode, an internal flag and a startup priority,
 * where NORMAL_PRIORITY is 100.
 */
package com.tibco.pvm.infra.system.service;

public interface IpmSystemService extends IpmService {

    public static final int NORMAL_PRIORITY = 100;

    public enum ServiceType {
        SHARED,
        SINGLETON,
        GROUP
    }

    public ServiceType getServiceType();

    public boolean isInternalService();

    public int getStartupPriority();

}
