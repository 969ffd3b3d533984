/*
 * Resolves a link of an in-memory process instance from its id: the owner id selects the process
 * from the injected registry and the primary id selects the link inside that process. An unknown
 * owner yields null rather than an exception, and virtual lookup is not supported.
 */
package com.tibco.pvm.im.rt.xm.util.finders;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.rt.xm.util.work.ImxProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;

public class ImxInstLinkFinder implements IpmCtrlFinder<PmLink> {
    /**
     * Must be injected through setProcessRegistry before either findObject overload runs, since
     * both dereference it without a null check.
     */
    private ImxProcessRegistry processRegistry;

    public PmLink findVirtual(long pageInId, long localObjectId, long ownerModuleId, boolean pageInAsParent) {
        // Virtual lookup is not provided here; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public PmLink findObject(IpmCtrlId uuid) {
        ImxInstProcess process = (ImxInstProcess) processRegistry.getProcess(uuid.getOwnerId());
        // The primary id is narrowed to int before indexing the process's links, so only its low
        // 32 bits take part in the lookup.
        return (process == null) ? null : (PmLink) process.getLink((int) uuid.getPrimaryId());
    }

    public PmLink findObject(PmContext context, long ownerId, long primaryId) {
        ImxInstProcess process = (ImxInstProcess) processRegistry.getProcess(ownerId);
        // Same lookup as the id-based overload, with owner and primary ids passed apart; the
        // context is not used.
        return (process == null) ? null : (PmLink) process.getLink((int) primaryId);
    }

    public void setProcessRegistry(ImxProcessRegistry processRegistry) {
        this.processRegistry = processRegistry;
    }
}
