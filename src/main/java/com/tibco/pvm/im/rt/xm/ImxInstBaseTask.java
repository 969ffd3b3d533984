/*
 * Concrete serializable task built on ImxInstTask. Its private writeObject and readObject put a
 * version short in front of the superclass state and hand the platform's wrapping streams to the
 * superclass for the rest.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ImxInstBaseTask
    extends ImxInstTask
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    public ImxInstBaseTask()
    {
        super();
    }

    public ImxInstBaseTask(IpmCompiledTask prototype, ImxInstProcess process, ImxInstTask parentTask,
                           ImxCtrlMapper taskMapper)
    {
        super(prototype, process, parentTask, taskMapper);
    }

    // =================================
    // Serialization/Deserialization API
    private void writeObject(ObjectOutputStream out)
        throws IOException, ClassNotFoundException
    {
        // The version short goes out before any superclass bytes, so readObject must consume it
        // first.
        out.writeShort(1); // serialization version

        PmObjectOutputStream pmoos = PmSerializationUtil.getOOS(out);

        super.writeObject(pmoos);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The wrapping stream is obtained before the version read, but the byte order still
        // mirrors writeObject: version first, superclass state after.
        PmObjectInputStream pmois = PmSerializationUtil.getOIS(in);

        // The value is discarded, so no version check happens here.
        in.readShort(); // serialization version

        super.readObject(pmois);
    }

}
