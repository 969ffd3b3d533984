/*
 * Holds the process work and instance creator for a process instance, exposed through
 * ImxProcessInfo. Only a version number and the process work are written when serialized;
 * readObject takes the instance creator from the deserialization context instead of from the
 * stream.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.work.ImxProcessWork;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ImxProcessInfoImpl implements ImxProcessInfo, Serializable {
    private static final long serialVersionUID = 1L;

    ImxProcessWork processWork;
    ImxProcessInstanceCreator instanceCreator;

    // The id generator state for links and tasks
    int taskIdGen;
    /**
     * Neither counter is written by writeObject, so after reading an instance both are zero.
     */
    int linkIdGen;

    public ImxProcessInfoImpl(ImxProcessInstanceCreator instanceCreator, ImxProcessWork processWork) {
        this.instanceCreator = instanceCreator;
        this.processWork = processWork;
    }

    @Override
    public ImxProcessWork getProcessWork() {
        return processWork;
    }

    @Override
    public ImxProcessInstanceCreator getInstanceCreator() {
        return instanceCreator;
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeShort(1); // internal version number

        // The instance creator is not written; readObject takes it from the deserialization
        // context.
        out.writeObject(processWork);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        // The version is read to stay in step with writeObject but is not otherwise used.
        in.readShort(); // read version
        processWork = (ImxProcessWork)in.readObject();
        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx)ois.getDeserializationCtx();
        // The creator comes from the context of the process being read, so the context must be a
        // ImxProcessDsCtx that already holds it.
        this.instanceCreator = dsCtx.getInstanceCreator();
    }

}
