package com.tibco.pvm.api.resource;

/**
 * Bit flags combined with OR; SINGLETON and DISTRIBUTED are meant to be exclusive, as
 * PmResourceSpec.Builder enforces.
 */
public interface PmResourceDetails {
    /**
     * "No details provided or needed"
     */
        int NONE = 0;
    /**
     * "Only one instance of this resource and deployment id must exist in an entire group. 0 or 1 resources are allowed to match. Allocated at boot time, not design time (in project.json file)."
     */
        int SINGLETON = 1;
    /**
     * "Every engine in the engine group with the same resource type must have an instance of this resource when the engine joins. Each instance of this resource must belong to the same deployment id. Allocated at boot time, not design time (in project.json file)."
     */
        int DISTRIBUTED = 1 << 1;
    /**
     * "This resource should be reallocated by another engine upon failure"
     */
        int REALLOCATE_ON_FAILURE = 1 << 2;
    /**
     * "Instances of this resource are dependent - same as being dependent on the engine's EngineID; thus resource dependency migration never takes place here if the engine goes off-line. Only takes effect for SINGLETON and DISTRIBUTED resources."
     */
        int REALLOCATE_INSTANCES = 1 << 3;

}
