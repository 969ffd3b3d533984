/*
 * Declares how to set a short life cycle status and how to pass a life cycle event along, both
 * within a context.
 */
package com.tibco.pvm.infra.api.util.lifecycle;

import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.session.PmContext;

public interface IpmLifeCycleDelagator
{
  void setLifeCycleStatus(PmContext context, short status);

  void delegateLifeCycleEvent(PmContext context, PmLifeCycleEvent event);
}
