/*
 * Identifier of a control object built from definition info. The object definition id, owner id
 * and primary id go to the base id, while the process definition id and object space are read from
 * the kept definition info.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlRealizer;

public class ImxCtrlId extends ImxWuId implements IpmCtrlId
{
  private final IpmDefInfo defInfo;

  public ImxCtrlId(String uriPrefix, IpmDefInfo defInfo, long ownerId,
      long primaryId)
  {
    super(uriPrefix, defInfo.getObjectDefId(), ownerId, primaryId);
    this.defInfo = defInfo;
  }

  @Override
  public IpmDefInfo getDefInfo()
  {
    return defInfo;
  }

  @Override
  public long getProcessDefId()
  {
    return defInfo.getProcessDefId();
  }

  @Override
  public PmObjectSpace getObjectSpace()
  {
    return defInfo.getObjectSpace();
  }

  @Override
  public String getURI()
  {
    // The URI is encoded once on first request and cached in the inherited field.
    if (m_uri == null)
    {
      m_uri = IpmCtrlRealizer.encodeRealObjectId(this);
    }
    return m_uri;
  }

  @Override
  public String toString()
  {
    return String.format("ImxCtrlId[%s]", getURI());
  }

}
