/*
 * Wraps a module's JSON node and reads its version from it. Its id is a MODULE id built from the
 * stored prefix, -1 in the third slot and the primary id.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.support.objdata.IpmModuleData;

import org.codehaus.jackson.JsonNode;

public class IpmJsonModuleData extends IpmJsonObjectData implements IpmModuleData {
	final String uriPrefix;
	public IpmJsonModuleData(final JsonNode node, String uriPrefix) {
		super(node);
		this.uriPrefix = uriPrefix;
	}
	
	@Override
	public int getVersion() {
		return m_node.get("version").getIntValue();
	}

	@Override
	public PmId getPmId(String uriPrefix) {
		// Takes the prefix from the constructor, not from the argument.
		return new IpmIdImpl(this.uriPrefix, PmObjectSpace.MODULE, -1, getPrimaryId());
	}

	@Override
	public PmObjectSpace getObjectSpace() {
		return  PmObjectSpace.MODULE;
	}

}
