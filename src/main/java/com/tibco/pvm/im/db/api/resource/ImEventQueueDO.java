/*
 * Immutable row of the engine event queue, as returned by bulkPeekAndLock. The scheduler uses the
 * item id to mark it DONE, the resource id to find the target resource, the object id and object
 * space code to rebuild the event source, and the codes, message and data to build the
 * PmMessageEvent.
 */
package com.tibco.pvm.im.db.api.resource;

public class ImEventQueueDO {

  private final long itemId;
  private final long resourceId;
  private final long engineId;
  private final short priority;
  /**
   * -1 means the event has no source object, and the scheduler then builds the event with a null
   * object.
   */
  private final long objectId;
  private final short objectSpace;
  private final int eventCode;
  private final int messageCode;
  private final String message;
  /**
   * Held as Object; the scheduler casts it to Serializable when building the event.
   */
  private final Object eventData;

  public ImEventQueueDO(final long id, final long resourceId, final long engineId,
                        final short priority, final long objectId, final short objectSpace,
                        final int eventCode, final int messageCode, final String message,
                        final Object o) {
    itemId = id;
    this.resourceId = resourceId;
    this.engineId = engineId;
    this.priority = priority;
    this.objectId = objectId;
    this.objectSpace = objectSpace;
    this.eventCode = eventCode;
    this.messageCode = messageCode;
    this.message = message;
    eventData = o;
  }

  public long getId() {
    return itemId;
  }

  public long getResourceId() {
    return resourceId;
  }

  public long getEngineId() {
    return engineId;
  }

  public short getPriority() {
    return priority;
  }

  public long getObjectId() {
    return objectId;
  }

  public short getObjectSpace() {
    return objectSpace;
  }

  public int getEventCode() {
    return eventCode;
  }

  public int getMessageCode() {
    return messageCode;
  }

  public String getMessage() {
    return message;
  }

  public Object getEventData() {
    return eventData;
  }

}
