/*
 * An executor with its own id and an external id that holds action specs, each added with a
 * lifetime. Its actions can be fetched, listed, removed singly or all at once, or run together
 * through executeActions, and every call except the id getters takes a PmContext.
 */
package com.tibco.pvm.services.action.manual;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.services.action.util.PmActionSpec;

import java.util.List;

public interface PmActionExecutor {

    String getId();

    String getExternalId();

    String addAction(PmContext context, PmActionSpec actionSpec, PmManualAction.LifeTime life);

    PmManualAction getAction(PmContext context, String actionId);

    List<PmManualAction> getActions(PmContext context);

    void removeAction(PmContext context, String actionId);

    void removeActions(PmContext context);

    void executeActions(PmContext context);
}
