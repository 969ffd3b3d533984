package com.tibco.pvm.bpel.migr;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.migr.util.PmBpelMigrationRule;

import java.util.List;

/**
 * Provides a service for migrating a scheduled invocation job
 * from one task to another.
 * <p>
 * An asynchronous partner link job supporting scheduled invocation alarms
 * is likely to optionally provide the ability to migrate to a different
 * partner link definition.  If this job is restartable, it will be executed
 * by an engine that might have a different version of the module containing the
 * process instance than the engine that scheduled the invocation.
 * This service provides a method to tell the engine that executes
 * the alarm that it needs to continue to execute a different task than the one
 * specified at the time the alarm was scheduled.
 * But more importantly, it provides the engine that schedules the alarms
 * with the ability to shredule the alarms with a task definition that it is
 * aware of.
 *
 */
public interface PmBpelMigrationService {
  /**
   * Schedules an job that will be executed for a task, where the
   * job is migrated to another task before execution.
   *
   * @param context context
   * @param fromTask task that was scheduled
   * @param toTask task that should be executed instead
   * @param data data associated with alarm
   */
  public void scheduleMigration(PmContext   context,
                                PmTask      fromTask,
                                PmTask      toTask,
                                Object      data);

  /**
   * Creates a job migration rule.
   * <p>
   * A job migration rules remains in effect until it is deleted.
   * If a job migration rule already exists for the given fromTask,
   * a run-time exception is thrown.
   *
   * @param context context
   * @param fromTask task that was scheduled
   * @param toTask task that should be executed instead
   * @param description a description of the rule
   */
  public void createMigrationRule(PmContext   context,
                                  PmTask      fromTask,
                                  PmTask      toTask,
                                  String      description);

 /**
  * Deletes all job migration rules associated with a module.
  * <p>
  * This is called for example when deploying a new version
  * of a module, where tasks migrated for an older version
  * of the definition now refer to the new definition.
  * Rules that have not been applied are deleted.
  *
  * @param context context
  * @param module the module for which job migration rules should be deleted
  */
  public void deleteMigrationRules(PmContext  context,
                                   PmModule   module);

  /**
   * Deletes all job migration rule associated with a fromTask.
   * <p>
   * This is called for example when undeploying a module
   * version.
   * Migration rules that have not been applied are deleted.
   *
   * @param context context
   * @param fromTask the task for which job migration rules should be deleted
   */
  public void deleteMigrationRule(PmContext   context,
                                  PmTask      fromTask);

 /**
  * Deletes all job migration rules associated with a process instance.
  * <p>
  * This is called for example when a process instance is purged.
  * Migration rules that have not been applied are deleted.
  *
  * @param context context
  * @param process the process for which job migration rules should be deleted
  */
  public void deleteMigrationRules(PmContext  context,
                                   PmProcess  process);

  /**
   * Returns all of the job migration rules.
   *
   * @param context context
   * @return a list of PmBpelMigrationRule for all migration rules
   */
  public List<PmBpelMigrationRule> getAllMigrationRules(PmContext  context);

  /**
   * Returns all of the job migration rules associated with a module.
   *
   * @param context context
   * @return a list of PmBpelMigrationRule for all migration rules
   */
  public List<PmBpelMigrationRule> getAllMigrationRules(PmContext  context,
                                                        PmModule   module);

  /**
   * Returns all of the job migration rules associated with a process definition.
   *
   * @param context context
   * @return a list of PmBpelMigrationRule for all migration rules
   */
  public List<PmBpelMigrationRule> getAllMigrationRules(PmContext           context,
                                                        PmProcessDefinition pd);

    /**
     * Returns the job migration rule for a fromTask.
     *
     * @param context context
     * @param fromTask the task to search for
     * @return a migration rule, where null is returned when no such rule
     */
  public PmBpelMigrationRule getMigrationRule(PmContext       context,
                                              PmTask          fromTask);

  /**
   * Returns the fromTask for all migration rules.
   *
   * @param context context
   * @return list of PmTask representing all of the fromTask objects
   */
  public List<PmTask> getAllFromTasks(PmContext       context);

  /**
   * Returns the toTask for the migration rule containing the fromTask.
   *
   * @param context context
   * @param fromTask the task to search for
   * @return the PmTask in toTask, where null is returned when no such rule
   */
  public PmTask getToTask(PmContext       context,
                          PmTask          fromTask);

 /**
  * Marks a module that is undeployed for
  * deletion at the end of the next recovery.
  *
  * @param context context
  * @param module the module that should be marked for deletion
  * @deprecated no replacement needed
  */
  @Deprecated
  public void markForDeletion(PmContext       context,
                              PmModule        module);

  /**
   * Gets all modules that should be deleted
   * at the end of recovery.
   *
   * @param context context
   * @return list of PmModule that have been marked for deletion
   * @deprecated no replacement needed
   */
  @Deprecated
  public List<PmModule> getMarkedModules(PmContext       context);

  /**
   * Returns whether a module loaded by the engine has been marked
   * for deletion.
   *
   * @param context context
   * @param module a module loaded by the engine
   * @return true if module is marked for deletion, or false otherwise
   * @deprecated no replacement needed
   */
  @Deprecated
  public boolean isMarkedForDeletion(PmContext       context,
                                     PmModule        module);

}
