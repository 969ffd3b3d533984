package com.tibco.pvm.infra.api.mi;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;

/**
 * Reads and writes tokens on a work unit and creates or finds instances keyed by token.
 */
public abstract interface IpmTokenUser
{
  public abstract void updateOutputToken(PmContext paramPmContext, IpmToken paramIpmToken);
  
  public abstract IpmToken getOutputToken(PmContext paramPmContext);
  
  public abstract void updatePathStarterEnteredBy(PmContext paramPmContext, PmControl paramPmControl);
  
  /**
   * The long argument is passed through; the token seeds the new path starter.
   */
  public abstract PmControl newInitialPathStarter(PmContext paramPmContext, long paramLong, IpmToken paramIpmToken);
  
  public abstract PmControl newTokenizedInstance(PmContext paramPmContext, long paramLong, IpmToken paramIpmToken);
  
  /**
   * Looks up the instance of the given task that holds the given token.
   */
  public abstract PmControl findInstanceByToken(PmContext paramPmContext, PmTask paramPmTask, PmToken paramPmToken);
}
