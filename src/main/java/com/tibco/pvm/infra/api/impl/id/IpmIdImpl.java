/*
 * Identifies a plain object by object space, owner id and primary id, and produces its URI through
 * IpmObjRealizer. Equality and hashing use only object space and primary id, so two ids that
 * differ only in owner are equal. Object space is written as its short code. The URI prefix is
 * rebuilt from the stream's context when the stream is a PmContextHolder and is left null
 * otherwise.
 */
package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.infra.api.impl.finder.IpmObjRealizer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmIdImpl implements PmId, Serializable {
  private static final long serialVersionUID = 1L;
  private transient PmObjectSpace objectSpace;
  private transient String uriPrefix;
  private long m_ownerId;
  private long m_primaryId;

  public IpmIdImpl(String uriPrefix, PmObjectSpace objectSpace, long ownerId, long primaryId) {
    this.uriPrefix = uriPrefix;
    this.objectSpace = objectSpace;
    m_ownerId = ownerId;
    m_primaryId = primaryId;
  }

  public String getURI() {
    return IpmObjRealizer.encodeObjectId(this);
  }

  /**
   * The context is not used.
   */
  @Override
  public String getURI(PmContext context) {
    return getURI();
  }

  public boolean isInstance() {
    return false;
  }

  public PmObjectSpace getObjectSpace() {
    return objectSpace;
  }

  public long getOwnerId() {
    return m_ownerId;
  }

  public long getPrimaryId() {
    return m_primaryId;
  }

  public String getURIPrefix() {
    return uriPrefix;
  }

  public PmExecMode getExecMode() {
    return null;
  }

  public PmInstantiationType getInstantiationType() {
    return PmInstantiationType.INSTANCE;
  }

  /**
   * Truncates the primary id to its low 32 bits, so ids that are equal under equals always share
   * it.
   */
  public int hashCode() {
    return (int) m_primaryId;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof IpmIdImpl)) {
      return false;
    }
    IpmIdImpl otherId = (IpmIdImpl) obj;
    if ((this.objectSpace != otherId.objectSpace) || (this.m_primaryId != otherId.m_primaryId)) {
      return false;
    }
    return true;
  }

  public String toString() {
    return String.format("ID(%s[o:%d,p:%d])", this.objectSpace, this.m_ownerId, this.m_primaryId);
  }

  /**
   * The write order (owner, primary, space code) must match readObject.
   */
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    out.writeLong(m_ownerId);
    out.writeLong(m_primaryId);
    out.writeShort(objectSpace.toCode());
  }

  /**
   * Both objectSpace and uriPrefix are transient, so they are rebuilt here rather than by default
   * serialization.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    m_ownerId = in.readLong();
    m_primaryId = in.readLong();
    objectSpace = PmObjectSpace.fromCode(in.readShort());
    if (in instanceof PmContextHolder) {

      uriPrefix = ((PmContextHolder) in).getContext().getObjectFinder().getUriPrefix();
    }
  }
}
