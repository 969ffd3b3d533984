package com.tibco.pvm.infra.util.debug.util;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.id.IpmWuId;

/**
 * Static helpers deciding whether an incoming work unit id falls under a monitored id.
 */
public class IpmMatch {

	private IpmMatch() {}

	/**
	 * Decides whether an incoming work unit id matches a monitored work unit id.
	 * 
	 * A null monitored id matches everything. A monitored process matches incoming
	 * process ids directly and, unless onlyMatchProcess is set, also incoming
	 * non-process ids through their owning process. A monitored non-process id
	 * never matches an incoming process id.
	 * 
	 * @param incomingWu incoming work unit initiating the event
	 * @param monitoredId work unit target of the break point
	 * @param onlyMatchProcess if true, incoming non-process ids never match a monitored process
	 * @return true if the incoming id matches the monitored id
	 */
	public static boolean incomingInstanceVsMonitoredWu(
			PmWuId incomingWu,
			PmWuId monitoredId,
			boolean onlyMatchProcess
	) {
		boolean matches = false;
		if(monitoredId == null) {
			matches = true;
		} else {
			PmObjectSpace monitoredObjectSpace = monitoredId.getObjectSpace();
			PmObjectSpace incomingObjectSpace = incomingWu.getObjectSpace();
			
			if(monitoredObjectSpace == PmObjectSpace.PROCESS) {
				if(incomingObjectSpace == PmObjectSpace.PROCESS) {
					matches = matchProcessInstanceAgainstProcess(incomingWu, monitoredId);
				} else if(!onlyMatchProcess) {
					matches = matchCtrlInstanceAgainstProcess(incomingWu, monitoredId);
				}
			} else {
				// A monitored non-process id never matches an incoming process id.
				if(incomingObjectSpace == PmObjectSpace.PROCESS) {
					matches = false;
				} else {
					matches = matchInstanceAgainstCtrl(incomingWu, monitoredId);
				}
			}
		}
		return matches;
	}

	/**
	 * An instance id compares primary and owner ids directly; a definition id compares the
	 * incoming definition against the monitored owner and primary ids.
	 */
	private static boolean matchInstanceAgainstCtrl(PmWuId incomingWu, PmWuId monitoredId) {
		boolean matches;
		if(monitoredId.isInstance()) {
			
			// a virtual id is marked unresolved and checked again before comparing
			boolean monitoredIsVirtual;
			// Calling markUnresolved may change the virtual state, so isVirtual is read again; an
			// id still virtual afterwards matches nothing.
			if(((IpmInstCtrlId)monitoredId).isVirtual()) {
				((IpmInstCtrlId)monitoredId).markUnresolved();
				monitoredIsVirtual = ((IpmInstCtrlId)monitoredId).isVirtual();
			} else {
				monitoredIsVirtual = false;
			}
			
			if(monitoredIsVirtual) {
				matches = false;
			} else {
				// Both primary and owner ids must be equal, so equal primary ids under different
				// owners do not match.
				matches = (incomingWu.getPrimaryId() == monitoredId.getPrimaryId()) &&
						(incomingWu.getOwnerId() == monitoredId.getOwnerId());
			}
			
		} else {
			// Assumes the incoming id is an IpmCtrlId; any other type throws ClassCastException
			// here.
			long processInstancesDefId = ((IpmCtrlId)incomingWu).getDefInfo().getProcessDefId();
			if(processInstancesDefId == monitoredId.getOwnerId()) {
				matches = ((IpmWuId)incomingWu).getObjectDefId() == monitoredId.getPrimaryId();
			} else {
				matches = false;
			}
		}
		return matches;
	}
	
	/**
	 * A process instance matches incoming ids owned by it; a process definition matches incoming
	 * ids whose definition belongs to it.
	 */
	private static boolean matchCtrlInstanceAgainstProcess(PmWuId incomingWu, PmWuId processId) {
		boolean matches;
		if(processId.isInstance()) {
			matches = incomingWu.getOwnerId() == processId.getPrimaryId();
		} else {
			matches = (((IpmCtrlId)incomingWu).getDefInfo().getProcessDefId() == processId.getPrimaryId());
		}
		return matches;
	}
	
	/**
	 * A process instance compares primary ids; a process definition compares against the incoming
	 * object's definition id.
	 */
	private static boolean matchProcessInstanceAgainstProcess(PmWuId incomingWu, PmWuId monitoredId) {
		boolean matches;
		if(monitoredId.isInstance()) {
			matches = incomingWu.getPrimaryId() == monitoredId.getPrimaryId();
		} else {
			matches = ((IpmWuId)incomingWu).getObjectDefId() == monitoredId.getPrimaryId();
		}
		return matches;
	}
}
