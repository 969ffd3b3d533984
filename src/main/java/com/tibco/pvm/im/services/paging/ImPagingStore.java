/*
 * Backing store for paged process data; processDeleted calls delete for any process that was ever
 * paged out.
 */
package com.tibco.pvm.im.services.paging;

public interface ImPagingStore {

   public void pageOut( ImPageable pageable );
   public void delete( ImPageable pageable );

   public void pageIn( ImPageable pageable ); 

}
