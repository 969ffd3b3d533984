/*
 * Groups the values that describe one checkpoint into one object. Its fields are package-private
 * and final, so code in the same package reads them directly without getters, and the constructor
 * neither checks nor copies its arguments.
 */
package com.tibco.pvm.im.db.tools;

/**
 * Immutable description of one checkpoint row: process, owning application and module, and the
 * checkpoint type.
 */
public class CheckpointMetadata {
    final long           processId;
    final String         appName;
    final String         moduleName;
    final String         processURI;
    final String         processName;
    final String         dupKey;
    final CheckpointType type;

    public CheckpointMetadata(long processId, String appName, String moduleName, String processURI,
            String processName, String dupKey, CheckpointType type) {
        this.processId = processId;
        this.appName = appName;
        this.moduleName = moduleName;
        this.processURI = processURI;
        this.processName = processName;
        this.dupKey = dupKey;
        this.type = type;
    }
}
