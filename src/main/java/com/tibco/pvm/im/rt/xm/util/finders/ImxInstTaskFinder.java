/*
 * Resolves a task of an in-memory process instance from its id: the owner id picks the process
 * from the injected registry and the primary id picks the task inside that process. An unknown
 * owner gives null, and virtual lookup is not supported.
 */
package com.tibco.pvm.im.rt.xm.util.finders;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.rt.xm.util.work.ImxProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;

public class ImxInstTaskFinder implements IpmCtrlFinder<PmTask> {
    /**
     * Must be set through setProcessRegistry before any findObject call, or the lookup
     * dereferences null.
     */
    private ImxProcessRegistry processRegistry;

    public PmTask findVirtual(long pageInId, long localObjectId, long ownerModuleId, boolean pageInAsParent) {
        // Virtual lookup is not provided here; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public PmTask findObject(IpmCtrlId uuid) {
        ImxInstProcess process = (ImxInstProcess) processRegistry.getProcess(uuid.getOwnerId());
        // The long primary id is cast to int before being passed to getTask, so only its low 32
        // bits select the task.
        return (process == null) ? null : (PmTask) process.getTask((int) uuid.getPrimaryId());
    }

    public PmTask findObject(PmContext context, long ownerId, long primaryId) {
        ImxInstProcess process = (ImxInstProcess) processRegistry.getProcess(ownerId);
        // The context argument is ignored; lookup goes by owner id, then by the int-narrowed
        // primary id.
        return (process == null) ? null : (PmTask) process.getTask((int) primaryId);
    }

    public void setProcessRegistry(ImxProcessRegistry processRegistry) {
        this.processRegistry = processRegistry;
    }
}
