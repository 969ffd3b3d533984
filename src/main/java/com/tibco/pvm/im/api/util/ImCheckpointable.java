package com.tibco.pvm.im.api.util;

import com.tibco.pvm.api.PmId;

import java.io.Serializable;

/**
 * A serializable object that tracks its own checkpoint state, whether it was restarted from a
 * checkpoint, and whether it is retained.
 */
public interface ImCheckpointable extends Serializable
{

    /**
     * Get the unique ID for this checkpointable object.
     *
     * @return ID
     */
    PmId getId();

    /**
     * The ID of the process owning this checkpointable object.
     *
     * @return The ID of the process owning this checkpointable object.
     */
    long getProcessId();

    /**
     * Indicates whether this object has been checkpointed.
     *
     * @return <code>true</code> if this object has been checkpointed; <code>false</code> otherwise.
     */
    boolean hasBeenCheckpointed();

    /**
     * Set the checkpointed state
     */
    void checkpointed();

    /**
     * Indicates that this object has been restarted from a checkpoint.
     *
     * @return <code>true</code> if this object has been restarted from a checkpoint;
     *         <code>false</code> if this object has not been restarted from a checkpoint.
     */
    boolean restartedFromCheckpoint();

    /**
     * Indicates to this object that it should be retained.
     */
    void retain();

    /**
     * Indicates whether the object has been retained
     *
     * @return <code>true</code> if object has been retained
     */
    boolean retained();
}
