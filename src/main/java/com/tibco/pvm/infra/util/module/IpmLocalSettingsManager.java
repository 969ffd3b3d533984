package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.api.util.PmLocalSettingsManager;

/**
 *
 * Local settings manager that can also create or remove settings.
 *
 * @see PmLocalSettings
 * 
 */
public interface IpmLocalSettingsManager extends PmLocalSettingsManager
{

   /**
    * Gets the local settings for the module, creating them from the
    * given module when load is true.
    * @param module
    * @param load
    * @return
    */
   public PmLocalSettings getLocalSettings(PmModule module, boolean load);

   /**
    * Removes the local settings for the given module id.
    *
    * Returns the removed settings, or null if there were none.
    * @param moduleId
    */
   public PmLocalSettings removeLocalSettings(long moduleId);

   /**
    * Removes the local settings for the given module, using the module's primary id.
    *
    * Returns the removed settings, or null if there were none.
    * @param module
    */
   public PmLocalSettings removeLocalSettings(PmModule module);
   
   /**
    * Called if/when settings have changed.
    * <br>
    * Module is an instance of the PmModule based on where the
    * local settings was changed
    * 
    * <br>
    * @param module
    * @param settingName Name of the setting changed
    * @param settingValue New value of the setting 
    */
   public void settingChanged(PmModule module, String settingName, Object settingValue);
   
   /**
    * Add a Setting listener
    * @param listener
    */
   public void addLocalSettingsListener(IpmLocalSettingsListener listener);
   
   /**
    * Remove a Setting listener
    * @param listener
    */
   public void removeLocalSettingsListener(IpmLocalSettingsListener listener);
}
