/*
 * Serves as the base for compiled, read-only work units, taking the state from the work-unit data
 * at construction and answering id and state queries from its own fields. The state-changing,
 * date-stamping, deleting and event-scheduling methods all throw, either the unmodifiable
 * exception or PmModelException 102301. Behavior is looked up through the object type for the
 * given context. This class serializes only its state short.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.support.compiled.IpmCompiledWorkUnit;
import com.tibco.pvm.infra.support.objdata.IpmWorkUnitData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public abstract class IpmCompiledWorkUnitAbstract extends IpmCompiledObjectAbstract implements IpmCompiledWorkUnit
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Captured once from the work-unit data; both getState overloads return it, setState() cannot
   * change it, and only deserialization rewrites it.
   */
  private short m_state;
  
  protected IpmCompiledWorkUnitAbstract(PmContext context, IpmWorkUnitData data)
  {
    super(context, data);
    m_state = data.getState();
  }

  @Override
  public PmWuId getId()
  {
    // m_id is cast to PmWuId, so the superclass must have stored a work-unit id.
    return (PmWuId)m_id;
  }
  
  @Override
  public PmWuId getPmId(String uriPrefix)
  {
    // The uriPrefix argument is ignored; the same id object is returned.
    return (PmWuId)m_id;
  }
  
  @Override
  public void setState(PmContext context, short state)
  {
    throw getUnModifiableException();
  }
  
  @Override
  public short getState(PmContext context)
  {
    return m_state;
  }

  public boolean isFinished(PmContext context)
  {
    return false;
  }

  public boolean isBehaviorInstanceof(PmContext context, Class cls)
  {
    if (cls == null)
      throw new NullPointerException("Class cannot be null");
    
    // True when the behavior's runtime class is cls or a subclass or implementer of it; the
    // behavior comes from getObjectType(context), so that lookup must succeed first.
    return cls.isAssignableFrom(getBehavior(context).getClass());
  }

  @Override
  public short getState()
  {
    return m_state;
  }

  @Override
  public void ensureReal(PmContext context)
  {
    throw new PmModelException(102301, null, null, this);
  }

  @Override
  public Date getStartDate(PmContext context)
  {
    // A compiled definition has no run history, so the start and completion date getters return
    // null.
    return null;
  }

  public void stampStartDate(PmContext context)
  {
    throw getUnModifiableException();
  }

  public Date getCompletionDate(PmContext context)
  {
    return null;
  }

  public void stampCompletionDate(PmContext context)
  {
    throw getUnModifiableException();
  }

  public Object invokeModelEvent(PmContext context, PmModelEvent modelEvent)
  {
    throw new PmModelException(102301, null, null, this);
  }

  public PmBaseBehavior getBehavior(PmContext context)
  {
    return getObjectType(context).getBehavior();
  }

  @Deprecated
  public void delegateUnhandledException(PmContext context,
      PmWorkUnit target, PmEvent event, Exception unhandledException)
  {
    throw new PmModelException(102301, null, null, this);    
  }

  public void scheduleModelEvent(PmContext context, PmModelEvent modelEvent)
  {
    throw new PmModelException(102301, null, null, this);
  }

  @Override
  public void scheduleModelEvent(PmContext context, PmModelEvent modelEvent, PmPriority priority)
  {
    throw new PmModelException(102301, null, null, this);
  }

  public void scheduleModelEvent(PmContext context, PmModelEvent modelEvent, Boolean paused)
  {
    throw new PmModelException(102301, null, null, this);
  }

  public void scheduleModelEvent(PmContext context, PmModelEvent modelEvent, PmPriority priority, Boolean paused)
  {
    throw new PmModelException(102301, null, null, this);
  }

  @Override
  public boolean isDef()
  {
    return true;
  }
  
  public void delete(PmContext context)
  {
    throw getUnModifiableException();
  }
  
  //
  // Serialization
  //

  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
  {
    // Writes only m_state; readObject() must read exactly one short to stay in step with this
    // stream.
    out.writeShort(m_state);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    m_state = in.readShort();
  }
}
