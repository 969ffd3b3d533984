/*
 * Holds one PE_APPLICATION row as built by DbTableInfo: the id, the name and the id of the module
 * it refers to. Setters keep it mutable. toJson and toJsonPP render the current values as JSON
 * through Jackson.
 */
package com.tibco.pvm.im.db.tools;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {
    private static final Logger logger = LoggerFactory.getLogger(Module.class.getName());
    long    applicationId;
    String  applicationName;
    long    refModuleId;

    public Application(long id, String applicationName, long refModuleId) {
        this.applicationId = id;
        this.applicationName = applicationName;
        this.refModuleId = refModuleId;
    }

    public long getId() {
        return applicationId;
    }
    public void setId(long id) {
        this.applicationId = id;
    }

    public String getName() {
        return applicationName;
    }
    public void setName(String name) {
        this.applicationName = name;
    }

    public long getRefModuleId() {
        return refModuleId;
    }
    public void setRefModuleId(long refModuleId) {
        this.refModuleId = refModuleId;
    }

    /**
     * Jackson takes its properties from the public getters, so the keys are id, name and
     * refModuleId. On IOException only a fixed message is logged, without the exception, and null
     * is returned, so callers must check for null.
     */
    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("Application JSON conversion error");
        }
        return null;
    }

    /**
     * Same content and null-on-failure rule as toJson, indented by Jackson's default pretty
     * printer.
     */
    public String toJsonPP() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("Application JSON conversion error");
        }
        return null;
    }
}
