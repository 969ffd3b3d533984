/*
 * Keeps BPEL task migration rules and modules marked for deletion in two concurrent maps keyed by
 * URI strings, so entities are matched by getId().getURI() and not by object identity.
 * scheduleMigration queues an onMigrate model event on the target task, and interceptEvent later
 * decides whether a migrate-aware behavior consumes that event. Creating, finding and deleting a
 * single rule all use the fromTask URI as the key, while the module, process and definition
 * queries scan every stored rule.
 */
package com.tibco.pvm.bpel.im.msg.service;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.util.ImBpelMigrationRuleImpl;
import com.tibco.pvm.bpel.migr.PmBpelMigrationService;
import com.tibco.pvm.bpel.migr.util.PmBpelMigrateAware;
import com.tibco.pvm.bpel.migr.util.PmBpelMigrationRule;
import com.tibco.pvm.infra.api.impl.util.director.IpmModelEventInterceptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory implementation keeping the migration rules by the URI of their fromTask and the
 * modules marked for deletion by their URI. As the event directors' interceptor of the onMigrate
 * event, it hands a migrated job to onMigrate of a migrate-aware behavior.
 */
public class ImBpelMigrationServiceImpl implements PmBpelMigrationService, IpmModelEventInterceptor
{

    /**
     * One rule per source task: the key is the fromTask URI, and createMigrationRule refuses a
     * second rule for the same key.
     */
    private final Map<String, PmBpelMigrationRule> rules;
    /**
     * Keyed by module URI, so marking the same module twice keeps one entry, replaced by the later
     * object.
     */
    private final Map<String, PmModule> markedModules;

    public ImBpelMigrationServiceImpl()
    {
        // Concurrent maps let the scanning queries iterate while other threads insert or remove,
        // without a ConcurrentModificationException.
        rules = new ConcurrentHashMap<String, PmBpelMigrationRule>();
        markedModules = new ConcurrentHashMap<String, PmModule>();
    }

    /* schedule the job on toTask: an onMigrate event from fromTask with the data of the alarm */

    public void scheduleMigration(PmContext context, PmTask fromTask, PmTask toTask, Object data)
    {
        // The source of the event is fromTask and the data travels with it; interceptEvent casts
        // the source back to PmTask and the target to the toTask.
        toTask.scheduleModelEvent(context,
            PmModelEventFactory.newEvent(PmBpelMigrateAware.MIGRATE_EVENT_CODE, fromTask, data));
    }

    /* the job reaches onMigrate of the toTask's behavior when it is migrate-aware, else its handleModelEvent */

    public boolean interceptEvent(PmContext context, PmWorkUnit target, PmModelEvent event)
    {
        // The behavior comes from the target's object type at dispatch time, not from the moment
        // the job was scheduled.
        Object behavior = target.getObjectType(context).getBehavior();
        if (!(behavior instanceof PmBpelMigrateAware))
        {
            return true;
        }
        ((PmBpelMigrateAware) behavior).onMigrate(context, (PmTask) event.getSource(), (PmTask) target, event.getData());
        // Returning false marks the event as consumed after onMigrate has run; the true above lets
        // it continue to ordinary handling.
        return false;
    }

    public void createMigrationRule(PmContext context, PmTask fromTask, PmTask toTask, String description)
    {
        PmBpelMigrationRule rule = new ImBpelMigrationRuleImpl(fromTask, toTask, new Date(), description);
        // putIfAbsent checks and inserts in one atomic step, so of two concurrent creators for the
        // same task only one succeeds; the other gets the IllegalStateException and the first rule
        // stays.
        if (rules.putIfAbsent(fromTask.getId().getURI(), rule) != null)
        {
            throw new IllegalStateException("A migration rule already exists for task " + fromTask.getId().getURI());
        }
    }

    public void deleteMigrationRules(PmContext context, PmModule module)
    {
        // Loops over the separate list built by the module query, so removing from the map inside
        // the loop is independent of that iteration.
        for (PmBpelMigrationRule rule : getAllMigrationRules(context, module))
        {
            rules.remove(rule.getFromTask().getId().getURI());
        }
    }

    public void deleteMigrationRule(PmContext context, PmTask fromTask)
    {
        // Removing a task that has no rule does nothing.
        rules.remove(fromTask.getId().getURI());
    }

    public void deleteMigrationRules(PmContext context, PmProcess process)
    {
        // Compares the fromTask's own process URI, without the instance-to-definition step used by
        // the definition query; removing during this loop is allowed by the weakly consistent
        // iterator.
        for (PmBpelMigrationRule rule : rules.values())
        {
            if (rule.getFromTask().getProcess(context).getId().getURI().equals(process.getId().getURI()))
            {
                rules.remove(rule.getFromTask().getId().getURI());
            }
        }
    }

    public List<PmBpelMigrationRule> getAllMigrationRules(PmContext context)
    {
        // A copy: later changes to the map do not show in the returned list.
        return new ArrayList<PmBpelMigrationRule>(rules.values());
    }

    public List<PmBpelMigrationRule> getAllMigrationRules(PmContext context, PmModule module)
    {
        List<PmBpelMigrationRule> found = new ArrayList<PmBpelMigrationRule>();
        for (PmBpelMigrationRule rule : rules.values())
        {
            // Rules whose fromTask has no module are skipped.
            PmModule ruleModule = rule.getFromTask().getModule(context);
            if (ruleModule != null && ruleModule.getId().getURI().equals(module.getId().getURI()))
            {
                found.add(rule);
            }
        }
        return found;
    }

    public List<PmBpelMigrationRule> getAllMigrationRules(PmContext context, PmProcessDefinition pd)
    {
        List<PmBpelMigrationRule> found = new ArrayList<PmBpelMigrationRule>();
        for (PmBpelMigrationRule rule : rules.values())
        {
            // a task of an instance belongs to the definition of its instance
            PmProcess process = rule.getFromTask().getProcess(context);
            if (process instanceof PmProcessInstance)
            {
                process = ((PmProcessInstance) process).getDefinition(context);
            }
            if (process.getId().getURI().equals(pd.getId().getURI()))
            {
                found.add(rule);
            }
        }
        return found;
    }

    public PmBpelMigrationRule getMigrationRule(PmContext context, PmTask fromTask)
    {
        // Returns null when the task has no rule.
        return rules.get(fromTask.getId().getURI());
    }

    public List<PmTask> getAllFromTasks(PmContext context)
    {
        List<PmTask> tasks = new ArrayList<PmTask>();
        for (PmBpelMigrationRule rule : rules.values())
        {
            tasks.add(rule.getFromTask());
        }
        return tasks;
    }

    public PmTask getToTask(PmContext context, PmTask fromTask)
    {
        PmBpelMigrationRule rule = getMigrationRule(context, fromTask);
        // Returns null when there is no rule for the task.
        return rule == null ? null : rule.getToTask();
    }

    @Deprecated
    public void markForDeletion(PmContext context, PmModule module)
    {
        markedModules.put(module.getId().getURI(), module);
    }

    @Deprecated
    public List<PmModule> getMarkedModules(PmContext context)
    {
        return new ArrayList<PmModule>(markedModules.values());
    }

    @Deprecated
    public boolean isMarkedForDeletion(PmContext context, PmModule module)
    {
        // Matched by URI, so another object carrying the same module URI also counts as marked.
        return markedModules.containsKey(module.getId().getURI());
    }
}
