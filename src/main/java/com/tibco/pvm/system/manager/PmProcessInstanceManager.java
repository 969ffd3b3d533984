package com.tibco.pvm.system.manager;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmPriority;

import java.util.Date;
import java.util.List;

public interface PmProcessInstanceManager {

    /**
     * This is the module-based form that the deprecated PmExecMode createInstance overloads point
     * to.
     */
    public PmProcessInstance createInstance(PmContext ctx, PmModule module,
            PmProcessDefinition pd, String id);

    /**
     * Returns the process instances of the process definition
     * specified by <code>pd</code> with the process instance state
     * specified by <code>s</code>.
     * 
     * @param ctx the PM context
     * @param m the module
     * @param pd the process definition
     * @param s the state of the PmProcessInstance to be returned
     *              by this method. If <code>NULL</code> all instances
     *              associated with <code>pd</code> are returned.
     * @return a list of process instances 
     */
    public List<PmProcessInstance> getProcessInstances(PmContext ctx,
            PmModule m, PmProcessDefinition pd, Short s);

    /**
     * Checks if all the process instances associated with a process
     * definition <code>pd</code> are in a terminal status.
     */
    public boolean allInstancesInFinalStatus(PmContext ctx, PmModule m,
            PmProcessDefinition pd);

    /**
     * Deletes all the process instances that are associated with a
     * process definition <code>pd</code> and have the state
     * <code>s</code>.
     * 
     * If <code>s</code> is NULL all instances for the specified
     * process definition are deleted.
     * 
     * @param ctx the PM context
     * @param pd the process definition
     * @param s the execution state, use NULL for all instances
     * @return the actual number of instances deleted
     */
    public int deleteInstances(PmContext ctx, PmModule m,
            PmProcessDefinition pd, Short s);

    /**
     * Deletes all the process instances that are associated with a
     * process definition <code>pd</code>.
     * 
     * @param ctx the PM context
     * @param pd the process definition
     * @return the number of instances deleted
     */
    public int forceDeleteInstances(PmContext ctx, PmModule m,
            PmProcessDefinition pd);

    /**
     * The PmLifeCycle.Action is scheduled for the instances of pd in module m at the given
     * priority. The count is returned as an int.
     */
    public int scheduleLifeCycleAction(PmContext ctx, PmModule m,
            PmProcessDefinition pd, PmLifeCycle.Action a, PmPriority priority);

    /**
     * This takes no module. The state s and batchSize are boxed, so either can be null.
     */
    public int purgeTruncatedInstances(PmContext ctx, PmProcessDefinition pd,
            Date d, Short s, Integer batchSize);

    /**
     * This is the target of the deprecated allInstancesInFinalState overloads. Take care not to
     * confuse it with allInstancesInFinalStatus above, which has the same parameters.
     */
    public boolean allInstancesInFinalState(PmContext ctx, PmModule module,
            PmProcessDefinition pd);

    // deprecated APIs

    /**
     * @deprecated use the <code>createInstance</code> variant taking a PmModule
     */
    @Deprecated
    public PmProcessInstance createInstance(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd, PmModule m, String id);

    /**
     * This has neither a module nor a replacement named. The module-based createInstance is the
     * current form.
     */
    @Deprecated
    public PmProcessInstance createInstance(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd, String id);

    /**
     * @deprecated use the <code>getProcessInstances</code> variant taking a PmModule
     */
    @Deprecated
    public List<PmProcessInstance> getProcessInstances(PmContext ctx,
            PmExecMode em, PmProcessDefinition pd, Short s);

    /**
     * @deprecated use {@link #allInstancesInFinalState(PmContext, PmModule, PmProcessDefinition)}
     */
    @Deprecated
    public boolean allInstancesInFinalState(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd);

    /**
     * @deprecated use {@link #allInstancesInFinalState(PmContext, PmModule, PmProcessDefinition)} instead
     */
    @Deprecated
    public boolean allInstancesInFinalState(PmContext ctx, PmExecMode em,
            PmModule m);

    /**
     * @deprecated use {@link #deleteInstances(PmContext, PmModule, PmProcessDefinition, Short)}
     */
    @Deprecated
    public int deleteInstances(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd, Short s);

    /**
     * @deprecated use {@link #forceDeleteInstances(PmContext, PmModule, PmProcessDefinition)}
     */
    @Deprecated
    public int forceDeleteInstances(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd);

    /**
     * @deprecated use {@link #scheduleLifeCycleAction(PmContext, PmModule, PmProcessDefinition, PmLifeCycle.Action, PmPriority)}
     */
    @Deprecated
    public int scheduleLifeCycleAction(PmContext ctx, PmExecMode em,
            PmProcessDefinition pd, PmLifeCycle.Action a, PmPriority priority);

    /**
     * @deprecated use {@link #scheduleLifeCycleAction(PmContext, PmModule, PmProcessDefinition, PmLifeCycle.Action, PmPriority)} instead
     */
    @Deprecated
    public int scheduleLifeCycleAction(PmContext ctx, PmExecMode em,
            PmModule m, PmLifeCycle.Action a, PmPriority p);

}
