/*
 * Identifies a stored checkpoint by its owning module, process id and resource id. All three are
 * final and set only in the constructor. toJson and toJsonPP serialize through Jackson and return
 * null after logging a fixed message when that fails. CheckpointDetails builds on this class and
 * overrides both JSON methods.
 */
package com.tibco.pvm.im.db.tools;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointInfo {
    private static final Logger logger  = LoggerFactory.getLogger(CheckpointInfo.class.getName());
    final long   ownerModuleId;
    final long   processId;
    final long   resourceId;

    public CheckpointInfo(long ownerModuleId, long processId, long resourceId) {
        this.ownerModuleId = ownerModuleId;
        this.processId = processId;
        this.resourceId = resourceId;
    }

    public long getOwnerModuleId() {
        return ownerModuleId;
    }

    public long getProcessId() {
        return processId;
    }

    public long getResourceId() {
        return resourceId;
    }


    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson reads the getters of the runtime object, so here the keys are ownerModuleId,
            // processId and resourceId.
            return mapper.writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("CheckpointInfo JSON conversion error");
        }
        return null;
    }

    public String toJsonPP() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
        }
        catch (IOException e) {
            logger.error("CheckpointInfo JSON conversion error");
        }
        return null;
    }
}
