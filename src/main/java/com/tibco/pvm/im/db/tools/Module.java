/*
 * Holds one PE_MODULE row as built by DbTableInfo.listModules: the id, name, version and the
 * enabled and deployed flags. Every field has a setter, so instances stay mutable after
 * construction. toJson and toJsonPP render the current values as compact or indented JSON through
 * Jackson.
 */
package com.tibco.pvm.im.db.tools;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Module {
    private static final Logger logger = LoggerFactory.getLogger(Module.class.getName());
    long    moduleId;
    String  moduleName;
    int     version;
    boolean enabled;
    boolean deployed;

    public Module(long id, String moduleName, int version, boolean enabled, boolean deployed) {
        this.moduleId = id;
        this.moduleName = moduleName;
        this.version = version;
        this.enabled = enabled;
        this.deployed = deployed;
    }

    public long getId() {
        return moduleId;
    }
    public void setId(long id) {
        this.moduleId = id;
    }

    public String getModuleName() {
        return moduleName;
    }
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeployed() {
        return deployed;
    }
    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }


    /**
     * Jackson derives its keys from the getters, so the output uses id, moduleName, version,
     * enabled and deployed, with isEnabled and isDeployed read as boolean properties. On
     * IOException a fixed message is logged without the exception and null is returned.
     */
    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("Module JSON conversion error");
        }
        return null;
    }

    public String toJsonPP() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("Module JSON conversion error");
        }
        return null;
    }
}
