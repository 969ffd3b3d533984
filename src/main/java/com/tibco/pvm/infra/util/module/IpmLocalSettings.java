package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.services.paging.PmPagingStrategy;
import com.tibco.pvm.util.exception.PmRuntimeException;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * The local settings holds the local settings for a given module.<br>
 * These settings should be used to share information about a module to different tasks or users.
 */
public class IpmLocalSettings implements PmLocalSettings
{
   /**
    * Owning manager, notified through storeSetting whenever a stored value actually changes.
    */
   private final IpmLocalSettingsManager manager;
   private final PmModule                module;
   /**
    * Concurrent map, so reads and writes from several threads need no extra locking. A setting
    * whose value is null is removed rather than stored.
    */
   private final Map<String, Object>     settings;

   private final static PmPagingStrategy DEFAULT_PAGING_STRATEGY = PmPagingStrategy.PAGE_ON_DELETE;
   private PmPagingStrategy              pagingStrategy          = DEFAULT_PAGING_STRATEGY;
   private Integer                       pagingMaxJobs;
   private Integer                       dupKeyTimeout;
   private boolean                       retainCheckpoints;
   private boolean                       checkpointRecoveryManual;

   /**
    * Default constructor which accepts an IpmLocalSettingsManager and the PmModule it is owned by
    * @param settingsManager
    * @param settingsModule
    */
   IpmLocalSettings(IpmLocalSettingsManager settingsManager, PmModule settingsModule)
   {
      manager = settingsManager;
      module = settingsModule;
      settings = new ConcurrentHashMap<String,Object>();
   }
   /**
    * Set's the paging strategy.
    * <br>
    * When null is pass in, then it will use the default
    * strategy which is {@link PmPagingStrategy#PAGE_ON_DELETE}.
    * @param strategy
    */
   public void setPagingStrategy(PmPagingStrategy strategy)
   {
      pagingStrategy = strategy == null ? DEFAULT_PAGING_STRATEGY : strategy;

      // Stores the raw argument, so null removes the entry even though the field falls back to the
      // default.
      storeSetting("$PVM_PAGING_STRATEGY", strategy);
   }

   /**
    * Returns the paging strategy, never null
    */
   public PmPagingStrategy getPagingStrategy()
   {
      return pagingStrategy;
   }

   /**
    * Sets the maximum jobs used for paging.
    * <br>
    * Null or zero clears the value; negative values are not allowed.
    * @param maxJobs
    */
   public void setPagingMaxJobs(Integer maxJobs)
   {
      if(maxJobs != null && maxJobs<0)
         throw new IllegalArgumentException("Max Jobs cannot negative");

      // Zero means unlimited and is kept as null. For example, 0 gives null and 5 gives 5.
      pagingMaxJobs = maxJobs == null || maxJobs == 0 ? null : maxJobs;

      storeSetting("$PVM_MAX_JOBS", pagingMaxJobs);
   }

   /**
    * Sets the duplicate key timeout value.
    *
    * @param timeout any value less than zero not allowed
    */
   public void setDupKeyTimeout(Integer timeout)
   {
       if(timeout != null && timeout < 0)
           throw new IllegalArgumentException("DupKeyTimeout cannot be negative");

       dupKeyTimeout = timeout;

      storeSetting("$PVM_DUPKEY_TIMEOUT", timeout);
   }

   /**
    * Sets whether checkpoints are retained. By default the value is false.
    * @param retain
    */
   public void setRetainCheckpoints(boolean retain)
   {
      retainCheckpoints = retain;

      storeSetting("$PVM_RETAIN_CHECKPOINTS", retain);
   }

   public boolean retainCheckpoints()
   {
      return retainCheckpoints;
   }

   /**
    * Sets whether checkpoint recovery is controlled manually.
    *
    * Not allowed when the context's group is DISTRIBUTED.
    * To set back to normal mode, invoke with false.
    *
    * @param manual
    */
   public void setManualCheckpointRecovery(PmContext context, boolean manual)
   {
      PmGroup group = context.getGroup();
      // Manual recovery is rejected for DISTRIBUTED groups and only allowed for other group types.
      if(group.getType() == PmGroup.Type.DISTRIBUTED)
          throw new PmRuntimeException("Manual Checkpoint Recovery can only be set on SINGLETON engine");

      checkpointRecoveryManual = manual;

      storeSetting("$PVM_MANUAL_CHECKPOINTS", manual);
   }

   /**
    * Returns true if checkpoint recovery is controlled manually.
    * @return
    */
   public boolean isCheckpointRecoveryManual()
   {
      return checkpointRecoveryManual;
   }
   
   /**
    * Return the max jobs setting
    */
   public Integer getPagingMaxJobs()
   {
      return pagingMaxJobs;
   }

   /**
    * Return the dup key timeout value
    */
   public Integer getDupKeyTimeout()
   {
       return dupKeyTimeout;
   }

   /**
    * Return the setting value.
    */
   public Object getSetting(String setting)
   {
      return settings.get(setting);
   }
   /**
    * Stores the setting locally. If setting already exists, then it is overridden
    * and returns the previously stored value.
    * <br>
    * Note: This will notify listeners registered to {@link IpmLocalSettingsManager#addLocalSettingsListener(IpmLocalSettingsListener)}
    * @param setting Setting name or key
    * @param value Setting value
    * @return existing value if one has been stored
    */
   public Object setSetting(String setting, Object value)
   {
      if(setting == null)
         throw new NullPointerException("Setting cannot be null");

      Object newValue = value;

      // Known keys are validated and normalized the same way as their typed setters, and the
      // matching field is updated. Unknown keys are stored as given. A value of the wrong type
      // throws ClassCastException.
      switch(setting)
      {
         case "$PVM_PAGING_STRATEGY":
            newValue = (value == null) ? DEFAULT_PAGING_STRATEGY : (PmPagingStrategy)value;
            pagingStrategy = (PmPagingStrategy)newValue;
            break;
         case "$PVM_MAX_JOBS":
            Integer maxJobs = (Integer)value;
            if(maxJobs != null && maxJobs<0)
               throw new IllegalArgumentException("Max Jobs cannot negative");

            // As in setPagingMaxJobs, the normalized value is the one stored, so 0 removes the
            // entry.
            newValue = ((maxJobs == null) || (maxJobs == 0)) ? null : maxJobs ;
            pagingMaxJobs = (Integer) newValue;
            break;

        case "$PVM_DUPKEY_TIMEOUT":
            Integer timeout = (Integer) value;
            if (timeout != null && timeout < 0)
                throw new IllegalArgumentException("DupKeyTimeout cannot be negative");

            newValue = timeout;
            dupKeyTimeout = (Integer) newValue;
            break;

            case "$PVM_RETAIN_CHECKPOINTS":
                // A null boolean setting is stored as FALSE instead of being removed.
                newValue = (value == null) ? Boolean.FALSE : (Boolean)value;
                retainCheckpoints = (Boolean)newValue;
                break;
            case "$PVM_MANUAL_CHECKPOINTS":
                newValue = (value == null) ? Boolean.FALSE : (Boolean)value;
                checkpointRecoveryManual = (Boolean)newValue;
                break;

      }
      return storeSetting(setting, newValue);
   }

   /**
    * Set the setting on the local store and notify
    * listener on new value if the existing doesn't match newValue
    * @param setting
    * @param value
    * @return
    */
   private Object storeSetting(String setting, Object value)
   {
      Object oldValue;
      // The map cannot hold null, so null means "remove the entry".
      if (value == null)
      {
          oldValue = settings.remove(setting);
      }
      else
      {
          oldValue = settings.put(setting, value);
      }
      // Listeners fire only on a real change. Removing an absent key does not notify.
      if (!PmJavaUtil.equals(oldValue,value))
      {
          // Call the manager so that listeners can be notified
          manager.settingChanged(module, setting, value);
      }
      return oldValue;
   }
   /**
    *
    * Get the settings.Never null, but could be empty.
    * @return
    */
   public Map<String,Object> getSettings()
   {
      // Read-only view that still reflects later changes to the settings.
      return Collections.unmodifiableMap(settings);
   }
}
