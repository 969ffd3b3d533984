package com.tibco.pvm.api;

import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.session.PmContext;

/**
 *  This represents a generic link in the process model. A standard link connects two tasks
 *  and possibly imposes restrictions on their dynamic behavior on execution.
 *  <p>
 *  The link is more lightweight than {@link PmTask} but: 
 *  <li> Links dont have behavior associated with them
 *  <li> All links of a single process are in flat structure. (PVM does not support a concept of link inside a task.)  
 *  <li> Links promote fine tuning of the execution model without explicit programming
 *  <li> Links can be easily disabled as needed
 *  <li> Links enable association of special link classes, which can impose restrictions on task connectivity and link behavior 
 */
public interface PmLink extends PmControl {
	
	/**
	 * Obtains the source (from) task of this link. 
	 * @return source (from) task of this link 
	 */
	PmTask getFromTask(PmContext context);
	
	/**
	 * Obtains the target (to) task of this link.
	 */
	PmTask getToTask(PmContext context);
	
    /**
     * Tells whether execution may fan out from this link to more than one successor.
     */
    boolean mayHaveMultipleSuccessors(PmContext context);
    /**
     * Tells whether this link may be joined from more than one predecessor, for example a merge
     * point.
     */
    boolean mayHaveMultiplePredecessors(PmContext context);
    
    /**
     * Obtains the link class (linkcls) of this link. 
     * @return the link class (linkcls)
     */
    PmLinkClass getLinkClass();

	/**
	 * Returns the definition-side link this one was instantiated from.
	 */
	public PmLink getPrototype(PmContext context);

}
