/*
 * Limits the active process instances of a module to maxJobs, evicting idle ones first and paging
 * back in those that have work. Processes are tracked in four FIFO queues: active or paged out,
 * each split by whether the process has work. Every method moves processes between these queues
 * while holding one shared lock. Creation and scheduling claim an active slot, taking it from an
 * idle active process when the limit is reached. Release marks an active process idle, and removal
 * frees a slot for the oldest paged-out process with work. ImProcessPager does the paging, and
 * pageIn acts only on processes that report work and are still paged out.
 */
package com.tibco.pvm.im.services.paging;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;

public class ImPagingManagerOnIdle implements ImPagingManager {
   // 1. Active with work
   private final Queue<ImPageable> activeWithWork;
   // 2. Active without work
   private final Queue<ImPageable> activeWithoutWork;
   // 3. Paged out with work
   private final Queue<ImPageable> pagedOutWithWork;
   // 4. Paged out without work 
   private final Queue<ImPageable> pagedOutWithoutWork;
   /**
    * This lock guards the four queues and every write to maxJobs; getMaxJobs reads without it.
    */
   private final Object lock;
   private final ImProcessPager processPager;
   private final Logger logger;
   /**
    * The active count is activeWithWork plus activeWithoutWork, and every admission compares that
    * sum against this value.
    */
   private int maxJobs;

   ImPagingManagerOnIdle( final int maxJobs, final ImProcessPager processPager, Logger logger ) {
      this.lock = new Object();
      this.maxJobs = Integer.MAX_VALUE;
      this.maxJobs = maxJobs;
      this.processPager = processPager;
      this.logger = logger;
      activeWithWork = new LinkedList<ImPageable>();
      activeWithoutWork = new LinkedList<ImPageable>();
      pagedOutWithWork = new LinkedList<ImPageable>();
      pagedOutWithoutWork = new LinkedList<ImPageable>();
   }

   @Override
   public void setMaxJobs( int maxJobs ) {
      synchronized ( lock ) {
         this.maxJobs = maxJobs;
      }
   }

   @Override
   public int getMaxJobs() {
      return maxJobs;
   }

   /**
    * Raising maxJobs to Integer.MAX_VALUE first means later events always find room. pageIn only
    * brings back processes that report work, and any others stay paged out but are no longer
    * tracked once the queues are cleared.
    */
   @Override
   public void release() {
      synchronized ( lock ) {
         maxJobs = Integer.MAX_VALUE;
         for ( ImPageable process : pagedOutWithWork ) {
            pageIn( process );
         }
         for ( ImPageable process : pagedOutWithoutWork ) {
            pageIn( process );
         }
         activeWithWork.clear();
         activeWithoutWork.clear();
         pagedOutWithWork.clear();
         pagedOutWithoutWork.clear();
      }
   }  

   /**
    * Example with maxJobs 2, activeWithWork [A] and activeWithoutWork [B]: creating C finds the
    * sum 2, which is not below 2. B is paged out into pagedOutWithoutWork, and with
    * pagedOutWithWork empty, C stays active, giving [A, C]. Had pagedOutWithWork held a process D,
    * D would be paged in and take the slot, and C would be paged out to the tail of
    * pagedOutWithWork.
    */
   @Override
   public void processCreated( ImPageable process ) {
      if ( logger.isDebugEnabled() ) {
         logger.debug( "PageOnIdle: Process created" );
      }
      synchronized ( lock ) {
         if ( activeWithWork.size() + activeWithoutWork.size() < maxJobs ) {
            if ( logger.isDebugEnabled() ) {
               logger.debug( "PageOnIdle: create process, available space, so move add to active with work" );
            }
            if ( !activeWithWork.contains( process ) ) {
               activeWithWork.offer( process );
            }
         }
         else {
            if ( logger.isDebugEnabled() ) {
               logger.debug( "PageOnIdle: create process, reached max jobs, so we need to page something out" );
            }
            // With no idle active process to evict, the newcomer itself is paged out and joins the
            // tail of pagedOutWithWork.
            if ( activeWithoutWork.isEmpty() ) {
               if ( logger.isDebugEnabled() ) {
                  logger.debug( "PageOnIdle: create process, nothing active without work to page-out, so page-out new process" );
               }
               if ( ! pagedOutWithWork.contains( process ) ) {
                  processPager.pageOutProcess( process );
                  pagedOutWithWork.offer( process );
               }
            }
            else {
               if ( logger.isDebugEnabled() ) {
                  logger.debug( "PageOnIdle: create process, page-out something active without work" );
               }
               ImPageable toPageOut = activeWithoutWork.poll();
               if ( ! pagedOutWithoutWork.contains( process ) ) {
                  processPager.pageOutProcess( toPageOut );
                  pagedOutWithoutWork.offer( toPageOut );
               }
               ImPageable toPageIn = pagedOutWithWork.poll();
               if ( toPageIn == null ) {
                  if ( logger.isDebugEnabled() ) {
                     logger.debug( "PageOnIdle: create process, nothing page-out with work, so leave process active" );
                  }
                  if ( ! activeWithWork.contains( process ) ) {
                     activeWithWork.offer( process );
                  }
               }
               else {
                  if ( logger.isDebugEnabled() ) {
                     logger.debug( "PageOnIdle: create process, page-in from paged-out with work, and page-out process" );
                  }
                  boolean isPagedIn = pageIn( toPageIn );
                  // The contains check tests the new process but queues toPageIn; toPageIn is
                  // queued as active only if pageIn actually ran.
                  if ( ! activeWithWork.contains( process ) && isPagedIn ) {
                     activeWithWork.offer( toPageIn );
                  }
                  // A process that pageIn skipped, because it reported no work or was no longer
                  // paged out, is parked in pagedOutWithoutWork instead.
                  if ( ! isPagedIn && ! pagedOutWithoutWork.contains( toPageIn ) ) {
                     pagedOutWithoutWork.offer( toPageIn );
                  }
                  processPager.pageOutProcess( process );
                  if ( ! pagedOutWithWork.contains( process ) ) {
                     pagedOutWithWork.offer( process );
                  }
               }
            }
         }
      }
   }

   /**
    * Returns false only when the process is paging out, or must stay paged out for lack of room. A
    * paged-out process admitted below the limit returns true even if pageIn did nothing.
    */
   @Override
   public boolean processScheduled( ImPageable process ) {
      if ( logger.isDebugEnabled() ) {
         logger.debug( "PageOnIdle: Process scheduled" );
      }
      synchronized ( lock ) {
         // if paging out, let it complete and do not page in
         if ( process.isPagingOut() ) {
            if ( logger.isDebugEnabled() ) {
               logger.debug( "PageOnIdle: Process is already paging out." );
            }
            return false;
         }
         if ( process.isPagedOut() ) {
            // Below the limit the process leaves whichever paged-out queue holds it and is paged
            // in, without evicting anyone. remove returns false when the process is absent, so the
            // second queue is tried only then.
            if ( activeWithWork.size() + activeWithoutWork.size() < maxJobs ) {
               if ( logger.isDebugEnabled() ) {
                  logger.debug( "PageOnIdle: paged-out process, less than max jobs so page-in" );
               }
               if ( !pagedOutWithoutWork.remove( process ) ) {
                  pagedOutWithWork.remove( process );
               }
               boolean isPagedIn = pageIn( process );
               if ( ! activeWithWork.contains( process ) && isPagedIn ) {
                  activeWithWork.offer( process );
               }
               return true;
            }
            else {
               return pageInIfSpace( process );
            }
         }
         else {
            // if in activeWithWork, then 'remains' active with Work
            if ( activeWithWork.contains( process ) ) {
               if ( logger.isDebugEnabled() ) {
                  logger.debug( "PageOnIdle: paged-in process scheduled" );
               }
               return true;
            }
            else {
               if ( logger.isDebugEnabled() ) {
                  logger.debug( "PageOnIdle: paged-in process (active without work) scheduled" );
               }
               // An idle active process that is scheduled again moves back to activeWithWork
               // without any paging.
               if ( activeWithoutWork.remove( process ) ) {
                  if ( ! activeWithWork.contains( process ) ) {
                     activeWithWork.offer( process );
                  }
                  return true;
               }
               else {
                  if ( logger.isDebugEnabled() ) {
                     logger.debug( "PageOnIdle: paged-in process neither active with work nor active witjout work" );
                  }
                  // this should not happen, but hack it anyway
                  return true;
               }
            }
         }
      }
   }

   /**
    * Used when the limit is reached. If an idle active process exists, the oldest one is paged out
    * into pagedOutWithoutWork and the candidate takes its slot. If none exists, the candidate
    * stays paged out and false is returned. In that case a candidate found in pagedOutWithoutWork
    * moves to the head of pagedOutWithWork, so the next freed slot goes to it; one already in
    * pagedOutWithWork keeps its place.
    */
   private boolean pageInIfSpace( ImPageable candidate ) {
      if ( activeWithoutWork.isEmpty() ) {
         if ( logger.isDebugEnabled() ) {
            logger.debug( "PageOnIdle: paged-out process, no space so leave paged-out" );
         }
         if ( pagedOutWithoutWork.remove( candidate ) ) {
            // place it at the head of the paged-out-with-work queue
            ((LinkedList<ImPageable>) pagedOutWithWork).add( 0, candidate );
         }
         return false;
      }
      else {
         pagedOutWithoutWork.remove( candidate );
         pagedOutWithWork.remove( candidate );
         if ( logger.isDebugEnabled() ) {
            logger.debug( "PageOnIdle: paged-out process, page-in from paged-out with work" );
         }
         ImPageable toPageOut = activeWithoutWork.poll();
         if ( toPageOut != null ) {
            processPager.pageOutProcess( toPageOut );
            if ( ! pagedOutWithoutWork.contains( toPageOut ) ) {
               pagedOutWithoutWork.offer( toPageOut );
            } 
         }
         boolean isPagedIn = pageIn( candidate );
         if ( ! activeWithWork.contains( candidate ) && isPagedIn ) {
            activeWithWork.offer( candidate );
         }
         return true;
      }
   }


   /**
    * Moves a process from activeWithWork to activeWithoutWork, which makes it a candidate for
    * eviction when the limit is hit. Processes that are paging out or paged out, and those not in
    * activeWithWork, are left where they are.
    */
   @Override
   public void processReleased( ImPageable instance ) {
      if ( logger.isDebugEnabled() ) {
         logger.debug( "PageOnIdle: Process released" );
      }
      synchronized ( lock ) {
         if ( instance.isPagingOut() || instance.isPagedOut()  ) {
            return;
         }
         if ( activeWithWork.remove( instance ) ) {
            if ( ! activeWithoutWork.contains( instance ) ) {
               activeWithoutWork.offer( instance );
            }
         }
      }
   }

   /**
    * The process is removed from all four queues because the caller does not say which one holds
    * it; then at most one paged-out process with work may use the freed slot.
    */
   @Override
   public void processRemoved( ImPageable process ) {
      if ( logger.isDebugEnabled() ) {
         logger.debug( "PageOnIdle: Process deleted" );
      }
      synchronized ( lock ) {
         pagedOutWithoutWork.remove( process );
         pagedOutWithWork.remove( process );
         activeWithoutWork.remove( process );
         activeWithWork.remove( process );
         pageInPagedOutWithWork();
      }
   }

   /**
    * Does nothing while the limit is still reached; otherwise only the head of pagedOutWithWork is
    * considered, so each removal admits at most one process.
    */
   private void pageInPagedOutWithWork() {
      if ( activeWithWork.size() + activeWithoutWork.size() >= maxJobs ) {
         return;
      }
      ImPageable toPageIn = pagedOutWithWork.poll();
      if ( toPageIn != null ) {
         if ( logger.isDebugEnabled() ) {
            logger.debug( "PageOnIdle: page-in paged-out process with work" );
         }
         boolean isPagedIn = pageIn( toPageIn );
         if ( ! activeWithWork.contains( toPageIn )  && isPagedIn ) {
            activeWithWork.offer( toPageIn );
         }
         if ( ! isPagedIn && ! pagedOutWithoutWork.contains( toPageIn ) ) {
            pagedOutWithoutWork.offer( toPageIn );
         }
      }
   }

   /**
    * Calls the pager only when the process has work and is still paged out, and reports whether it
    * did. Callers treat false as a reason to keep the process out of the active queues.
    */
   private boolean pageIn( ImPageable process ) {
      if ( process.hasWork() && process.isPagedOut() ) {
         processPager.pageInProcess( process );
         return true;
      }
      return false;
   }
}
