/*
 * Same getBoundEngine signature as IpmProcessLocator, kept as a separate type.
 */
package com.tibco.pvm.infra.api.util;

public abstract interface IpmProcessQueueLocator
{
  public abstract Integer getBoundEngine(long id);
}
