/*
 * Base class for a runtime work-unit instance. Each instance keeps its own id, start and
 * completion dates, state, traits and attributes, while object type, module and behavior come from
 * the prototype that a subclass supplies through getPrototype. All attribute calls are passed
 * unchanged to an ImxAttrHolder built for this instance. Equality and hashing use only m_id, so
 * the id must be set before an instance is compared or placed in a hash-based collection.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.behavior.PmBehavior;
import com.tibco.pvm.api.behavior.handler.PmUncaughtExceptionHandler;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.xm.util.ImxAttrHolder;
import com.tibco.pvm.im.rt.xm.util.ImxWuId;

import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class ImxInstWorkUnit implements PmWorkUnit {
  protected ImxWuId m_id;
  protected int m_details;
  /**
   * Boxed so it can be null when no traits are set; setTraits also records the change in
   * m_changed.
   */
  protected Integer m_propTraits;
  
  protected Date m_propStartDate;
  protected Date m_propCompletionDate;
  /**
   * -1 means no state has been set yet; reset returns the field to -1.
   */
  protected short m_propState = -1;

  protected ImxAttrHolder m_attrHolder = new ImxAttrHolder(this);
  /**
   * Bit set of CHG_* flags. Of the code here, only setTraits sets a bit, and nothing here clears
   * one.
   */
  protected int m_changed;

  /**
   * Each flag is a separate bit so several can be OR-ed into m_changed at the same time.
   */
  protected static final int CHG_PROP_CTR = 0x1;
  protected static final int CHG_PROP_TRAITS = 0x2;
  
  protected ImxInstWorkUnit() {
  }
  
  @Override
  public PmWuId getId() {
    return m_id;
  }
  
  public long getPrimaryId() {
    // Requires m_id to be set, because it reads from the id directly.
    return m_id.getPrimaryId();
  }
  
  /**
   * The shared definition that getObjectType, getModule, isFinished and isBehaviorInstanceof all
   * read from.
   */
  protected abstract PmWorkUnit getPrototype();
  
  abstract ImxInstProcess getInstProcess();
  
  @Override
  public PmObjectType getObjectType(PmContext context) {
    return getPrototype().getObjectType(context);
  }

  @Override
  public PmModule getModule(PmContext context) {
    return getPrototype().getModule(context);
  }

  public Date getStartDate(PmContext context) {
    return m_propStartDate;
  }

  public void stampStartDate(PmContext context) {
    // Takes the current wall-clock time; calling it again overwrites the earlier stamp.
    m_propStartDate = new Date();
  }

  public Date getCompletionDate(PmContext context) {
    return m_propCompletionDate;
  }

  public void stampCompletionDate(PmContext context) {
    m_propCompletionDate = new Date();
  }

  public short getState(PmContext context) {
    return m_propState;
  }
  
  public void setState(PmContext context, short state) {
    m_propState = state;
  }
  
  public void setTraits(PmContext context, Integer traits) {
    m_propTraits = traits;
    // Marks traits as changed even when the new value equals the old one.
    m_changed |= CHG_PROP_TRAITS;
  }
  
  public Integer getTraits(PmContext context) {
    return m_propTraits;
  }
  
  public boolean isFinished(PmContext context) {
    // The instance does not decide this itself: the prototype's behavior is cast to PmBehavior and
    // asked about this instance.
    return ((PmBehavior)getPrototype().getObjectType(context).getBehavior()).isFinished(context, this);
  }
  
  @Override
  public boolean isBehaviorInstanceof(PmContext context, Class clazz) {
    return getPrototype().isBehaviorInstanceof(context, clazz);
  }
  
  public void scheduleModelEvent(PmContext context, PmModelEvent event) {
    // These three overloads fill in NORMAL priority and/or a null paused flag, and all reach the
    // four-argument form.
    scheduleModelEvent(context, event, PmPriority.NORMAL, (Boolean) null);
  }
  
  public void scheduleModelEvent(PmContext context, PmModelEvent event, Boolean paused) {
    scheduleModelEvent(context, event, PmPriority.NORMAL, paused);
  }

  @Override
  public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority) {
    scheduleModelEvent(context, event, priority, (Boolean) null);
  }
  
  public void delegateUnhandledException(PmContext context, PmWorkUnit eventTarget, PmEvent event, Exception unhandledException) {
    // The behavior is resolved through this instance's object type, which getObjectType takes from
    // the prototype.
    PmBaseBehavior behavior = getObjectType(context).getBehavior();
    if (behavior instanceof PmUncaughtExceptionHandler) {
      ((PmUncaughtExceptionHandler)behavior)
      .handleUncaughtException(context, this, eventTarget, event, unhandledException);
    } else {
      // With no handler, the original exception is wrapped as the cause of a PmModelException that
      // also carries this work unit.
      throw new PmModelException(102006, null, unhandledException, this); 
    }
  }

  public void defineAttribute(PmContext context, PmAttribute attrDef) {
    m_attrHolder.defineAttribute(context, attrDef);
  }

  public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details) {
    m_attrHolder.defineAttribute(context, name, type, defaultValue, details);    
  }

  public void removeAttribute(PmContext context, String attrName) {
    m_attrHolder.removeAttribute(context, attrName);
  }
  
  public void setAttributeValue(PmContext context, String attrName, Object value) throws PmAttributeNotFoundException {
    m_attrHolder.setAttributeValue(context, attrName, value);
  }
  
  public PmAttribute updateAttributeValue(PmContext context, String attrName, Object value) throws PmAttributeNotFoundException {
    return m_attrHolder.updateAttributeValue(context, attrName, value);
  }

  public boolean isAttributeDefined(PmContext context, String name) {
    return m_attrHolder.isAttributeDefined(context, name);
  }

  @Override
  public PmAttribute getAttribute(PmContext context, String name) {
    return m_attrHolder.getAttribute(context, name);
  }

  public Object getAttributeValue(PmContext context, String name) throws PmModelException {
    return m_attrHolder.getAttributeValue(context, name);
  }
  
  public Object getAttributeRawValue(PmContext context, String name) throws PmModelException {
    return m_attrHolder.getAttributeRawValue(context, name);  
  }

  @Override
  public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter) {
    return m_attrHolder.getAttributes(context, filter);
  }
  
  public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException {
    m_attrHolder.setAttributeTraits(context, name, traits);
  }

  public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException {
    m_attrHolder.setAttributeValues(context, attrValues);
  }

  public void setAttributeValues(PmContext context, Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy) throws PmBulkSetException {
    m_attrHolder.setAttributeValues(context, attrValues, strategy);
  }

  @Override
  public boolean equals(Object obj) {
    boolean theSame = false;
    // Any PmObject with an equal id counts as equal, whatever its class; null and non-PmObject
    // arguments give false.
    if (obj instanceof PmObject) {
      PmId thatId = ((PmObject)obj).getId();
      theSame = ((Object) m_id).equals(thatId);
    }
    return theSame;
  }

  @Override
  public int hashCode() {
    // Matches equals, because both depend only on m_id.
    return m_id.hashCode();
  }
  
  void reset() {
    // Clears only per-run data; the id, traits and m_changed keep their values.
    m_propStartDate = null;
    m_propCompletionDate = null;
    m_propState = -1;
    m_attrHolder.reset();
  }

  void releaseAttrHolder() {
    m_attrHolder = null;
  }
}
