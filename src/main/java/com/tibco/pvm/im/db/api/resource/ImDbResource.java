/*
 * In-database resource object that holds a resource's id, type, name, traits, details and engine,
 * and sends events by writing them to the engine event queue instead of calling listeners
 * directly. One constructor copies values from a PmResourceSpec, including the owner and
 * dependency objects themselves. The other takes raw column values with owner and dependency ids,
 * which getOwner and getDependency resolve lazily through the context's object finder and then
 * cache. Equality and hash code depend only on the primary id.
 */
package com.tibco.pvm.im.db.api.resource;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.queues.ImDbEngineEventQueue;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;

public class ImDbResource implements PmResource {

  private final ImDbEngineEventQueue eventQueue;
  private final int engineId;
  private final PmId pmId;
  private final int type;
  private final String name;
  private final int details;
  /**
   * Read only when owner is still null; the spec constructor sets it to -1.
   */
  private final long ownerObjectId;
  private final long dependencyId;
  private Integer traits;
  /**
   * Cached after the first non-null lookup; a null lookup result is retried on the next call.
   */
  private PmResource dependency;
  private PmModule owner;

  public ImDbResource(final ImDbEngineEventQueue eventScheduler, final String uriPrefix,
                      final long id, final PmResourceSpec resourceSpec, final int engineId) {
    eventQueue = eventScheduler;
    // Its primary id is what scheduleEvent stores with each item and what equals compares.
    pmId = new IpmIdImpl(uriPrefix, PmObjectSpace.RESOURCE, -1L, id);
    type = resourceSpec.getType();
    name = resourceSpec.getName();
    traits = resourceSpec.getTraits();
    details = resourceSpec.getDetails();
    owner = resourceSpec.getOwner();
    this.engineId = engineId;
    dependency = resourceSpec.getDependency();
    // The spec constructor supplies the objects directly, so both ids are -1 and a lazy lookup
    // happens only if the spec gave null.
    ownerObjectId = -1;
    dependencyId = -1;
  }

  public ImDbResource(final ImDbEngineEventQueue eventScheduler, final String uriPrefix,
                      final long id, final int type, final String name, final Integer traits,
                      final int details, final int engineId, final long ownerObjectId, final long depResourceId) {
    eventQueue = eventScheduler;
    pmId = new IpmIdImpl(uriPrefix, PmObjectSpace.RESOURCE, -1L, id);
    this.type = type;
    this.name = name;
    this.traits = traits;
    this.details = details;
    this.engineId = engineId;
    // Owner and dependency stay null here, so the first getOwner or getDependency call does the
    // lookup.
    dependencyId = depResourceId;
    this.ownerObjectId = ownerObjectId;

  }

  public int getType() {
    return type;
  }

  public int getType(final PmContext pm) {
    return type;
  }

  public String getName(final PmContext pm) {
    return name;
  }

  public PmModule getOwner(final PmContext pm) {
    if (owner == null) {
      owner = (PmModule)pm.getObjectFinder().findObject(PmObjectSpace.MODULE, ownerObjectId);
    }
    return owner;
  }

  public PmResource getDependency(final PmContext pm) {
    if (dependency == null) {
      dependency = (PmResource)pm.getObjectFinder().findObject(PmObjectSpace.RESOURCE, dependencyId);
    }
    return dependency;
  }

  public Integer getTraits(final PmContext pm) {
    return traits;
  }

  /**
   * Changes only this in-memory copy; nothing is written to the database or queue here.
   */
  public void setTraits(final PmContext pm, final Integer traits) {
    this.traits = traits;
  }

  public int getDetails() {
    return details;
  }

  public int getDetails(final PmContext pm) {
    return details;
  }

  @Override
  public PmId getId() {
    return pmId;
  }

  @Override
  public PmObjectSpace getObjectSpace() {
    return PmObjectSpace.RESOURCE;
  }

  /**
   * The event source must be a PmObject, since its primary id and object space code are stored
   * with the item. The scheduler later uses them to find the object again, treating an object id
   * of -1 as no object.
   */
  public void scheduleEvent(final PmContext pmContext, final PmMessageEvent event) {
    eventQueue.submit(pmId.getPrimaryId(), engineId, ((PmObject)event.getSource()).getId().getPrimaryId(),
                      ((PmObject)event.getSource()).getObjectSpace().toCode(), event.getMessageCode(),
                      event.getMessage(), event.getEventCode(), event.getData());
  }

  public PmEngine getEngine(final PmContext pm) {
    return pm.getEngine(engineId);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ImDbResource)) {
      return false;
    }

    final ImDbResource that = (ImDbResource)o;

    if (pmId.getPrimaryId() == that.pmId.getPrimaryId()) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the primary id: id 4294967297 hashes to 1, the same as id 1, and
    // equals still tells the two apart.
    return (int)pmId.getPrimaryId();
  }
}
