/*
 * Finds objects of one object space, by PmId, by URI string, or by owner id, primary id and
 * execution mode.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.obj.PmObjectSpace;

public abstract interface IpmRealizer<O extends PmObject>
{
  public abstract PmObjectSpace getObjectSpace();
  
  public abstract O findObject(PmId id);
  
  public abstract O findObject(String uri);
  
  public abstract O findObject(long ownerId, long primaryId, PmExecMode execMode);
}
