package com.tibco.pvm.api.engine.util;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * Decides how the engine reacts to a fault raised while it processes a work unit.
 */
public interface PmEngineFaultHandler {

	/**
	 * Constants for the actions to take when a fault occurs 
	 * 
	 *
	 */
	public enum FaultAction { 
		
		/**
		 * Fail the work unit as a result of this fault
		 */
		FAIL,
		
		/**
		 * Halt the work unit as a result of this fault
		 */
		HALT, 
		
		/**
		 * Continue processing the work unit as if nothing happened
		 */
		PROCEED, 
		
		/**
		 * Retry the current processing step, this corresponds to a re-delivery of the
		 * message for the given transition
		 */
		RETRY, 
		
		/**
		 * Suspend the work unit as a result of this fault
		 */
		SUSPEND};
	
	/**
	 * Called when a fault occurs to determine what action to take
	 * @param opCtx the context
	 * @param fault the fault
	 * @param workUnit the work unit
	 * @param event the current event being processed (null when event wasn't the cause of the fault)
	 * @return the action to use
	 */
	FaultAction onFault(PmContext opCtx, PmEngineFault fault, PmWorkUnit workUnit, PmObjectEvent event);
}
