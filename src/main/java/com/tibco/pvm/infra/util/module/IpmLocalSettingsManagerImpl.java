/*
 * Caches one local settings object per module, keyed by the module's primary id, and passes
 * setting changes on to registered listeners. A lookup that misses the cache asks the object
 * finder for the module and creates settings only if the module is found, while the loading
 * variant creates them from the given module directly. The object finder is assigned only in
 * initialize, so initialize must run before any lookup that misses the cache. Settings objects
 * created here call back settingChanged, which notifies listeners from a copy of the list.
 */
package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IpmLocalSettingsManagerImpl
        implements IpmInitializeAware, IpmLocalSettingsManager
{
   /**
    * Plain ArrayList guarded by LOCK. Notification iterates over a copy taken under the lock.
    */
   private final List<IpmLocalSettingsListener>                 listeners;
   /**
    * Keyed by the module primary id as a Long; an entry is created on the first successful lookup
    * and dropped only by the remove methods or clear.
    */
   private final ConcurrentMap<Long, PmLocalSettings> settingsByModuleId;
   private PmObjectFinder                                       objectFinder;
   protected final Object                                       LOCK = new Object();

   public IpmLocalSettingsManagerImpl()
   {
      settingsByModuleId = new ConcurrentHashMap<Long, PmLocalSettings>();
      listeners = new ArrayList<IpmLocalSettingsListener>();
   }
   
   /**
    * Listeners are cleared under LOCK and settings afterwards, so the two steps are not one atomic
    * action.
    */
   public void clear()
   {
      synchronized(LOCK)
      {
         listeners.clear();
      }
      settingsByModuleId.clear();
   }

   public PmLocalSettings getLocalSettings(long moduleId)
   {
      PmLocalSettings settings = settingsByModuleId.get(moduleId);
      if(settings == null)
      {
         PmModule module = objectFinder.findModule(moduleId);
         if(module != null)
         {
            // putIfAbsent followed by get makes racing callers share the one instance stored
            // first; an unknown module leaves settings null.
            settingsByModuleId.putIfAbsent(moduleId, new IpmLocalSettings(this, module));
            settings = settingsByModuleId.get(moduleId);
         }
      }
      return settings;
   }

   public PmLocalSettings getLocalSettings(PmModule module)
   {
      // The cast throws ClassCastException when the primary id is not a Long.
      Long moduleId = (Long)module.getId().getPrimaryId();

      PmLocalSettings settings = settingsByModuleId.get(moduleId);
      
      if(settings == null)
      {
         PmModule foundModule = objectFinder.findModule(moduleId.longValue());
         if(foundModule != null)
         {
            // Only create settings for a module the object finder knows
            settingsByModuleId.putIfAbsent(moduleId, new IpmLocalSettings(this, foundModule));
            settings = settingsByModuleId.get(moduleId);
         }
      }
      return settings;
   }

   @Override
   public PmLocalSettings getLocalSettings(PmModule module, boolean load)
   {
      // Without load this is the finder-checked lookup and may return null; with load a missing
      // entry is created from the given module itself.
      if(!load)
         return getLocalSettings(module);

      Long moduleId = (Long)module.getId().getPrimaryId();

      PmLocalSettings settings = settingsByModuleId.get(moduleId);
      
      if(settings == null)
      {
         // When loading, create the settings from the given module without a lookup
         settingsByModuleId.putIfAbsent(moduleId, new IpmLocalSettings(this, module));
         settings = settingsByModuleId.get(moduleId);
      }
      return settings;
   }

   @Override
   public PmLocalSettings removeLocalSettings(long moduleId)
   {
      // Removing an entry notifies no listeners.
      return settingsByModuleId.remove(moduleId);
   }

   @Override
   public PmLocalSettings removeLocalSettings(PmModule module)
   {
      return settingsByModuleId.remove((Long)module.getId().getPrimaryId());
   }

   @Override
   public void settingChanged(PmModule module, String settingName, Object settingValue)
   {
      notifyListeners(module, settingName, settingValue);
   }

   private void notifyListeners(PmModule module, String settingName, Object settingValue)
   {
      List<IpmLocalSettingsListener> snapshot;
      synchronized(LOCK)
      {
         // Copying under LOCK lets listeners be added or removed while notification runs; a
         // Throwable from one listener is discarded so the rest are still called.
         snapshot = new ArrayList<IpmLocalSettingsListener>(listeners);
      }
      for(IpmLocalSettingsListener listener : snapshot)
      {
         try
         {
            listener.onSettingChanged(module, settingName, settingValue);
         }
         catch (Throwable ignore) {}
      }
   }

   @Override
   public void addLocalSettingsListener(IpmLocalSettingsListener listener)
   {
      synchronized(LOCK)
      {
         listeners.add(listener);
      }
   }

   @Override
   public void removeLocalSettingsListener(IpmLocalSettingsListener listener)
   {
      synchronized(LOCK)
      {
         listeners.remove(listener);
      }
   }

   @Override
   public IpmInitializeAware.Priority getInitializationPriority()
   {
      return IpmInitializeAware.Priority.NORMAL;
   }

   @Override
   public void initialize(PmContext context, IpmSettingsManager settingsManager)
   {
      objectFinder = context.getObjectFinder();
   }
}
