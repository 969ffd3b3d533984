package com.tibco.pvm.im.services.paging;

/**
 * Object used internally during paging.
 * Objects in a paged state reference an ImPagedDataProvider instance
 * for reading back their data.
 */
public interface ImPagedDataProvider  {
   /**
    * Returns the stored data for the given object; markedPagedIn then records that it has been
    * read back.
    */
   public Object getPagedData(ImPageable pageable);
   public void markedPagedIn(ImPageable pageable);
}
