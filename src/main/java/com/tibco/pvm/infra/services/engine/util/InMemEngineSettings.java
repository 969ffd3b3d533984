/*
 * Binds the in-memory engine's thread pool size and step count to system settings under the id
 * "engine-inmemory". The step count can fall back to a global setting shared with the other
 * engine.
 */
package com.tibco.pvm.infra.services.engine.util;

import com.tibco.pvm.infra.services.engine.impl.STWorkProcessorSettings;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;

public class InMemEngineSettings extends IpmSettingsAbstract implements
    STWorkProcessorSettings {

  public static final String SETTINGS_ID = "engine-inmemory";

  public InMemEngineSettings(IpmSystemSettings systemSettings) {

      super(SETTINGS_ID);

      associateSetting(systemSettings
                                     .getSetting("pvm.inmem.engine.threadPool.size"));
      associateSetting(systemSettings
                                     .getSetting("pvm.engine.stepCount"));
      associateSetting(systemSettings
                                     .getSetting("pvm.inmem.engine.stepCount"));
  }

  @Override
  public int getThreadPoolSize() {
      return getIntValue("pvm.inmem.engine.threadPool.size");
  }

  @Override
  public int getStepCount() {
      // Resolves the step count. An engine value of -1 defers to the global pvm.engine.stepCount,
      // and any other value that is not positive becomes -1. For example, engine -1 with global 20
      // gives 20, engine 0 gives -1, and engine 8 gives 8. A failure reading either setting also
      // gives -1.
      try
      {
          int globalSC =getIntValue("pvm.engine.stepCount");
          int engineSC=getIntValue("pvm.inmem.engine.stepCount");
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
