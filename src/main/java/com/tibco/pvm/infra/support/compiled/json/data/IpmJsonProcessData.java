/*
 * Wraps a process definition's JSON node: priority, root task and creation date come from node
 * fields. The work-unit id combines the stored prefix with the node's moduleId and the primary id.
 * It always reports itself as a definition with state -1.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.api.impl.id.IpmIdWuImpl;
import com.tibco.pvm.infra.support.objdata.IpmProcessData;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class IpmJsonProcessData extends IpmJsonObjectData implements IpmProcessData { 
	final String uriPrefix;
	
	public IpmJsonProcessData(final JsonNode node, String uriPrefix) {
		super(node);
		this.uriPrefix = uriPrefix;
	}
	@Override
	public Long getRootTaskId() {
		// The long is boxed, so this never returns null while the field is present.
		return (Long)m_node.get("rootTaskId").getLongValue();
	}

	@Override
	public PmPriority getPriority() {
		int code = m_node.get("priority").getIntValue();
		// The int is narrowed to short before the lookup; getPriorityInt returns the same field
		// without narrowing.
		return PmPriority.nearestFromCode((short) code);
	}

	@Override
	public int getPriorityInt() {
		return m_node.get("priority").getIntValue();
	}

	@Override
	public Date getCreationDate() {
		// The field holds milliseconds since the epoch, which is what Date(long) expects.
		long time = m_node.get("creationDate").getLongValue();
		return new Date(time);
	}

	@Override
	public PmWuId getPmId(String uriPrefix) {
		long moduleId = m_node.get("moduleId").getLongValue();
		return new IpmIdWuImpl(this.uriPrefix, PmObjectSpace.PROCESS, moduleId,
				getPrimaryId());
	}

	@Override
	public boolean isDef() {
		return true;
	}

	@Override
	public short getState() {
		return -1;
	}

	@Override
	public PmObjectSpace getObjectSpace() {
		return  PmObjectSpace.PROCESS;
	}
}
