/*
 * Limits how many process instances of a module stay active. It pages processes out when they are
 * created and pages one back in only when an active process is removed. An active list and a FIFO
 * queue of paged-out processes each use their own monitor, and ImProcessPager does the actual
 * paging. Scheduling and release events do nothing here.
 */
package com.tibco.pvm.im.services.paging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;

public class ImPagingManagerOnDel implements ImPagingManager {

   private final ImProcessPager processPager;
   private final Object lock;
   List<ImPageable> activeProcesses;
   Queue<ImPageable> pagedOutProcesses;
   private final Logger logger;
   /**
    * A value of -1 turns off tracking in processCreated, so those creations are neither counted
    * nor paged out.
    */
   private int maxJobs;

   ImPagingManagerOnDel( final int maxJobs, final ImProcessPager processPager, Logger logger ) {
      this.lock = new Object();
      this.maxJobs = -1;
      this.maxJobs = maxJobs;
      this.processPager = processPager;
      this.logger = logger;
      activeProcesses = new ArrayList<ImPageable>();
      pagedOutProcesses = new LinkedList<ImPageable>();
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

   @Override
   public void release() {
      // Only the paged-out queue is drained here; the active list keeps its entries.
      synchronized ( pagedOutProcesses ) {
         // Pages everything back in and empties the queue.
         for ( ImPageable process : pagedOutProcesses ) {
            processPager.pageInProcess( process );
         }
         pagedOutProcesses.clear();
      }
   }

   @Override
   public void processCreated( ImPageable process ) {
      if ( maxJobs == -1 ) {
         return;
      }
      // This size check runs under the list lock, so two concurrent creations cannot both pass it
      // and exceed maxJobs.
      synchronized ( activeProcesses ) {
      if ( activeProcesses.size() >= maxJobs ) {
         pageOutOneFor( process, activeProcesses );
      }
      else {
         synchronized ( activeProcesses ) {
            activeProcesses.add( process );
         }
      }
      }
   }

   /**
    * This runs with the active-list lock already held by processCreated, so the queue lock is
    * always taken inside the list lock, never the other way round.
    */
   private void pageOutOneFor( ImPageable newInstance, List<ImPageable> activeInstances ) {
      ImPageable toPageOut;
      synchronized ( activeInstances ) {
         toPageOut = selectToPageOut( newInstance, activeInstances );
         if ( toPageOut != newInstance ) {
            activeInstances.remove( toPageOut );
            activeInstances.add( newInstance );
         }
      }
      if ( logger.isTraceEnabled() ) {
         logger.trace( "PagingService: Paging-Out Process: " + toPageOut.getId().getURI() ); 
      }
      synchronized ( pagedOutProcesses ) {
         // The queue is FIFO, so the process paged out first is the first one processRemoved pages
         // back in.
         pagedOutProcesses.offer( toPageOut );
         processPager.pageOutProcess( toPageOut );
      }
   }

   @Override
   public boolean processScheduled( ImPageable process ) {
      return false;
   }

   @Override
   public void processReleased( ImPageable instance ) { }

   @Override
   public void processRemoved( ImPageable instance ) {
      if ( logger.isTraceEnabled() ) {
         logger.trace( "PagingService: Looking for process to page-in" );
      }
      // Only removing an active process frees a slot; a process that is paged out is just taken
      // off the queue in the else branch.
      if ( !instance.isPagedOut() ) {
         try {
            ImPageable toPageIn;
            int count = 0;
            synchronized ( pagedOutProcesses ) {
               toPageIn = pollPagedOut( pagedOutProcesses );
            }
            // retry a few times before giving up
            while ( toPageIn == null ) {
               if ( count < 3 ) {
                  synchronized ( pagedOutProcesses ) {
                     toPageIn = pollPagedOut( pagedOutProcesses );
                  }
                  if ( toPageIn == null ) {
                     try {
                        Thread.sleep( 200 );
                        ++count;
                     }
                     catch ( InterruptedException e ) { Thread.currentThread().interrupt(); ++count; }
                  }
               }
               else {
                  if ( logger.isTraceEnabled() ) {
                     logger.trace( "PagingService: No process to page-in" );
                  }
                  return;
               }
            }
            if ( logger.isTraceEnabled() ) {
               logger.trace( "PagingService: Paging-in Process: " + toPageIn.getId().getURI() );
            }
            // The process is added to the active list before the pager runs, under the list lock,
            // so a concurrent processCreated sees the slot as taken.
            synchronized ( activeProcesses ) {
               activeProcesses.add( toPageIn );
               processPager.pageInProcess( toPageIn );
            }
         }
         finally {
            // The finally block drops the removed instance from the active list even when nothing
            // was paged in and the loop returned early.
            synchronized ( activeProcesses ) {
               activeProcesses.remove( instance );
            }
         }
      }
      else {
         synchronized ( pagedOutProcesses ) {
            pagedOutProcesses.remove( instance );
         }
      }
   }

   /**
    * This returns the new instance, so in pageOutOneFor the swap branch never runs: the newcomer
    * is always the one paged out, and the active list is left unchanged.
    */
   private ImPageable selectToPageOut( ImPageable newInstance, List<ImPageable> activeInstances ) {
      return newInstance;
   }

   private ImPageable pollPagedOut( Queue<ImPageable> pagedOutInstances ) {
      return pagedOutInstances.poll();
   }

}
