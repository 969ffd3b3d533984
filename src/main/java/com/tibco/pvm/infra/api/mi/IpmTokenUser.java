/*
 * Operations on an object that works with tokens in a PmContext. It can read and replace its
 * output token and record which control entered the path starter. It can also create or find
 * control instances from a parent id or task and a token.
 */
package com.tibco.pvm.infra.api.mi;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;

public abstract interface IpmTokenUser
{
  public abstract void updateOutputToken(PmContext context, IpmToken token);
  
  public abstract IpmToken getOutputToken(PmContext context);
  
  public abstract void updatePathStarterEnteredBy(PmContext context, PmControl enteredBy);
  
  public abstract PmControl newInitialPathStarter(PmContext context, long parentId, IpmToken token);
  
  public abstract PmControl newTokenizedInstance(PmContext context, long parentId, IpmToken token);
  
  public abstract PmControl findInstanceByToken(PmContext context, PmTask parent, PmToken token);
}
