package com.tibco.pvm.im.services.paging;

/**
 * One manager exists per module; it limits how many process instances stay resident to maxJobs.
 */
public interface ImPagingManager {

   public void setMaxJobs( int maxJobs );

   public int getMaxJobs();

   public void release();

   public void processCreated( ImPageable processInstance );

   /**
    * Notify the service that this process is now scheduled.
    * 
    * @param processInstance
    */
   public boolean processScheduled( ImPageable processInstance );

   /**
    * Notify the service that this process is no longer scheduled.
    * 
    * @param processInstance
    */
   public void processReleased( ImPageable processInstance );

   /**
    * Called when a process is deleted, so the manager can free its slot and page another in.
    */
   public void processRemoved( ImPageable processInstance );

}
