/*
 * Holds the runtime state shared by work units: a short state code seeded from the compiled
 * definition, plus start and completion timestamps. Questions about finishing and uncaught
 * exceptions are passed to the behavior of the unit's object type. setState logs the old and new
 * values when trace logging is on. The three shown scheduleModelEvent overloads all call the
 * four-argument form, filling in NORMAL priority and a null paused flag where they are not given.
 * reset returns the unit to the definition's initial state and clears both dates and the attribute
 * map. Serialization writes only the state and the two dates in a fixed order.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.behavior.PmBehavior;
import com.tibco.pvm.api.behavior.handler.PmUncaughtExceptionHandler;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.support.compiled.IpmCompiledWorkUnit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.slf4j.Logger;

abstract public class ImrInstWorkUnitAbstract<CO extends IpmCompiledWorkUnit> extends ImrInstObjectAbstract<CO> implements PmWorkUnit
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts as the compiled work unit's state in the constructor and again in reset.
     */
    private short      m_propState;


    /**
     * Null until stampStartDate runs, and null again after reset.
     */
    private Date       m_propStartDate;


    private Date       m_propCompletionDate;


    protected ImrInstWorkUnitAbstract(CO compiledWorkUnit, PmWuId id)
    {
        super(compiledWorkUnit, id);
        m_propState = compiledWorkUnit.getState();
    }

    @Override
    public PmWuId getId()
    {
        // The constructor passes a PmWuId to the superclass, so this cast holds for ids set there.
        return (PmWuId)m_id;
    }

    public void setState( PmContext context, short state )
    {
        // Checking first skips the boxing and string formatting when trace logging is off.
        if (context.getSysContext().getLogger().isTraceEnabled())
            setStateTraced(context, state);
        else
            this.m_propState = state;
    }

    private void setStateTraced( PmContext context, Short state )
    {
        final Short oldState = this.m_propState;
        this.m_propState = state;
        final Logger logger = context.getSysContext().getLogger();
        // The new value is logged through getState after the assignment, so the message shows what
        // callers will read.
        if (logger.isTraceEnabled()) // get current state after the set is done
            logger.trace(String.format("Set State [%s] : %d -> %d", getName(context), oldState, getState(context)));
    }

    public short getState( PmContext context )
    {
        return this.m_propState;
    }


    public boolean isFinished( PmContext context )
    {
        // The object type's base behavior must be a PmBehavior, or the cast throws
        // ClassCastException.
        return ((PmBehavior)getObjectType(context).getBehavior()).isFinished(context, this);
    }

    public boolean isBehaviorInstanceof(PmContext context, @SuppressWarnings("rawtypes") Class clazz)
    {
        if (clazz == null)
            throw new NullPointerException("Class cannot be null");
        // True when the behavior's class is clazz itself or a subclass or implementation of it.
        return clazz.isAssignableFrom(getObjectType(context).getBehavior().getClass());
    }

    public Date getStartDate( PmContext context )
    {
        return m_propStartDate;
    }

    public void stampStartDate( PmContext context )
    {
        // Takes the current time on each call, so a second call overwrites the first stamp.
        m_propStartDate = new Date();
    }

    public Date getCompletionDate( PmContext context )
    {
        return m_propCompletionDate;
    }

    @Override
    public void ensureReal( PmContext context )
    {
    }

    public void stampCompletionDate( PmContext context )
    {
        m_propCompletionDate = new Date();
    }


    protected void reset()
    {
        // The state comes again from the compiled definition, and m_attrMap, inherited from the
        // superclass, is emptied along with the dates.
        m_propState = ((IpmCompiledWorkUnit)m_compiledObject).getState();
        m_propCompletionDate = null;
        m_propStartDate = null;
        m_attrMap.clear();
    }

    /*
     * Model event scheduling
     */

    public void scheduleModelEvent( PmContext context, PmModelEvent event )
    {
        scheduleModelEvent(context, event, PmPriority.NORMAL, null);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, Boolean paused)
    {
        scheduleModelEvent(context, event, PmPriority.NORMAL, paused);
    }

    public void scheduleModelEvent( PmContext context, PmModelEvent event, PmPriority priority )
    {
        scheduleModelEvent(context, event, priority, null);
    }
   

    /**
     * Handles an exception that an event handler failed to handle.
     * 
     * If the behavior of this work unit implements PmUncaughtExceptionHandler the call is delegated to it; otherwise the exception is re-thrown
     * wrapped in a PmModelException with error code 102006.
     * 
     * @param context context
     * @param eventTarget the original target of the event that caused the uncaught exception
     * @param event the model event that triggered the exception
     * @param unhandledException the exception raised by an event handler
     */
    public void delegateUnhandledException(PmContext context, PmWorkUnit eventTarget, PmEvent event, Exception unhandledException)
    {
        // The handler receives both this work unit and the original event target, which may
        // differ.
        final PmBaseBehavior behavior = getObjectType(context).getBehavior();
        if (behavior instanceof PmUncaughtExceptionHandler)
            ((PmUncaughtExceptionHandler)behavior).handleUncaughtException(context, this, eventTarget, event, unhandledException);
        else
            throw new PmModelException(102006, null, unhandledException, this);
    }

    // ====================================================================================================
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // The order must match readObject; the dates are written as objects because either may be
        // null.
        out.writeShort(m_propState);
        out.writeObject(m_propStartDate);
        out.writeObject(m_propCompletionDate);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_propState = in.readShort();
        m_propStartDate = (Date) in.readObject();
        m_propCompletionDate = (Date) in.readObject();
    }
}
