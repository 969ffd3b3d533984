/*
 * Immutable value holder for PmBpelPurgeInfo: the constructor fixes a purge flag and a duration
 * string, and the two getters return them unchanged.
 */
package com.tibco.pvm.bpel.util;

import com.tibco.pvm.bpel.msg.util.PmBpelPurgeInfo;

public class PmBpelPurgeInfoImpl implements PmBpelPurgeInfo
{

    final boolean markedForPurge;

    /**
     * Stored as given, null included; no format is checked here.
     */
    final String  duration;

    public PmBpelPurgeInfoImpl (boolean isMarkedForPurge, String duration)
    {
        this.markedForPurge = isMarkedForPurge;
        this.duration = duration;
    }

    @Override
    public boolean isMarkedForPurge ()
    {
        return this.markedForPurge;
    }

    @Override
    public String getDuration ()
    {
        return this.duration;
    }

}
