package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmModule;

/**
 *
 * Listens to changes made to local module settings
 * 
 */
public interface IpmLocalSettingsListener
{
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
   public void onSettingChanged(PmModule module, String settingName, Object settingValue);
}
