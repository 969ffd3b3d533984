/*
 * Lets a caller set the parent process instance and the spawning task on an object.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;

public abstract interface IpmCrossInvocable
{
  public abstract void setParentProcess(PmProcessInstance parentProcess);
  
  public abstract void setSpawner(PmTask spawner);
}
