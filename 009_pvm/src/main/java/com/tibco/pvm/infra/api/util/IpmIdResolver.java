package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.infra.api.id.IpmCtrlId;

/**
 * Resolves control ids against the URI prefix used in encoded object URIs.
 */
public abstract interface IpmIdResolver
{
  public abstract String getUriPrefix();
  
  public abstract void updateParentIndicator(IpmCtrlId paramIpmCtrlId);
  
  public abstract long lookupZerothPrimaryId(IpmCtrlId paramIpmCtrlId, long paramLong);
}
