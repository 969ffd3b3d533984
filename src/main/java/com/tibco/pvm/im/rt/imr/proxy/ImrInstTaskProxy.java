/*
 * Wraps a task of a process instance so that it can stand in for that task while it still points
 * at the task definition. Read methods first call _lookupObject, which switches to the real task
 * from m_process once the id is no longer virtual. While the proxy is still on the definition, any
 * tasks or links those reads return are wrapped in new proxies tied to this one. Write methods
 * call _ensureReal, which has the process create the real task and then forward to it.
 * Path-starter and tokenized-instance requests copy the definition into a parent task instead of
 * turning this proxy real.
 */
package com.tibco.pvm.im.rt.imr.proxy;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Works in one of two states: m_proxyIsDef true (m_proxiedObject is the definition) or false (it
 * is the real instance task); the state changes only in _lookupObject and _ensureReal.
 */
public class ImrInstTaskProxy extends ImrInstControlProxy<PmTask> implements ImrInstTask {

	private static final long serialVersionUID = 1L;

	public ImrInstTaskProxy(ImrInstProcess process, PmTask proxiedObject, IpmInstCtrlId id) {
		super(process, proxiedObject, id);
	}

	@Override
	protected void _lookupObject() {
		if (m_proxyIsDef) {
			boolean isVirtual = m_id.isVirtual();
			if (isVirtual) {
				// The id can become resolved once it is marked unresolved, so the flag is read
				// again; if it is still virtual the proxy stays on the definition and nothing is
				// replaced.
				m_id.markUnresolved();
				// Reload the isVirtual flag
				isVirtual = m_id.isVirtual();
			}
			if (!isVirtual) {
				// The id's primary id is narrowed to int to index the process's tasks.
				m_proxiedObject = m_process.getTask((int) m_id.getPrimaryId());
				m_proxyIsDef = false;
			}
		}
	}

	public PmTaskClass getTaskClass() {
		// Taken from the id's definition info, so no lookup or real task is needed to answer.
		short classId = m_id.getDefInfo().getClassId();
		return PmTaskClass.fromCode(classId);
	}

	@Override
	public void setDirectSuccessor(PmContext context, PmTask successorTask) {
		_ensureReal(context);
		m_proxiedObject.setDirectSuccessor(context, successorTask);
	}

	@Override
	public PmTask getDirectSuccessor(PmContext context) {
		_lookupObject();
		PmTask toTask = m_proxiedObject.getDirectSuccessor(context);
		// Neighbours reached from the definition are wrapped as sibling proxies, so callers get
		// objects tied to this proxy instead of bare definition tasks; a null neighbour passes
		// through.
		if (m_proxyIsDef && toTask != null)
			toTask = (PmTask) ImrHelperImpl.createProxy(this, toTask, IpmInstCtrlId.Kin.SIBLING, true);
		return toTask;
	}

	@Override
	public PmTask getDirectPredecessor(PmContext context) {
		_lookupObject();
		PmTask fromTask = m_proxiedObject.getDirectPredecessor(context);
		if (m_proxyIsDef && fromTask != null)
			fromTask = (PmTask) ImrHelperImpl.createProxy(this, fromTask, IpmInstCtrlId.Kin.SIBLING, true);
		return fromTask;
	}

	@Override
	public List<PmLink> getSuccessorLinks(PmContext context) {
		_lookupObject();
		List<PmLink> successorLinks = m_proxiedObject.getSuccessorLinks(context);
		if (m_proxyIsDef) {
			List<PmLink> proxyList = new ArrayList<>(successorLinks.size());
			// Successor calls pass 8192 to the helper while the predecessor calls pass 4096; keep
			// each value with its direction when changing these methods.
			ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList, successorLinks, 8192);
			successorLinks = proxyList;
		}
		return successorLinks;
	}

	@Override
	public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> theClass) {
		_lookupObject();
		List<T> successorList = m_proxiedObject.getSuccessors(context, theClass);
		if (m_proxyIsDef) {
			List<T> proxyList = new ArrayList<T>(successorList.size());
			ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList, successorList, 8192);
			successorList = proxyList;
		}
		return successorList;
	}

	@Override
	public List<PmLink> getPredecessorLinks(PmContext context) {
		_lookupObject();
		List<PmLink> predecessorList = m_proxiedObject.getPredecessorLinks(context);
		if (m_proxyIsDef) {
			List<PmLink> proxyList = new ArrayList<>(predecessorList.size());
			ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList, predecessorList, 4096);
			predecessorList = proxyList;
		}
		return predecessorList;
	}

	@Override
	public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> theClass) {
		_lookupObject();
		List<T> predecessorList = m_proxiedObject.getPredecessors(context, theClass);
		if (m_proxyIsDef) {
			List<T> proxyList = new ArrayList<T>(predecessorList.size());
			ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList, predecessorList, 4096);
			predecessorList = proxyList;
		}
		return predecessorList;
	}

	@Override
	public PmTask createChildTask(PmContext context, PmObjectType taskType, String name) {
		_ensureReal(context);
		return m_proxiedObject.createChildTask(context, taskType, name);
	}

	/**
	 * The task class argument is forwarded to the real task.
	 */
	public PmTask createChildTask(PmContext context, PmObjectType taskType, String name, PmTaskClass taskcls) {
		_ensureReal(context);
		return m_proxiedObject.createChildTask(context, taskType, name, taskcls);
	}

	@Override
	public List<PmTask> getChildTasks(PmContext context, Short tag) {
		_lookupObject();
		List<PmTask> children = m_proxiedObject.getChildTasks(context, tag);
		if (m_proxyIsDef) {
			List<PmTask> childTasks = new ArrayList<>(children.size());
			// Each child of the definition is wrapped as a CHILD proxy; once the task is real, the
			// child list is returned as the real task gives it.
			for (PmTask child : children)
				childTasks.add((PmTask) ImrHelperImpl.createProxy(this, child, IpmInstCtrlId.Kin.CHILD, true));
			return childTasks;
		}
		return children;
	}

	public PmLink createChildLink(PmContext context, PmObjectType linkType, String name, PmTask fromTask, PmTask toTask, PmLinkClass linkClass) {
		// Links cannot be created through a proxy in either state; both overloads throw the same
		// model exception code.
		throw new PmModelException(102399, null, null, this);
	}

	public PmLink createChildLink(PmContext context, PmObjectType linkType, String name, PmTask fromTask, PmTask toTask) {
		throw new PmModelException(102399, null, null, this);
	}

	@Override
	public List<PmLink> getChildLinks(PmContext context, Short tag) {
		_lookupObject();
		List<PmLink> children = m_proxiedObject.getChildLinks(context, tag);
		if (m_proxyIsDef) {
			List<PmLink> childLinks = new ArrayList<>(children.size());
			for (PmLink child : children)
				childLinks.add((PmLink) ImrHelperImpl.createProxy(this, child, IpmInstCtrlId.Kin.CHILD, true));
			return childLinks;
		}
		return children;
	}

	@Override
	public boolean hasChildTasks(PmContext context) {
		_lookupObject();
		return m_proxiedObject.hasChildTasks(context);
	}

	@Override
	public List<PmTask> getBoundaryChildTasks(
			PmContext context,
			PmTask.BoundaryType boundaryType,
			Short tag) {
		_lookupObject();
		List<PmTask> children = m_proxiedObject.getBoundaryChildTasks(context, boundaryType, tag);
		if (m_proxyIsDef) {
			List<PmTask> childTasks = new ArrayList<>(children.size());
			for (PmTask child : children)
				childTasks.add((PmTask) ImrHelperImpl.createProxy(this, child, IpmInstCtrlId.Kin.CHILD, true));
			return childTasks;
		}
		return children;
	}

	@Override
	public void reset(PmContext context) {
		_ensureReal(context);
		m_proxiedObject.reset(context);
	}

	public void instantiate(PmContext context) {
		// Only makes the task real; no other work follows.
		_ensureReal(context);
	}

	@Override
	public PmTask getPrototype(PmContext context) {
		_lookupObject();
		// While still on the definition, that definition object is itself the prototype; a real
		// task is asked for its own.
		return m_proxyIsDef ? m_proxiedObject : m_proxiedObject.getPrototype(context);
	}

	public void enableRunChildrenInBlock(PmContext context, boolean enable) {
		throw new UnsupportedOperationException("Proxy: enableRunChildrenInBlock");
	}

	@Override
	public boolean runChildrenInBlock(PmContext context) {
		_lookupObject();
		return m_proxiedObject.runChildrenInBlock(context);
	}

	public void scheduleModelEventStartBlock(PmContext context, PmModelEvent event) {
		// A start-block event is scheduled the same way as any other model event.
		scheduleModelEvent(context, event);
	}

	public boolean isXARequired(PmContext context) {
		// XA is always reported as not required, and the setter below ignores its argument.
		return false;
	}

	public void setXARequired(PmContext context, boolean required) {
	}

	@Override
	protected void _ensureReal(PmContext context) {
		if (m_proxyIsDef) {
			// The process builds the real task from this proxy; clearing the flag afterwards makes
			// later reads and writes go straight to it without another lookup.
			m_proxiedObject = m_process.createZerothTask(context, this);
			m_proxyIsDef = false;
		}
	}

	@Override
	public void addChildTask(ImrInstTask task) {
		// The context-free child accessors and mutators are not supported on a proxy; the
		// context-taking versions above must be used.
		throw new UnsupportedOperationException("Proxy: addChildTask");
	}

	@Override
	public List<ImrInstTask> getChildTasks() {
		throw new UnsupportedOperationException("Proxy: getChildTasks");
	}

	@Override
	public void addChildLink(ImrInstLink link) {
		throw new UnsupportedOperationException("Proxy: addChildLink");
	}

	@Override
	public List<ImrInstLink> getChildLinks() {
		throw new UnsupportedOperationException("Proxy: getChildLinks");
	}

	@Override
	public void explicitlyTokenized(PmContext context) {
		_ensureReal(context);
		((ImrInstTask) m_proxiedObject).explicitlyTokenized(context);
	}

	@Override
	public PmControl newInitialPathStarter(PmContext context, long parentId, IpmToken parentToken) {
		_lookupObject();
		// Unlike _ensureReal, this branch leaves the proxy on the definition and returns a new
		// copy instead of this proxy.
		if (m_proxyIsDef) {
			// Copy the definition into the parent and give the copy an
			// initial token derived from the parent token
			Logger LOG = context.getSysContext().getLogger();
			if (LOG.isTraceEnabled())
				LOG.trace(String.format("[Proxy] Creating Initial PathStarter: %s - Token:%s", this, parentToken));
			// The parent is looked up by narrowing parentId to int, as in _lookupObject.
			ImrInstTask parent = m_process.getTask((int) parentId);
			ImrInstTask taskCopy = m_process.copyTask(context, parent, (IpmCompiledTask) m_proxiedObject);
			// The new token is derived from the parent's token and bound to the copy before the
			// copy is returned.
			ImrInstToken newToken = m_process.createInitialToken((ImrInstToken) parentToken, taskCopy);
			taskCopy.setToken(newToken);

			return taskCopy;
		} else
			return ((IpmTokenUser) m_proxiedObject).newInitialPathStarter(context, parentId, parentToken);
	}

	@Override
	public PmControl newTokenizedInstance(PmContext context, long parentId, IpmToken token) {
		_lookupObject();
		if (m_proxyIsDef) {
			Logger LOG = context.getSysContext().getLogger();
			if (LOG.isTraceEnabled())
				LOG.trace(String.format("[Proxy] Creating Tokenized Instance: %s - Token:%s", this, token));

			// Copy the definition into the parent and attach the given token
			ImrInstTask parent = m_process.getTask((int) parentId);
			ImrInstTask taskCopy = m_process.copyTask(context, parent, (IpmCompiledTask) m_proxiedObject);
			// Here the caller's token is attached as given, with no new token derived from it.
			taskCopy.setToken(token);

			return taskCopy;
		} else
			return ((IpmTokenUser) m_proxiedObject).newTokenizedInstance(context, parentId, token);
	}

	@Override
	public void finalizeDeserialization(PmContext context, ImrInstProcess process) {
		// A proxy cannot be restored after deserialization; this always throws.
		throw new PmRuntimeException("Not Implemented");
	}
}
