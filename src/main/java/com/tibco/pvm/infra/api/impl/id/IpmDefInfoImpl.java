/*
 * Holds the definition ids, class id and object space of a definition object, and serializes them
 * by hand. The object space is transient, is written as its short code and is rebuilt through
 * PmObjectSpace.fromCode on read.
 */
package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.id.IpmDefInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmDefInfoImpl implements IpmDefInfo, Serializable {
  private static final long serialVersionUID = 1L;
  private long m_processDefId;
  private long m_objectDefId;
  private short m_classId;
  private transient PmObjectSpace objectSpace;

  /**
   * IpmIdDefCtrlImpl.writeObject uses this to copy any other IpmDefInfo implementation into this
   * serializable form.
   */
  IpmDefInfoImpl(IpmDefInfo defInfo) {
    m_processDefId = defInfo.getProcessDefId();
    m_objectDefId = defInfo.getObjectDefId();
    m_classId = defInfo.getClassId();
    this.objectSpace = defInfo.getObjectSpace();
  }

  public IpmDefInfoImpl(long processDefId, long objectDefId, short classId, PmObjectSpace objectSpace) {
    m_processDefId = processDefId;
    m_objectDefId = objectDefId;
    m_classId = classId;
    this.objectSpace = objectSpace;
  }

  @Override
  public long getProcessDefId() {
    return m_processDefId;
  }

  @Override
  public long getObjectDefId() {
    return m_objectDefId;
  }

  @Override
  public short getClassId() {
    return m_classId;
  }

  @Override
  public PmObjectSpace getObjectSpace() {
    return objectSpace;
  }
  
  /**
   * The field order must match readObject: both ids as longs, then the class id, then the
   * object-space code.
   */
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    out.writeLong(m_processDefId);
    out.writeLong(m_objectDefId);
    out.writeShort(m_classId);
    out.writeShort(objectSpace.toCode());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    m_processDefId = in.readLong();
    m_objectDefId = in.readLong();
    m_classId = in.readShort();
    objectSpace = PmObjectSpace.fromCode(in.readShort());
  }
}
