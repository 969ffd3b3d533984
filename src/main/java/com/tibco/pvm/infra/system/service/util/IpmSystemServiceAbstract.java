/*
 * Supplies default traits on top of the lifecycle base: shared service type, internal, and startup
 * priority 100; subclasses override any of these to differ.
 */
package com.tibco.pvm.infra.system.service.util;

import com.tibco.pvm.infra.system.service.IpmSystemService;

public abstract class IpmSystemServiceAbstract extends IpmServiceAbstract implements IpmSystemService {

    protected IpmSystemServiceAbstract(String serviceName) {
        super(serviceName);
    }

    protected IpmSystemServiceAbstract(String serviceName, String description) {
        super(serviceName, description);
    }

    public ServiceType getServiceType() {
        return ServiceType.SHARED;
    }

    public boolean isInternalService() {
        return true;
    }

    public int getStartupPriority() {
        return NORMAL_PRIORITY;
    }
}
