/*
 * Routes process lifecycle events to one paging manager per module, keyed by the module's primary
 * id, which equals the owner id in each process instance id. A manager is created when a module's
 * max-jobs setting gets a value, with its type chosen by the module's paging strategy. Clearing
 * that setting removes and releases the manager. Paging is switched on only by setPagingStore,
 * which must run before initialize so the shared ImProcessPager is built with the store. start,
 * stop, suspend and resume forward to that pager. Events are ignored when paging is off or the
 * module has no manager.
 */
package com.tibco.pvm.im.services.paging;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.module.IpmLocalSettingsListener;
import com.tibco.pvm.infra.util.module.IpmLocalSettingsManager;
import com.tibco.pvm.services.paging.PmPagingListener;
import com.tibco.pvm.services.paging.PmPagingStrategy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

public class ImPagingServiceImpl extends IpmSystemServiceAbstract
                                 implements ImPagingService,
                                            IpmInitializeAware,
                                            IpmLocalSettingsListener {

   /**
    * putIfAbsent on this concurrent map settles two threads creating a manager for the same module
    * at once.
    */
   private final ConcurrentMap<Long, ImPagingManager> managers;
   private ImPagingStore pagingStore;
   private ImProcessPager processPager;
   /**
    * This flag is set only by setPagingStore; while it is false processPager stays null, so every
    * method that uses the pager checks it first.
    */
   private boolean pagingEnabled;

   private Logger logger;

   public ImPagingServiceImpl( IpmLocalSettingsManager localSettingsManager ) {
      super( "PagingService" );
      this.managers = new ConcurrentHashMap<Long, ImPagingManager>();
      localSettingsManager.addLocalSettingsListener( this );
   }

   public void setPagingStore( ImPagingStore pagingStore ) {
      this.pagingStore = pagingStore;
      pagingEnabled = true;
   }

   @Override
   public void initialize( PmContext context, IpmSettingsManager settings ) {
      logger = context.getSysContext().getLogger();
      if ( pagingEnabled ) {
         // The pager's pool size comes from the system settings, and the pager exists only if a
         // store was set beforehand.
         processPager = new ImProcessPager( pagingStore, settings.getSystemSettings().getPagingPoolSize() );
      }
   }

   @Override
   protected void _start( PmContext pContext ) {
      if ( pagingEnabled ) {
         processPager.start( pContext );
      }
   }

   @Override
   protected void _stop( PmContext pContext ) {
      if ( pagingEnabled ) {
         processPager.stop( pContext );
      }
   }

   @Override
   protected void _suspend( PmContext pContext ) {
      if ( pagingEnabled ) {
         processPager.suspend();
      }
   }

   @Override
   protected void _resume( PmContext pContext ) {
      if ( pagingEnabled ) {
         processPager.resume();
      }
   }

   /**
    * This depends on initialize having run, since processPager is created there.
    */
   public void setPagingListener( PmPagingListener listener ) {
      if ( pagingEnabled ) {
         processPager.setPagingListener( listener );
      }
   }

   /**
    * A null value removes the module's manager and releases it, which pages its paged-out
    * processes back in. A number updates the existing manager, or else builds one for the module's
    * strategy. If another thread stored a manager first, putIfAbsent returns that one, the new one
    * is dropped, and the existing one gets the new limit.
    */
   public void updateMaxJobs( PmModule module, Integer newMaxJobs ) {
      Long moduleId = module.getId().getPrimaryId();
      ImPagingManager manager;
      if ( newMaxJobs == null ) {
         manager = managers.remove( moduleId );
         if ( manager != null ) {
            manager.release();
         }
      }
      else {
         manager = managers.get( moduleId );
         if ( manager == null ) {
            PmPagingStrategy strategy = module.getLocalSettings( null ).getPagingStrategy();
            ImPagingManager newHolder;
            switch ( strategy ) {
               case PAGE_ON_IDLE:
                  newHolder = new ImPagingManagerOnIdle( newMaxJobs, processPager, logger );
                  break;
               case PAGE_ON_DELETE:
                  newHolder = new ImPagingManagerOnDel( newMaxJobs, processPager, logger );
                  break;
               default:
                  // shouldn't get here ..
                  throw new UnsupportedOperationException();
            }
            manager = managers.putIfAbsent( moduleId, newHolder );
            if ( manager != null ) {
               manager.setMaxJobs( newMaxJobs );
            }
         }
         else {
            manager.setMaxJobs( newMaxJobs );
         }
      }
   }

   /**
    * Replaces the module's manager with one for the new strategy that keeps the old maxJobs, and
    * the new manager starts with empty queues. When the module had no manager, nothing is created.
    * A value that is not a PmPagingStrategy leaves the module with no manager.
    */
   public void updatePagingStrategy( PmModule module, Object value ) {
      Long moduleId = module.getId().getPrimaryId();
      ImPagingManager manager = managers.remove( moduleId );
      if ( manager != null && value instanceof PmPagingStrategy ) {
         int maxJobs = manager.getMaxJobs();
         ImPagingManager newHolder;
         switch ( (PmPagingStrategy) value ) {
            case PAGE_ON_IDLE:
               newHolder = new ImPagingManagerOnIdle( maxJobs, processPager, logger );
               break;
            case PAGE_ON_DELETE:
               newHolder = new ImPagingManagerOnDel( maxJobs, processPager, logger );
               break;
            default:
               // shouldn't get here ..
               throw new UnsupportedOperationException();
         }
         managers.putIfAbsent( moduleId, newHolder );
      }
   }

   @Override
   public void processCreated( PmProcessInstance instance ) {
      if ( !pagingEnabled ) {
         return;
      }
      // The owner id of a process instance's id is the module primary id that serves as the map
      // key.
      Long moduleId = instance.getId().getOwnerId();
      ImPagingManager holder = managers.get( moduleId );
      if ( holder != null ) {
         // Instances that reach here must implement ImPageable, or the cast throws
         // ClassCastException.
         holder.processCreated( (ImPageable) instance );
      }
   }

   @Override
   public void processScheduled( PmProcessInstance instance ) {
      if ( !pagingEnabled ) {
         return;
      }
      Long moduleId = instance.getId().getOwnerId();
      ImPagingManager holder = managers.get( moduleId );
      if ( holder != null ) {
         holder.processScheduled( (ImPageable) instance );
      }
   }

   @Override
   public void processReleased( PmProcessInstance instance ) {
      if ( !pagingEnabled ) {
         return;
      }
      Long moduleId = instance.getId().getOwnerId();
      ImPagingManager holder = managers.get( moduleId );
      if ( holder != null ) {
         holder.processReleased( (ImPageable) instance );
      }
   }

   @Override
   public void processDeleted( PmProcessInstance instance ) {
      if ( !pagingEnabled ) {
         return;
      }
      Long moduleId = instance.getId().getOwnerId();
      ImPagingManager holder = managers.get( moduleId );
      ImPageable process = (ImPageable) instance;
      if ( holder != null ) {
         holder.processRemoved( process );
      }
      // Stored paging data is deleted whenever the process was ever paged out, even if its module
      // no longer has a manager.
      if ( process.hasBeenPagedOut() ) {
         pagingStore.delete( process );
      }
   }

   @Override
   public void onSettingChanged( PmModule module, String key, Object value ) {
      // Only an Integer or null changes max jobs; a value of any other type is ignored.
      if ( "$PVM_MAX_JOBS".equals( key ) ) {
         if ( value instanceof Integer || value == null ) {
            updateMaxJobs( module, (Integer) value );
         }
      }
      else if ( "$PVM_PAGING_STRATEGY".equals( key ) ) {
         updatePagingStrategy( module, value );
      }
   }

   public Priority getInitializationPriority() {
      return Priority.NORMAL;
   }
}
