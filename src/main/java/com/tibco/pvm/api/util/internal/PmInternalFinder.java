package com.tibco.pvm.api.util.internal;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.obj.PmObjectSpace;

/**
 * This is a helper interface to find objects internally.
 */
@Deprecated
public interface PmInternalFinder {
    /**
     * Sentinel owner id passed as ownerObjId when the object has no owner; -1 cannot collide with
     * a real id only if real ids are never negative.
     */
    public static final long NO_OWNER_ID = -1;

    /**
     * Find an internally owned object given its id and the owner id.
     * @param excuteMode Specify if this operation is in replay or execution mode.
     * @return Object found
     */
    @Deprecated
	public PmObject findObject(PmObjectSpace objSpace, long objId, long ownerObjId, PmExecMode excuteMode);
}
