/*
 * Declares the service that schedules an action spec under a timer spec, then reschedules, cancels
 * or fetches it by an action id string. scheduleAction returns a String, and one reschedule
 * overload also replaces the action data. findStartProcActionIds searches by process definition
 * and returns id strings only, not action objects.
 */
package com.tibco.pvm.services.action;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.services.action.timed.PmTimedAction;
import com.tibco.pvm.services.action.timed.PmTimerSpec;
import com.tibco.pvm.services.action.util.PmActionSpec;
import com.tibco.pvm.system.util.service.PmService;

import java.util.List;

public interface PmTimedActionService extends PmService {
    String SERVICE_NAME = "Timed Action";
    String scheduleAction(PmContext context, PmActionSpec actionSpec, PmTimerSpec timerSpec);
    void rescheduleAction(PmContext context, String actionId, PmTimerSpec timerSpec);
    void rescheduleAction(PmContext context, String actionId, PmTimerSpec timerSpec, Object actionData);
    void cancelAction(PmContext context, String actionId);
    PmTimedAction getAction(PmContext context, String actionId);
    List<String> findStartProcActionIds(PmContext context, PmProcessDefinition pmProcDef);
}
