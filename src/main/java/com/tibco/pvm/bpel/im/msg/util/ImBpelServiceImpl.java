/*
 * Holds a service's id, name, namespace, module name, application name and version.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.bpel.msg.util.PmBpelService;

public class ImBpelServiceImpl implements PmBpelService {

    private long id;
    private String moduleName, appName, name, namespace;
    private int version;

    public ImBpelServiceImpl(long id, String name, String moduleName, String appName, Integer version, String namespace) {
        this.id = id;
        this.name = name;
        this.moduleName = moduleName;
        this.appName = appName;
        // The Integer version is unboxed here, so a null version throws a NullPointerException in
        // the constructor.
        this.version = version;
        this.namespace = namespace;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getAppName() {
        return appName;
    }
}
