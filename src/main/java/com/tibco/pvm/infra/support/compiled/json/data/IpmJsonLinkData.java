/*
 * Control data for a link node: the class id is always 0 and the object space is LINK, and the
 * inherited getPmId puts both into the definition id.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;

import org.codehaus.jackson.JsonNode;

public class IpmJsonLinkData extends IpmJsonCtrlData implements IpmLinkData {
	public IpmJsonLinkData(final JsonNode node, String uriPrefix, long processId) {
		super(node, uriPrefix, processId);
	}

	@Override
	public short getClassId() {
		return 0;
	}

	@Override
	public PmObjectSpace getObjectSpace() {
		return PmObjectSpace.LINK;
	}
}
