/*
 * Gives the URI prefix, updates a control id's parent indicator, and maps a virtual id and parent
 * id to a long primary id.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.infra.api.id.IpmCtrlId;

public abstract interface IpmIdResolver
{
  public abstract String getUriPrefix();
  
  public abstract void updateParentIndicator(IpmCtrlId id);
  
  public abstract long lookupZerothPrimaryId(IpmCtrlId virtualId, long parentId);
}
