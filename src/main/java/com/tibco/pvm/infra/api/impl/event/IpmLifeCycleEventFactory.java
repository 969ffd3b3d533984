/*
 * Builds immutable lifecycle events for work units, fixing for each event code a new status, a
 * priority and a transitioning status. The action overload turns the action into its int code and
 * hands it to the int overload, which switches on the code and builds the private event class. For
 * the finalizing code, resolveNewStatus derives the new status from the previous status, mapping
 * each transitioning status set by another case back to that case's new status. The static
 * toString formats any lifecycle event, translating the code through the context when one is
 * given. No state is shared between calls.
 */
package com.tibco.pvm.infra.api.impl.event;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.util.PmCodeTranslator;

/**
 * Static factory that fixes, per lifecycle event code, the new status, priority and transitioning
 * status of the event.
 */
public class IpmLifeCycleEventFactory
{
    /**
     * The private constructor blocks instantiation, since every member is used statically.
     */
    private IpmLifeCycleEventFactory()
    {}
    
    /**
     * Converts the action to its numeric code and delegates.
     */
    public static IpmLifeCycleEvent newEvent(PmLifeCycle.Action action, PmWorkUnit source
    , short previousStatus, Object eventData)
    {
        // An action whose code has no case in the int overload makes that overload throw
        // AssertionError.
        return newEvent(action.toCode(), source, previousStatus, eventData);
    }
    
    /**
     * Each case sets new status, priority, then transitioning status; for example code 2 gives new
     * status 200, priority 2000 and transitioning status 310. Unknown codes throw an
     * AssertionError.
     */
    public static IpmLifeCycleEvent newEvent(int code, PmWorkUnit source
    , short previousStatus, Object eventData)
    {
        // Every case assigns this and the default throws, so it is always assigned when the method
        // returns.
        IpmLifeCycleEvent returnEvent;
        switch (code)
        {
        // Priority 1100 is the lowest of all cases, and its transitioning status 50 resolves to
        // this case's new status, 100.
        case 1:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
            , source
            , previousStatus
            , (short)100
            , (short)1100
            , (short)50, eventData);                        
            break;
        }
        case 2:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                , source
                , previousStatus
                , (short)200
                , (short)2000
                , (short)310, eventData);            
            break;
        }
        case 3:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                , source
                , previousStatus
                , (short)300
                , (short)2750
                , (short)340, eventData);
            break;
        }
        // Cases 4 and 8 share new status 100 and priority 1500 and differ only in transitioning
        // status, 320 against 330; both resolve to 100.
        case 4:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                , source
                , previousStatus
                , (short)100
                , (short)1500
                , (short)320, eventData);
            break;
        }
        case 8:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                    , source
                    , previousStatus
                    , (short)100
                    , (short)1500
                    , (short)330, eventData);
            break;
        }
        // Cases 16 and 32 share priority 2500 but have different new statuses, 600 and 500.
        case 16:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                , source
                , previousStatus
                , (short)600
                , (short)2500
                , (short)410, eventData);            
            break;
        }
        case 32:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                    , source
                    , previousStatus
                    , (short)500
                    , (short)2500
                    , (short)420, eventData);            
            break;
        }
        case 64:
        {
            returnEvent = new IpmLifeCycleEventImpl(code
                , source
                , previousStatus
                , (short)700
                , (short)3000
                , (short)430, eventData);
            break;
        }
        // Finalizing settles the previous transitioning status, for example 310 resolves to new
        // status 200, and keeps the previous status as the transitioning status.
        case IpmLifeCycleEvent.FINALIZE_ING:
        {
            // The previous status is also passed as the transitioning status; if it is not one of
            // the transitioning statuses resolveNewStatus knows, for example an already settled
            // 100, the new status becomes -1.
            returnEvent = new IpmLifeCycleEventImpl(
                    IpmLifeCycleEvent.FINALIZE_ING, source, previousStatus
                    , resolveNewStatus(previousStatus)
                    , (short) 4000
                    , previousStatus
                    , eventData);
            break;
        }
        // Finalize leaves the status unchanged and has the highest priority here, 5000.
        case IpmLifeCycleEvent.FINALIZE:
        {
            returnEvent = new IpmLifeCycleEventImpl(
                    IpmLifeCycleEvent.FINALIZE, source, previousStatus
                    , previousStatus
                    , (short) 5000
                    , previousStatus
                    , eventData);
            break;
        }
        default:
        {
            // AssertionError is thrown whether or not assertions are enabled, and being an Error
            // it is not caught by handlers for Exception.
            throw new AssertionError(new StringBuilder(
                    "UNKNOWN LIFECYCLE EVENT CODE USED IN SWITCH - ").append(code).toString());
        }
        }
        return returnEvent;
    }

    /**
     * maps a transitioning status to the status it settles in; -1 if unknown
     */
    private static short resolveNewStatus(short previousStatus)
    {
        // Stays -1 for any status not listed below, including the settled statuses 100 through
        // 700.
        short finalStatus = -1;
        switch (previousStatus)
        {
        case 50 : 
        {
            finalStatus = 100;
            break;
        }
        case 310 : 
        {
            finalStatus = 200;
            break;
        }
        // These two labels fall through to one block, so 320 and 330 both settle in 100, matching
        // cases 4 and 8.
        case 320:
        case 330:
        {
            finalStatus = 100;
            break;
        }
        case 340 : 
        {
            finalStatus = 300;
            break;
        }
        case 410 : 
        {
            finalStatus = 600;
            break;
        }
        case 420 : 
        {
            finalStatus = 500;
            break;
        }
        case 430 : 
        {
            finalStatus = 700;
            break;
        }
        // The empty default leaves finalStatus at -1.
        default: {};
        }
        return finalStatus;
    }    
    
    /**
     * Shows the raw numeric code when no context is available to translate it.
     */
    public static String toString(PmContext pmContext, PmLifeCycleEvent lcEvent)
    {
    	// lcEvent is read on both branches, so it must not be null; with a context, the code is
    	// passed to the context's lifecycle-event translator and its fromCode result is shown
    	// instead of the number.
    	String code = pmContext == null
    		? String.valueOf(lcEvent.getEventCode())
    		: pmContext.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_EVENT).fromCode(lcEvent.getEventCode());
        // Source and data are formatted with %s, so a null source or null data prints as "null".
        return String.format("LifeCycleEvent[code:%s, source: %s, data: %s]",
        		code,
                lcEvent.getSource(),
                lcEvent.getData());
    }    
    

    
    /**
     * Immutable lifecycle event; statuses and priority are fixed at construction by the factory.
     */
    private static class IpmLifeCycleEventImpl extends IpmObjectEventAbstract<PmWorkUnit> implements IpmLifeCycleEvent
    {
        private static final long serialVersionUID = 1L;

        /**
         * All four values are final and set only in the constructor, so an event cannot change
         * after the factory returns it.
         */
        private final short m_newStatus;
        private final short m_previousStatus;
        private final short m_priority;
        private final short m_transitioningStatus;

        IpmLifeCycleEventImpl(int eventCode, PmWorkUnit source, short previousStatus, short newStatus, short priority
        , short transitionStatus, Object eventData)
        {
            // Code, source and data go to the superclass; only the statuses and priority are held
            // in this class.
            super(eventCode, source, eventData);
            m_newStatus = newStatus;
            m_previousStatus = previousStatus;
            m_priority = priority;
            m_transitioningStatus = transitionStatus;
            
        }

        /**
         * Every event of this class reports LIFECYCLE, whatever its code.
         */
        public PmObjectEvent.Type getEventType()
        {
            return PmObjectEvent.Type.LIFECYCLE;
        }
        
        public short getNewStatus()
        {
            return m_newStatus;
        }

        public short getPreviousStatus()
        {
            return m_previousStatus;
        }
        
        public short getTransitioningStatus()
        {
            return m_transitioningStatus;
        }
        
        public short getPriority()
        {
            return m_priority;
        }
        
        @Override
        public String toString() 
        {
            // No context is available here, so the code is printed as a number.
            return IpmLifeCycleEventFactory.toString(null, this);
        }
    }
}
