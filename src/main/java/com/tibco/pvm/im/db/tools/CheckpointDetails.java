/*
 * Extends the checkpoint identity from CheckpointInfo with an engine id, a status code and a
 * checkpoint type, all fixed at construction. Both JSON methods serialize the whole object through
 * its Jackson getters. The output therefore carries the three inherited ids plus engineId, status
 * and type. Null is returned if serialization fails.
 */
package com.tibco.pvm.im.db.tools;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointDetails extends CheckpointInfo {
    private static final Logger logger2 = LoggerFactory.getLogger(DbCheckpoint.class.getName());
    final int            engineId;
    final short          status;
    /**
     * Stored exactly as passed; nothing here rejects null.
     */
    final CheckpointType type;

    public CheckpointDetails(long ownerModuleId, long processId, long resourceId, int engineId, short status, CheckpointType type) {
        super(ownerModuleId, processId, resourceId);

        this.engineId = engineId;
        this.status = status;
        this.type = type;
    }

    public int getEngineId() {
        return engineId;
    }

    public short getStatus() {
        return status;
    }

    public CheckpointType getType() {
        return type;
    }

    @Override
    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        }
        catch (IOException e) {
            logger2.error("CheckpointDetails JSON conversion error");
        }
        return null;
    }

    @Override
    public String toJsonPP() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Same content as toJson, indented by Jackson's default pretty printer.
            return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
        }
        catch (IOException e) {
            logger2.error("CheckpointDetails JSON conversion error");
        }
        return null;
    }
}
