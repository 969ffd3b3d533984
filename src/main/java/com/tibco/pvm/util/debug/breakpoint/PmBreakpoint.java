package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.io.Serializable;

/**
 * PmBreakpoints are owned by the PmBreakpointManager. Each object owned by the 
 * breakpoint manager has sufficient state to be matched against a stop point.
 */
public interface PmBreakpoint extends Serializable {

	/**
	 * @return The work unit target of the break point
	 */
	public PmWuId getWorkUnitId();
	
	/**
	 * @return The event type target of the break point
	 */
	public PmObjectEvent.Type getEventType();
	
	/**
	 * Boxed, so it may be null.
	 */
	public Integer getEventCode();
	
	/**
	 * @return Whether the break point entry, exit, or both should enter.
	 */
	public PmBreakWhen getWhen();

	/**
	 * User defined additional info
	 * @return additionalInfo Object
	 */
	public Object getAdditionalInfo();

	/**
	 * The user has the option of putting anything in the additional info, 
	 * so long as it doesn't have nonserializable references.  
	 * @param additionalInfo
	 */
	public void setAdditionalInfo(Object additionalInfo);

	/**
	 * The parent process of the work unit target of the break point.
	 */
	public PmWuId getParentProcessId();

	/**
	 * @param parentProcessId
	 */
	public void setParentProcessId(PmWuId parentProcessId);
	
	/**
	 * When true, only process work units are matched, as in IpmMatch when onlyMatchProcess is set.
	 */
	public boolean onlyBreakOnProcess();
	
	/**
	 * The stop type of a break point controls the life of the break point.
	 */
	StopType getStopType();

    /**
     * PERMANENT and ONE_RUN decide how long a breakpoint lasts.
     */
    public static enum StopType {
    	PERMANENT,
    	
    	ONE_RUN
    }
    
    boolean isEnabled();

    void setEnabled(boolean enabled);
    
    void setName(String name);
    public String getName();

	/**
	 * Determines whether the given breakpoint matches the specification of this one.
	 * @param breakpoint
	 * @param onlyMatchProcess
	 */
	boolean matchesSpecification(PmBreakpoint breakpoint, boolean onlyMatchProcess);

}
