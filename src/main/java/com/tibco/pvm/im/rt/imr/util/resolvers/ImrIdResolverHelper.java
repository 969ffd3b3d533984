package com.tibco.pvm.im.rt.imr.util.resolvers;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.infra.api.id.IpmCtrlId;

import java.util.List;

/**
 * Provides static helper utilities for use by various Resolver classes
 */
public class ImrIdResolverHelper {

	private ImrIdResolverHelper() {
	}

	/**
	 * Returns the primary id of the zeroth instance, meaning the first child with a matching
	 * object def id and a null token. Returns -1 if none exists; nothing is created here.
	 */
	public static long lookupZerothPrimaryId(PmContext pmContext, ImrInstProcess process,
			IpmCtrlId virtualId, long realParentId) {
		
		// A parent of -1 means there is no parent task. Only the root task can be in that state,
		// so any other object space is rejected.
		if (realParentId==-1L) {
			if (virtualId.getObjectSpace()==PmObjectSpace.TASK) {
				// If parent is NO_TASK, then this is the initial/root task.
				return process.getTask(0).getId().getPrimaryId();
			}
			else
				throw new IllegalStateException("If parent is NO_TASK, then this should be the root task, but is not a task");
		}
		
		ImrInstTask parent = process.getTask((int) realParentId);
		long id = -1L;
		// Tasks are searched among the parent's child tasks, and every other object space among
		// its child links.
		if (virtualId.getObjectSpace()==PmObjectSpace.TASK) {
			
			List tasks = parent.getChildTasks();
			
			long searchSubDefId = virtualId.getDefInfo().getObjectDefId();
			for (ImrInstTask task : (List<ImrInstTask>) tasks) {
				if (((IpmCtrlId) task.getId()).getDefInfo().getObjectDefId()==searchSubDefId &&
					task.getToken(pmContext)==null) {
					id = task.getId().getPrimaryId();
					break;
				}
			}
		} else {
			// a link
	        // find the first child that is the obj def id child, with a null token
			List links = parent.getChildLinks();
			
			long searchSubDefId = virtualId.getDefInfo().getObjectDefId();
			for (ImrInstLink link : (List<ImrInstLink>) links) {
				if (((IpmCtrlId) link.getId()).getDefInfo().getObjectDefId()==searchSubDefId &&
					link.getToken(pmContext)==null) {
					id = link.getId().getPrimaryId();
					break;
				}
			}
		
		}
		return id;

	}

}
