/*
 * Extends the public token with the starter object's definition id and object space, a check of
 * which control created it, and creation of a loop token.
 */
package com.tibco.pvm.infra.api.mi;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.token.PmToken;

public abstract interface IpmToken
  extends PmToken
{
  public abstract long getStarterObjectDefId();
  
  public abstract PmObjectSpace getStarterObjectSpace();
  
  public abstract boolean wasCreatedBy(PmControl pathStarter);
  
  public abstract IpmToken newLoopToken();
}
