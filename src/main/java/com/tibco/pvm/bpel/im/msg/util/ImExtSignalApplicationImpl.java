/*
 * Holds a signal application's id, name and version, which are fixed at construction, and a
 * component version that a setter can replace.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.ext.signal.util.PmExtSignalApplication;

public class ImExtSignalApplicationImpl implements PmExtSignalApplication {

    private final long id;
    private final String name;
    private final String version;
    /**
     * Not final, unlike the other fields, because setComponentVersion replaces it; readers see the
     * last value set, with no synchronization.
     */
    private String componentVersion;

    public ImExtSignalApplicationImpl(long id, String name, String version, String componentVersion) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.componentVersion = componentVersion;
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
    public String getVersion() {
        return version;
    }

    @Override
    public String getComponentVersion() {
        return componentVersion;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }
}
