/*
 * Root of a process instance that acts as its own control mapper, keeping int-keyed maps from
 * definition ids to the instance tasks and links made for them. Serialization writes each map as a
 * count followed by pairs of definition id and the target's primary id. Deserialization parks
 * these pairs in the context's ImxTaskRefData under the root's id. resolveTaskRefs later rebuilds
 * the maps by asking the process for each id, so the process must be able to return those tasks
 * and links when it runs.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.IntHashMap;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxTaskRefData;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Root task of a process instance; maps definition ids to the instance tasks
 * and links created for them.
 */
public class ImxInstRootTask extends ImxInstTask implements ImxCtrlMapper, Serializable {

	/***************************************
	 * Common
	 ***************************************/
	private static final long serialVersionUID = 1L;

	/***************************************
	 * Instance attributes
	 ***************************************/
	private IntHashMap<ImxInstTask> m_defToTaskMap = new IntHashMap<ImxInstTask>();
	private IntHashMap<ImxInstLink> m_defToLinkMap = new IntHashMap<ImxInstLink>();

	public ImxInstRootTask(IpmCompiledTask prototype, ImxInstProcess process) {
		super(prototype, process, null, null);
		// Pointing the inherited mapper at itself means getTask, putTask, getLink and putLink
		// calls routed through m_ctrlMapper use this root's maps.
		m_ctrlMapper = this;
		// The root registers itself, so its own entry is among the pairs written and is restored
		// through resolveTaskRefs like any other task.
		m_defToTaskMap.put((int) prototype.getPrimaryId(), this);
	}

	@Override
	public ImxInstTask getTask(int defId) {
		return m_defToTaskMap.get(defId);
	}

	@Override
	public ImxInstLink getLink(int defId) {
		return m_defToLinkMap.get(defId);
	}

	@Override
	public void putTask(int defId, ImxInstTask task) {
		m_defToTaskMap.put(defId, task);
	}

	@Override
	public void putLink(int defId, ImxInstLink link) {
		m_defToLinkMap.put(defId, link);
	}

	@Override
	public boolean isMI() {
		return false;
	}

	/**
	 * Override to clear task/link maps.
	 */
	@Override
	void releaseAttrHolder() {
		super.releaseAttrHolder();
		// Both maps are emptied after the parent's release, dropping the references this root held
		// to tasks and links.
		m_defToTaskMap.clear();
		m_defToLinkMap.clear();
	}

	/***************************************
	 * Serialization stuffs
	 ***************************************/

	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
		/***************************************
		 * common header
		 ***************************************/
		out.writeShort(1); // v1
		// The version short is written before the parent's data, matching readObject, which reads
		// the short before calling super.readObject.
		super.writeObject(PmSerializationUtil.getOOS(out));

		/***************************************
		 * local stuffs
		 ***************************************/
		int size = m_defToTaskMap.size();
		out.writeInt(size);
		for (IntHashMap.Entry<ImxInstTask> entry : m_defToTaskMap.entrySet()) {
			out.writeInt(entry.getKey());
			// Only the target's primary id is written, not the object; e.g. an entry 7 mapped to a
			// task with primary id 42 becomes the ints 7 and 42.
			out.writeInt((int) entry.getValue().getPrimaryId());
		}
		size = m_defToLinkMap.size();
		out.writeInt(size);
		for (IntHashMap.Entry<ImxInstLink> entry : m_defToLinkMap.entrySet()) {
			out.writeInt(entry.getKey());
			out.writeInt((int) entry.getValue().getPrimaryId());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		PmObjectInputStream ois = PmSerializationUtil.getOIS(in);

		/***************************************
		 * common header
		 ***************************************/
		in.readShort(); // v1
		super.readObject(ois);
		ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) ois.getDeserializationCtx();
		// An ImxTaskRefData already stored for this id is reused; otherwise a new one is created.
		ImxTaskRefData refData = dsCtx.getTaskRefData((int) m_id.getPrimaryId());
		if (refData == null) {
			refData = new ImxTaskRefData();
		}

		int size = in.readInt();
		// With a count of zero the matching field of refData is left as it was.
		if (size > 0) {
			Map<Integer, Integer> tmp = new HashMap<Integer, Integer>(size);
			for (int i = 0; i < size; ++i) {
				int key = in.readInt();
				int value = in.readInt();
				tmp.put(key, value);
			}
			refData.defToTaskIdMap = tmp;
		}
		size = in.readInt();
		if (size > 0) {
			Map<Integer, Integer> tmp = new HashMap<Integer, Integer>(size);
			for (int i = 0; i < size; ++i) {
				int key = in.readInt();
				int value = in.readInt();
				tmp.put(key, value);
			}
			refData.defToLinkIdMap = tmp;
		}
		// Stored back under the same id so resolveTaskRefs can find the pairs.
		dsCtx.setTaskRefData((int) m_id.getPrimaryId(), refData);
	}

	@Override
	void resolveTaskRefs(ImxProcessDsCtx dsCtx) {
		super.resolveTaskRefs(dsCtx);

		ImxTaskRefData taskRefData = dsCtx.getTaskRefData((int) m_id.getPrimaryId());
		// A new map replaces whatever the object held, so the written pairs are the only entries.
		m_defToTaskMap = new IntHashMap<ImxInstTask>();
		if (taskRefData.defToTaskIdMap != null) {
			for (Map.Entry<Integer, Integer> entry : taskRefData.defToTaskIdMap.entrySet()) {
				m_defToTaskMap.put(entry.getKey(), m_process.getTask(entry.getValue()));
			}
		}

		m_defToLinkMap = new IntHashMap<ImxInstLink>();
		// A null link map leaves the new, empty link map in place.
		if (taskRefData.defToLinkIdMap == null) {
			return;
		}
		for (Map.Entry<Integer, Integer> entry : taskRefData.defToLinkIdMap.entrySet()) {
			m_defToLinkMap.put(entry.getKey(), m_process.getLink(entry.getValue()));
		}
	}
}
