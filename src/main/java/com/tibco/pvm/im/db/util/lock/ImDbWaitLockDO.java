/*
 * Immutable value holding one PE_WAIT_LOCK row as read by the wait-lock queries: object space,
 * engine, attribute, process and task ids, exposed through getters only.
 */
package com.tibco.pvm.im.db.util.lock;

public class ImDbWaitLockDO {
  private final short objectSpace;
  private final int   engineId;
  private final long  attributeId;
  private final long  processId;
  private final int   taskId;

  /**
   * Argument order matches the column order of the engine lookup query, so its rows map straight
   * onto this constructor.
   */
  public ImDbWaitLockDO(final short objectSpace,
                        final int engineId,
                        final long attributeId,
                        final long processId,
                        final int taskId) {
    this.objectSpace = objectSpace;
    this.engineId = engineId;
    this.attributeId = attributeId;
    this.processId = processId;
    this.taskId = taskId;
  }

  public long getAttributeId() {
    return attributeId;
  }

  public long getProcessId() {
    return processId;
  }

  public int getTaskId() {
    return taskId;
  }

  public short getOjectSpace() {
    return objectSpace;
  }

  public int getEngineId() {
    return engineId;
  }
}
