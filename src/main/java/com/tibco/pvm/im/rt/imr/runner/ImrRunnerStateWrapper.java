/*
 * Wraps a runner's state so Java serialization can carry it in one of two forms. A
 * PmObjectOutputStream receives the state object directly; any other stream receives bytes
 * produced with the stored PmContext. A short tag written ahead of the payload tells readObject
 * which form follows. A plain ObjectInputStream has no context to decode bytes with, so they are
 * kept and decoded by getRunnerState once a caller supplies one.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.util.PmRunnerState;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImrRunnerStateWrapper implements PmRunnerState {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for a byte-array payload, which any ObjectInputStream can read back.
     */
    private static final short BYTES_FORMAT = 1;
    
    /**
     * Tag for a direct object payload, which only a PmObjectInputStream may read back.
     */
    private static final short OBJECT_FORMAT = 2;
    
    private PmContext m_context;
    
    private ImrRunnerState m_runnerState;
    
    private byte[] m_serializedState;
    
    public ImrRunnerStateWrapper() {}
    
    ImrRunnerStateWrapper(PmContext context, ImrRunnerState runnerState) {
        m_context = context;
        m_runnerState = runnerState;
    }
    
    /**
     * On the first call after a plain-stream read, decodes the held bytes with the given context
     * and caches the result. Once the state is present, the argument is ignored.
     */
    ImrRunnerState getRunnerState (PmContext context) {
        if (m_runnerState == null) {
            m_context = context;
            m_runnerState = (ImrRunnerState)PmSerializationUtil.getObjectValue(context, m_serializedState);
            // Dropping the bytes lets a later write to a PmObjectOutputStream use the object form
            // again.
            m_serializedState = null;
        }
        return m_runnerState;
    }
    
    /**
     * Writes a short format tag first so readObject knows what follows. Only a
     * PmObjectOutputStream gets the object graph directly; any other stream gets bytes produced
     * with m_context. Bytes still held from a plain-stream read are written as they are.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        if (out instanceof PmObjectOutputStream && m_serializedState == null) {
            out.writeShort(OBJECT_FORMAT);
            out.writeObject(m_runnerState);
        } else {
            out.writeShort(BYTES_FORMAT);
            byte[] bytes = m_serializedState != null ? m_serializedState
                    : PmSerializationUtil.getBytesValue(m_context, m_runnerState);
            out.writeObject(bytes);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The tag is read first because writeObject writes it ahead of the payload.
        short serType = in.readShort();
        if (in instanceof PmObjectInputStream) {
            PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
            m_context = ois.getContext();
            if (serType == OBJECT_FORMAT) {
                m_runnerState = (ImrRunnerState) in.readObject();
            } else {
                m_serializedState = (byte[]) in.readObject();
                // The stream supplies a context, so the bytes are decoded at once rather than left
                // for getRunnerState.
                m_runnerState = (ImrRunnerState)PmSerializationUtil.getObjectValue(m_context, m_serializedState);
                m_serializedState = null;
            }
        } else {
            if (serType == OBJECT_FORMAT) {
                throw new IllegalStateException("RunnerState serialized with PmObjectOutputStream, must be read in with PmObjectInputStream");
            }
            // No context is available here, so the bytes are held until getRunnerState decodes
            // them.
            m_serializedState = (byte[]) in.readObject();
        }
    }

}
