package com.tibco.pvm.im.services.paging;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;

/*
 * Internal interface to support paging.
 */
public  interface ImPageable {
   /**
    * Inbound states are 1 and 2 and outbound states are 11 and 12, which keeps the two directions
    * apart by value.
    */
   public static final int STATUS_IDLE = 0;
   public static final int STATUS_PAGE_IN = 1;
   public static final int STATUS_PAGING_IN = 2;
   public static final int STATUS_PAGE_OUT = 11;
   public static final int STATUS_PAGING_OUT = 12;
   
   public PmWuId getId();
   public long getProcessId();
   /**
    * Page out object.
    * @param context the process context
    * @return a paged data object to be persisted
    */
   public Object pageOutData( PmContext context );
   /**
    * Page in the object, reading its data from the given provider.
    * @param context the process context
    * @param dataProvider the provider of the paged data
    */
   public boolean  pageInData( PmContext context, ImPagedDataProvider dataProvider );
   /**
    * Attempt to page in the object.
    * @param context the process context
    * @param pagedData the paged data
    * @return true if pageIn was successfully performed, false otherwise
    */
   public boolean  pageInData( PmContext context, Object pagedData );
   /**
    * True if the object was ever paged out; the service then deletes its stored page on removal.
    */
   public boolean hasBeenPagedOut();
   /**
    * isPagedOut is the settled state and isPagingOut the transition; managers skip objects that
    * are still paging out.
    */
   public boolean isPagedOut();
   public boolean isPagingOut();
   
   public boolean hasWork();
   public int getPagingStatus();
   /**
    * Returns a boolean, presumably so a caller can learn whether the change was accepted.
    */
   public boolean setPagingStatus( int status );
   public void reschedule( PmContext context );
   public void released();
   public void pageInProcessScheduled();

}
