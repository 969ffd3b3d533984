/*
 * Identifies an in-memory instance work unit in the process object space by definition id, owner
 * id, URI prefix and a primary id that can change. The URI is encoded from these fields by
 * IpmProcRealizer.encodeObjectId on first use and cached in m_uri. reuse replaces the primary id
 * and clears the cache, so the next getURI encodes again.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.impl.finder.IpmProcRealizer;

public class ImxWuId implements IpmWuId {
    private final long objectDefId;
    private final long ownerId;
    private final String uriPrefix;
    /**
     * Not final because reuse reassigns it.
     */
    private long primaryId;
    protected String m_uri;

    public ImxWuId(String uriPrefix, long objectDefId, long ownerId, long primaryId) {
        this.uriPrefix = uriPrefix;
        this.objectDefId = objectDefId;
        this.ownerId = ownerId;
        this.primaryId = primaryId;
    }

    @Override
    public long getObjectDefId() {
        return this.objectDefId;
    }

    public boolean isInstance() {
        return true;
    }

    @Override
    public PmExecMode getExecMode() {
        return PmExecMode.IN_MEMORY;
    }

    public PmInstantiationType getInstantiationType() {
        return PmInstantiationType.INSTANCE;
    }

    public long getProcessDefId() {
        // Returns the same value as getObjectDefId.
        return this.objectDefId;
    }

    public PmObjectSpace getObjectSpace() {
        return PmObjectSpace.PROCESS;
    }

    @Override
    public long getOwnerId() {
        return this.ownerId;
    }

    @Override
    public long getPrimaryId() {
        return this.primaryId;
    }

    @Override
    public String getURIPrefix() {
        return this.uriPrefix;
    }

    @Override
    public String getURI() {
        // Encoded on the first call only; later calls return the cached string until reuse clears
        // it.
        if (this.m_uri == null) {
            m_uri = IpmProcRealizer.encodeObjectId(this);
        }
        return this.m_uri;
    }

    public String getURI(PmContext context) {
        return getURI();
    }

    public void reuse(long id) {
        this.primaryId = id;
        // Without this reset, getURI would keep returning the URI built from the old primary id.
        this.m_uri = null;
    }

    @Override
    public String toString() {
        // Calls getURI, so printing the id also fills the URI cache.
        return String.format("ImxWuId[%s]", getURI());
    }
}
