/*
 * Extends the task proxy for multi-instance tasks by forwarding multi-instance operations to the
 * wrapped object cast as PmMultiInstanceTask. Instance-level state and creation calls first make
 * the task real. The instance child queries answer from the definition's proxied child lists while
 * the proxy is still on the definition. The master accessors forward directly, with neither a
 * lookup nor a switch to the real task.
 */
package com.tibco.pvm.im.rt.imr.proxy;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

import java.util.List;

public class ImrMiTaskProxy extends ImrInstTaskProxy implements PmMultiInstanceTask {

	private static final long serialVersionUID = 1L;

	public ImrMiTaskProxy(ImrInstProcess process, PmTask proxiedObject, IpmInstCtrlId id) {
		super(process, proxiedObject, id);
	}

	private PmMultiInstanceTask proxiedMultiInstanceTask() {
		// Whichever object is wrapped at the time, definition or real task, must implement
		// PmMultiInstanceTask, or this cast throws ClassCastException.
		return (PmMultiInstanceTask) m_proxiedObject;
	}

	@Override
	public PmMultiInstanceTask getMaster() {
		// The master accessors read from whatever object is currently wrapped, so before any
		// lookup they answer from the definition.
		return proxiedMultiInstanceTask().getMaster();
	}

	@Override
	public PmWuId getMasterId() {
		return proxiedMultiInstanceTask().getMasterId();
	}

	@Override
	public PmMultiInstanceTask getMaster(PmContext context) {
		return proxiedMultiInstanceTask().getMaster(context);
	}

	@Override
	public PmWuId getMasterId(PmContext context) {
		return proxiedMultiInstanceTask().getMasterId(context);
	}

	@Override
	public void createInstances(PmContext context, int numInstances) {
		// Creating or querying instances needs the real task, so each of these calls makes it real
		// before forwarding.
		_ensureReal(context);
		proxiedMultiInstanceTask().createInstances(context, numInstances);
	}

	@Override
	public int getNumInstancesCreated(PmContext context) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getNumInstancesCreated(context);
	}

	@Override
	public int getInstanceNum(PmContext context) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getInstanceNum(context);
	}

	@Override
	public PmMultiInstanceTask getInstance(PmContext context, int instanceNum) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getInstance(context, instanceNum);
	}

	@Override
	public void setInstanceState(PmContext context, short state) {
		_ensureReal(context);
		proxiedMultiInstanceTask().setInstanceState(context, state);
	}

	@Override
	public short getInstanceState(PmContext context) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getInstanceState(context);
	}

	@Override
	public void setInstanceStatus(PmContext context, PmControl.Status status) {
		_ensureReal(context);
		proxiedMultiInstanceTask().setInstanceStatus(context, status);
	}

	@Override
	public PmControl.Status getInstanceStatus(PmContext context) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getInstanceStatus(context);
	}

	public void resetInstance(PmContext context) {
		// Do nothing
	}

	@Override
	public short[] getAllInstanceStates(PmContext context) {
		_ensureReal(context);
		return proxiedMultiInstanceTask().getAllInstanceStates(context);
	}

	@Override
	public List<PmTask> getInstanceChildTasks(PmContext context, Short tag) {
		_lookupObject();
		// On the definition there is no per-instance data, so the base-class child lists are
		// returned, with each child wrapped as a CHILD proxy.
		if (m_proxyIsDef)
			return getChildTasks(context, tag);
		return proxiedMultiInstanceTask().getInstanceChildTasks(context, tag);
	}

	@Override
	public List<PmLink> getInstanceChildLinks(PmContext context, Short tag) {
		_lookupObject();
		if (m_proxyIsDef)
			return getChildLinks(context, tag);
		return proxiedMultiInstanceTask().getInstanceChildLinks(context, tag);
	}

	@Override
	public List<PmTask> getInstanceBoundaryChildTasks(
			PmContext context,
			PmTask.BoundaryType boundaryType,
			Short tag) {
		_lookupObject();
		if (m_proxyIsDef)
			return getBoundaryChildTasks(context, boundaryType, tag);
		// Once real, the boundary children of the instance come from the real task.
		return proxiedMultiInstanceTask().getInstanceBoundaryChildTasks(context, boundaryType, tag);
	}
}
