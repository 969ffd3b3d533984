/*
 * Resource held in memory and identified by a RESOURCE-space id, with type, name, traits and
 * details fixed at construction (traits can be changed later). The owner module and dependency
 * resource are taken from a PmResourceSpec, or looked up by object id through the context's object
 * finder on first use and cached. Incoming message events are forwarded to an optional listener.
 * Equality and hashing use only the id's primary id.
 */
package com.tibco.pvm.im.api.resource;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;

public class ImResource implements PmResource {
   private final int engineId;
   private final PmId id;
   private final int type;
   private final String name;
   /**
    * The only non-final descriptive field, changed through setTraits; it is an Integer so it may
    * hold null.
    */
   private Integer traits;
   private final int details;
   private final PmResourceListener listener;
   private final long ownerObjectId;

   private final long dependencyId;
   private PmModule owner;
   private PmResource dependency;

   /**
    * Owner and dependency come straight from the spec, and both object ids are set to -1.
    */
   public ImResource(PmResourceListener listener, String uriPrefix, long id, PmResourceSpec resourceSpec, int engineId) {
      this.listener = listener;
      this.id = new IpmIdImpl(uriPrefix, PmObjectSpace.RESOURCE, -1, id);
      this.type = resourceSpec.getType();
      this.name = resourceSpec.getName();
      this.traits = resourceSpec.getTraits();
      this.details = resourceSpec.getDetails();
      this.owner = resourceSpec.getOwner();
      this.dependency = resourceSpec.getDependency();
      this.engineId = engineId;
      this.dependencyId = -1;
      this.ownerObjectId = -1;
   }

   /**
    * Owner and dependency stay null here, so the first getOwner or getDependency call resolves
    * them from ownerObjectId and dependencyId.
    */
   public ImResource(PmResourceListener listener,String uriPrefix, long id, int type, String name, int traits, int details, int engineId,long ownerObjectId,long dependencyId) {
      this.listener = listener;
      this.id = new IpmIdImpl(uriPrefix, PmObjectSpace.RESOURCE, -1, id);
      this.type = type;
      this.name = name;
      this.traits = traits;
      this.details = details;
      this.engineId = engineId;
      this.ownerObjectId=ownerObjectId;
      this.dependencyId=dependencyId;
   }

   @Override
   public int getType() {
      return type;
   }

   public int getType(PmContext pmContext) {
      return type;
   }

   @Override
   public String getName(PmContext pmContext) {
      return name;
   }

   public PmModule getOwner(PmContext pmContext) {
      if (owner==null){
         // The result is cached. If the finder returns null, the field stays null and the lookup
         // runs again on the next call.
         owner=(PmModule)pmContext.getObjectFinder().findObject(PmObjectSpace.MODULE,ownerObjectId);
      }
      return owner;
   }

   @Override
   public PmResource getDependency(PmContext pmContext) {
      if (dependency==null){
         dependency=(PmResource)pmContext.getObjectFinder().findObject(PmObjectSpace.RESOURCE,dependencyId);
      }
      return dependency;
   }

   @Override
   public Integer getTraits(PmContext pmContext) {
      return traits;
   }

   public void setTraits(PmContext pmContext, Integer integer) {
      this.traits = integer;
   }

   @Override
   public int getDetails() {
      return details;
   }

   public int getDetails(PmContext pmContext) {
      return details;
   }

   @Override
   public PmId getId() {
      return id;
   }

   public PmObjectSpace getObjectSpace() {
      return PmObjectSpace.RESOURCE;
   }

   public void scheduleEvent(PmContext pmContext, PmMessageEvent pmMessageEvent) {
      // With no listener the event is dropped without error.
      if (listener != null) {
         listener.onEvent(this, pmMessageEvent);
      }
   }

   @Override
   public PmEngine getEngine(PmContext pmContext) {
      // The engine is not stored; each call returns the context's local engine.
      return pmContext.getLocalEngine();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ImResource)) {
         return false;
      }

      ImResource that = (ImResource) o;

      // Only primary ids are compared, so two resources with the same primary id but different
      // names or URI prefixes are equal.
      if (id.getPrimaryId() == that.id.getPrimaryId()) {
         return true;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // The long primary id is narrowed to int, keeping its low 32 bits: 4294967297 (2^32 + 1)
      // hashes to 1. Equal primary ids still give equal hashes.
      return (int) id.getPrimaryId();
   }
}
