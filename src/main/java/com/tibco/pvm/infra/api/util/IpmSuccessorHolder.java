/*
 * Accepts a work unit that has entered as a successor.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.PmWorkUnit;

public abstract interface IpmSuccessorHolder
{
  public abstract void addEnteredSuccessor(PmWorkUnit entering);
}
