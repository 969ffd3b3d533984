/*
 * Base for JSON-backed object data, where each getter looks up a fixed field in the held node and
 * converts it. getObjectType turns the numeric type id into a type through the session's object
 * system catalog.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;

import org.codehaus.jackson.JsonNode;

public abstract class IpmJsonObjectData implements IpmObjectData {
	protected final JsonNode m_node;

	protected IpmJsonObjectData(JsonNode node) {
		m_node = node;
	}

	@Override
	public long getPrimaryId() {
		// Jackson's get returns null for an absent field, so each field getter here assumes its
		// field exists.
		return m_node.get("id").getLongValue();
	}

	@Override
	public String getName() {
		return m_node.get("name").getTextValue();
	}


	@Override
	public int getDetails() {
		return m_node.get("details").getIntValue();
	}

	@Override
	public Integer getTraits() {
		int tempTraits = m_node.get("traits").getIntValue();
		// 50000 marks an absent traits value
		return tempTraits == 50000 ? null : tempTraits;
	}

	@Override
	public PmObjectType getObjectType(PmContext context) {
		PmObjectSystemCatalog objSysCatalog = context.getSession().getObjectSystemCatalog();
		// The catalog result is cast to PmObjectType, so the id must name an entry of that type.
		return (PmObjectType) objSysCatalog.getType(getObjectTypeId());
	}

	@Override
	public int getObjectTypeId() {
		return m_node.get("objectTypeId").getIntValue();
	}

	@Override
	public boolean hasDetail(int detailId) {
		throw new UnsupportedOperationException();
	}


}
