/*
 * Binds the persistent engine's thread pool size and step count to system settings under the id
 * "engine-persist". The step count can fall back to a global setting shared with the other engine.
 */
package com.tibco.pvm.infra.services.engine.util;

import com.tibco.pvm.infra.services.engine.impl.STWorkProcessorSettings;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;

public class PersistEngineSettings extends IpmSettingsAbstract implements
    STWorkProcessorSettings {

  public static final String SETTINGS_ID = "engine-persist";

  public PersistEngineSettings(IpmSystemSettings systemSettings) {

      super(SETTINGS_ID);

      associateSetting(systemSettings
                                     .getSetting("pvm.persist.engine.threadPool.size"));
      associateSetting(systemSettings
                                     .getSetting("pvm.engine.stepCount"));
       associateSetting(systemSettings
                                     .getSetting("pvm.persist.engine.stepCount"));
  }

  @Override
  public int getThreadPoolSize() {
      return getIntValue("pvm.persist.engine.threadPool.size");
  }

  @Override
  public int getStepCount() {
      try
      {
          // Both values are read before either is used, so a failure on the global setting yields
          // -1 even when the engine value is positive. Engine -1 with global 12 gives 12, engine
          // -5 gives -1, and engine 3 gives 3.
          int globalSC =getIntValue("pvm.engine.stepCount");
          int engineSC=getIntValue("pvm.persist.engine.stepCount");
          if (engineSC==-1){
              return (globalSC > 0 ? globalSC : -1);
          }
          return (engineSC > 0 ? engineSC : -1);
      } 
      catch(Exception e)
      {
          return -1;
      }
  }

}
