package com.tibco.pvm.im.services.paging;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.infra.services.paging.IpmPagingService;

/**
 * Service-level notifications keyed by PmProcessInstance; the implementation routes each one to
 * the manager of the instance's module.
 */
public interface ImPagingService
                 extends IpmPagingService {

   public void processCreated( PmProcessInstance process );

   /**
    * Notify the service that this process is now scheduled.
    * 
    * @param process
    */
   public void processScheduled( PmProcessInstance process );

   /**
    * Notify the service that this process is no longer scheduled.
    * 
    * @param process
    */
   public void processReleased( PmProcessInstance process );

   /**
    * Notify the service that this process has been deleted.
    */
   public void processDeleted( PmProcessInstance process );
}
