/*
 * Carries out action specs. A notify spec becomes a model event scheduled on the spec's work unit,
 * and a start-process spec creates a named process instance and schedules its START action. Specs
 * of any other kind, or null, are ignored without error. All members are static and the class
 * cannot be instantiated.
 */
package com.tibco.pvm.infra.services.action;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.services.action.util.PmActionSpec;
import com.tibco.pvm.services.action.util.specs.PmNotifyActionSpec;
import com.tibco.pvm.services.action.util.specs.PmStartProcActionSpec;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;

import java.util.Date;
import java.util.List;

public class IpmActionExecutor
{

  private IpmActionExecutor()
  {}

  public static void executeAction(PmContext ctx, PmActionSpec actionSpec)
  {
    // A null spec matches neither instanceof test and does nothing.
    if (actionSpec instanceof PmNotifyActionSpec)
    {
      sendNotification(ctx, (PmNotifyActionSpec) actionSpec);
    }
    else if (actionSpec instanceof PmStartProcActionSpec)
    {
      startProcess(ctx, (PmStartProcActionSpec) actionSpec);
    }
  }

  public static void executeActions(PmContext ctx,
      final List<PmActionSpec> actionSpecs)
  {
    // Specs run in list order, and an exception from one spec stops the rest.
    for (PmActionSpec spec : actionSpecs)
    {
      executeAction(ctx, spec);
    }
  }

  private static void sendNotification(PmContext ctx,
      PmNotifyActionSpec actionSpec)
  {
    // The event is built from the spec's event code and action data, with null in between. It is
    // scheduled at normal priority only when the spec has a work unit, and is otherwise dropped.
    PmModelEvent event = PmModelEventFactory.newEvent(
        actionSpec.getModelEventCode(), null, actionSpec.getActionData());
    if (actionSpec.getWorkUnit() != null)
      actionSpec.getWorkUnit().scheduleModelEvent(ctx, event, PmPriority.NORMAL);
  }

  private static void startProcess(PmContext ctx,
      PmStartProcActionSpec actionSpec)
  {
    PmProcessDefinition definition = actionSpec.getDefinition();
    // optional name to start the process instance with
    String name = null;

    // With no instance name, the name is the definition name, a dash and the date text. A given
    // name "Job" with addTimeStamp true becomes "Job" followed directly by the date text, with no
    // separator.
    if (actionSpec.getInstanceName() == null) 
    {
      // default name is definitionName-date
      name = definition.getName(ctx) + '-' + (new Date());
    } 
    else
    {
      // use the provided name + date or not as per the flag
      name = actionSpec.getInstanceName()
      + (actionSpec.addTimeStamp() ? (new Date()) : "");
    }

    // The manager is picked by the spec's execution mode. The instance is created with no module,
    // and the START action receives the same action data.
    PmProcessInstanceManager mgr =
        ctx.getSession().getProcessInstanceManager(actionSpec.getExecMode());
    // create the process instance
    PmProcessInstance pi = mgr.createInstance(ctx, (com.tibco.pvm.api.PmModule) null, definition, name);

    // start it
    pi.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START,
        actionSpec.getActionData());
  }

}
