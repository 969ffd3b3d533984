/*
 * Control data for a task node: unlike a link, it reads the class id from the node's classId
 * field, narrowed to short, and its object space is TASK.
 */
package com.tibco.pvm.infra.support.compiled.json.data;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;

import org.codehaus.jackson.JsonNode;

public class IpmJsonTaskData extends IpmJsonCtrlData implements IpmTaskData {

    public IpmJsonTaskData(final JsonNode node, String uriPrefix, long processId) {
        super(node, uriPrefix, processId);
    }

    @Override
    public int getNumInstances() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInstanceNum() {
        throw new UnsupportedOperationException();
    }

    @Override
    public short getClassId() {
        return (short)m_node.get("classId").getIntValue();
    }

    @Override
    public PmObjectSpace getObjectSpace() {
        return  PmObjectSpace.TASK;
    }
}
