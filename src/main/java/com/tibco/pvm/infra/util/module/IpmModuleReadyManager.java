/*
 * Tracks which modules are ready by keeping their primary ids in a concurrent map, where presence
 * means ready. setModuleReady adds or removes the id and runs a protected hook while holding LOCK,
 * then notifies listeners outside the lock from a copy of the list. removeModule drops the id and
 * runs its own hook but notifies no listener. The three hooks do nothing here and can be
 * overridden by subclasses.
 */
package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class IpmModuleReadyManager
{
   private final Logger logger;
   /**
    * Only Boolean.TRUE is ever stored; readiness is tested by key presence.
    */
   private final Map<Long, Boolean> readyModules;
   private final List<IpmModuleReadyListener> listeners;

   /**
    * Protected so subclasses can guard their own state with the same monitor that wraps the hooks.
    */
   protected final Object LOCK = new Object();

   public IpmModuleReadyManager(Logger sysLogger)
   {
      logger = sysLogger;
      readyModules = new ConcurrentHashMap<Long, Boolean>();
      listeners = new ArrayList<IpmModuleReadyListener>();
   }

   public void clear()
   {
      this.readyModules.clear();
      synchronized(LOCK)
      {
         this.listeners.clear();
      }
   }

   public void removeModule(PmContext context, long moduleId)
   {
      if (logger.isTraceEnabled())
      {
          logger.trace(String.format("Removing Module '%s' from ReadyManager",moduleId));
      }

      synchronized(LOCK)
      {
         // The map change and the hook share one critical section, so the hook runs before another
         // change made under LOCK can start.
         readyModules.remove(moduleId);
         moduleRemoved(context,moduleId);
      }
   }

   public void removeModule(PmContext context, PmModule module)
   {
       long moduleId = (Long) module.getId().getPrimaryId();
       removeModule(context,moduleId);
   }

   public void setModuleReady(PmContext context, PmModule module, boolean isReady)
   {
       long moduleId = (Long) module.getId().getPrimaryId();

      if (isReady)
      {
          if (logger.isTraceEnabled())
          {
              logger.trace(String.format("Setting Module: %s - READY ",module));
          }

         // Set the module as being ready
         synchronized(LOCK)
         {
            readyModules.put(moduleId, Boolean.TRUE);
            moduleReady(context,module);
         }

         // Listeners run after LOCK is released, so a listener may observe a later state than the
         // one it is told about.
         notifyListeners(module, true);
      }
      else
      {
          if (logger.isTraceEnabled())
          {
              logger.trace(String.format("Setting Module: %s - NOT READY ",module));
          }

         // Mark the module as not ready
         synchronized(LOCK)
         {
            readyModules.remove(moduleId);
            moduleNotReady(context,module);
         }

         notifyListeners(module, false);
      }
   }

   /**
    * Called while LOCK is held, so an override that waits on another thread needing LOCK would
    * block both.
    */
   protected void moduleRemoved(PmContext context, long moduleId)
   {

   }

   protected void moduleReady(PmContext context, PmModule module)
   {

   }

   protected void moduleNotReady(PmContext context, PmModule module)
   {

   }

   public boolean isModuleReady(long moduleId)
   {
       // An id of -1 is always reported ready without consulting the map.
       if(moduleId == -1)
       {
           return true;
       }
       else
       {
           return (readyModules.containsKey(moduleId));
       }
   }

    public boolean isModuleReady(PmModule module)
    {
        // A null module is treated as ready, matching the -1 id case.
        if(module == null)
        {
            return true;
        }
        else
        {
            return (readyModules.containsKey((Long)module.getId().getPrimaryId()));
        }
    }

   private void notifyListeners(PmModule module, boolean ready)
   {
       // Iterates over a copy taken under LOCK, so a concurrent add or remove does not disturb
       // the iteration. Exceptions thrown by a listener are logged so the remaining listeners
       // still run.
       List<IpmModuleReadyListener> snapshot;
       synchronized(LOCK)
       {
          snapshot = new ArrayList<IpmModuleReadyListener>(listeners);
       }
       for(IpmModuleReadyListener listener : snapshot)
       {
          try
          {
              listener.onModuleReady(module, ready);
          }
          catch (Throwable t)
          {
              logger.warn(String.format("Module ready listener failed for module %s", module), t);
          }
       }
   }

   public void addModuleReadyListener(IpmModuleReadyListener listener)
   {
      synchronized(LOCK)
      {
         listeners.add(listener);
      }
   }

   public void removeModuleReadyListener(IpmModuleReadyListener listener)
   {
      synchronized(LOCK)
      {
         listeners.remove(listener);
      }
   }
}
