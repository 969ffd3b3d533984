package com.tibco.pvm.api;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;

/**
 * Interface to identify persistent PVM object
 */
public interface PmId {
    /**
     * Virtual primary id value is used by the PMID generator if you decide to create
     * a virtual primary id for a nonexisting logical model object (i.e. object which exists
     * only in memory).
     * <p>
     * Negative values are intentional. In case you create a real primary id (a nonnegative PMID
     * value uniquely identifying an object), the PVM nextId() function will ensure that the next
     * nonnegative primary id value it returns will be greater than the specified real primary id.
     */
	long VIRTUAL_PRIMARY_ID = -1L;
	
    /**
     * Retrieve owning object space of the object
     * @return object space containing for this object
     */
    PmObjectSpace getObjectSpace();

    /**
     * Retrieve primary id of the owner process. For a process this is its own primary id.
     * @return primary id of owner process
     */
    long getOwnerId();

    /**
     * Retrieve primary id of the object within its object space
     * @return primary id of the object within its object space
     */
    long getPrimaryId();
    
    /**	
     * does the best for generating URI for PVM resource, so that you can
     * persist it on application storage, so that next time when app gets
     * redeployed first it wakes PVM, then using the persisted URI it gets
     * PVM resource object directly. 
     */
    public String getURIPrefix();

    /**
     * Retrieve string URI for the object within owning engine. Good for external persistence
     * @return string URI for the object within owning engine. Good for external persistence
     * @deprecated use {@link #getURI(PmContext)}
     */
    @Deprecated
    String getURI();

    /**
     * Retrieve string URI for the object within owning engine. Good for external persistence
	 * @param context application's PVM wakeup arguments (<code>null</code> to use default values: MAIN_MODULE, MAIN_MODULE_VERSION). 
     * @return string URI for the object within owning engine. Good for external persistence
     */
    String getURI(PmContext context);
}
