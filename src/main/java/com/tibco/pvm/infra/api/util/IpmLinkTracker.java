/*
 * Lets a caller update the source task recorded for a link.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;

public abstract interface IpmLinkTracker
{
  public abstract void updateFromTask(PmLink link, PmTask fromTask);
}
