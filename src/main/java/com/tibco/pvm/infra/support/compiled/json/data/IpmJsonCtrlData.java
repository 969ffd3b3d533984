/*
 * Reads a control object's fields from the JSON node kept by the base class, and adds the process
 * id and URI prefix fixed at construction. getPmId combines these with the narrowed index id and
 * with the class id and object space that each subclass supplies.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.api.impl.id.IpmIdDefCtrlImpl;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.support.objdata.IpmControlData;

import org.codehaus.jackson.JsonNode;

public abstract class IpmJsonCtrlData extends IpmJsonObjectData implements IpmControlData {
	private final long processId;
	private final String uriPrefix;

	protected IpmJsonCtrlData(JsonNode node, String uriPrefix, long processId) {
		super(node);
		this.uriPrefix = uriPrefix;
		this.processId = processId;
	}

	/**
	 * Narrows the long primary id to short, so large ids wrap: id 70000 becomes 4464.
	 */
	public short getIndexId() {
		return (short) getPrimaryId();
	}

	public long getParentId() {
		return m_node.get("parentId").getLongValue();
	}

	public int getCounter() {
		return m_node.get("counter").getIntValue();
	}

	public long getToTaskId() {
		return m_node.get("toTaskId").getIntValue();
	}

	public long getFromTaskId() {
		return m_node.get("fromTaskId").getLongValue();
	}

	public short getTag() {
		return (short) m_node.get("tag").getIntValue();
	}

	public int getBlockId() {
		// A missing field makes get return null; only blockId handles that case, mapping it to -1,
		// while the other getters need their field present.
		JsonNode blockId = m_node.get("blockId");
		return blockId == null ? -1 : blockId.getIntValue();
	}

	@Override
	public IpmCtrlId getCtrlId(IpmIdResolver resolver) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getProcessDefId() {
		return processId;
	}

	@Override
	public long getObjectDefId() {
		return (long) getIndexId();
	}

	@Override
	public PmWuId getPmId(String uriPrefix) {
		// Uses the prefix captured by the constructor; the uriPrefix argument is ignored.
		IpmDefInfoImpl defInfo = new IpmDefInfoImpl(processId, getIndexId(), getClassId(), getObjectSpace());
		return new IpmIdDefCtrlImpl(this.uriPrefix, defInfo, getIndexId());
	}

	@Override
	public boolean isDef() {
		return true;
	}

	@Override
	public short getState() {
		return -1;
	}
}
