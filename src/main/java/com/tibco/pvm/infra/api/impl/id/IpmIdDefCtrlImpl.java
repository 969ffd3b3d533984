/*
 * Identifies a definition-level control object by wrapping an IpmDefInfo plus a database id. The
 * owner id maps to the process definition id and the primary id to the object definition id, and
 * equality compares object space with those two. The URI prefix is not serialized: it is restored
 * only when the object is read from a stream that is a PmContextHolder, and stays null otherwise.
 */
package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlRealizer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmIdDefCtrlImpl implements IpmDefCtrlId, Serializable {
  private static final long serialVersionUID = 1L;
  private transient IpmDefInfo defInfo;
  private transient String uriPrefix;
  private long m_dbId;

  public IpmIdDefCtrlImpl(String uriPrefix, IpmDefInfo defInfo, long dbId) {
    this.uriPrefix = uriPrefix;
    this.defInfo = defInfo;
    m_dbId = dbId;
  }

  public PmInstantiationType getInstantiationType() {
    return PmInstantiationType.INSTANCE;
  }

  public long getProcessDefId() {
    return defInfo.getProcessDefId();
  }

  public String getURI() {
    return IpmCtrlRealizer.encodeObjectId(this);
  }

  /**
   * The context is ignored, so the URI comes from IpmCtrlRealizer either way.
   */
  @Override
  public String getURI(PmContext context) {
    return getURI();
  }

  public PmObjectSpace getObjectSpace() {
    return defInfo.getObjectSpace();
  }

  public long getOwnerId() {
    return defInfo.getProcessDefId();
  }

  public long getPrimaryId() {
    return defInfo.getObjectDefId();
  }

  public String getURIPrefix() {
    return uriPrefix;
  }

  public long getObjectDefId() {
    return defInfo.getObjectDefId();
  }

  public long getDbId() {
    return m_dbId;
  }

  public PmExecMode getExecMode() {
    return null;
  }

  public IpmDefInfo getDefInfo() {
    return defInfo;
  }

  public boolean isInstance() {
    return false;
  }

  /**
   * Uses the low 32 bits of the object definition id, which agrees with equals because equal ids
   * share that primary id.
   */
  public int hashCode() {
    return (int) defInfo.getObjectDefId();
  }

  /**
   * Only IpmIdDefCtrlImpl instances can match. On each side the owner and primary ids resolve to
   * the process and object definition ids.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof IpmIdDefCtrlImpl)) {
      return false;
    }
    IpmCtrlId otherId = (IpmCtrlId) obj;
    if ((this.getObjectSpace() != otherId.getObjectSpace())
          || (this.getOwnerId() != otherId.getOwnerId())
          || (this.getPrimaryId() != otherId.getPrimaryId())) {
      return false;
    }
    return true;
  }

  public String toString() {
    return String.format("ID(D[R]%s[o:%d,p:%d])", this.getObjectSpace(), this.getOwnerId(), this.getPrimaryId());
  }

  /**
   * The definition info is always written as an IpmDefInfoImpl, so readObject reads back that type
   * whatever implementation was held.
   */
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    out.writeLong(m_dbId);
    if (defInfo instanceof IpmDefInfoImpl) {
      out.writeObject(defInfo);
    } else {
      out.writeObject(new IpmDefInfoImpl(defInfo));
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    m_dbId = in.readLong();
    defInfo = (IpmDefInfo) in.readObject();
    if (in instanceof PmContextHolder) {
      uriPrefix = ((PmContextHolder) in).getContext().getObjectFinder().getUriPrefix();
    }
  }

}
