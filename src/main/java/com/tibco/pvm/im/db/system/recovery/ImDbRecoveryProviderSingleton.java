/*
 * Recovers every engine the engine store lists as inactive, one at a time on the calling thread,
 * holds a group lock around the whole pass and returns how many engines it handled.
 */
package com.tibco.pvm.im.db.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.engine.ImDbEngineStore;
import com.tibco.pvm.im.db.system.manager.ImDbResourceStore;
import com.tibco.pvm.infra.system.recovery.IpmRecoverContext;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;

import java.util.List;

public class ImDbRecoveryProviderSingleton extends ImDbRecoveryProviderAbstract 
{
  public ImDbRecoveryProviderSingleton(ImDbEngineStore engineStore, ImDbResourceStore resourceStore, IpmDbBlockRunnerManager runnerManager) 
  {
    super(engineStore, resourceStore, runnerManager);
  }

  /**
   * Recovers every inactive engine under one group lock. Counts every engine, whatever
   * recoverEngine returns, and makes no okToPerformBgJob check.
   */
  public int recoverGroup(IpmRecoverContext recoverContext) 
  {
    int numDeadEngines = 0;
    PmContext context = recoverContext.getPmContext();
    
    List<PmEngine> inactiveEngines = m_engineStore.getInActiveEngines();
    // The flag returned here is passed both to each recoverEngine call and to releaseGroupLock.
    boolean needToRelease = acquireGroupLock(context, inactiveEngines);

    try
    {
      for (PmEngine engine : inactiveEngines) 
      {
        recoverEngine(recoverContext, engine, needToRelease);
        // With three inactive engines the result is 3. With an empty list it is 0, but the lock
        // calls still run.
        ++numDeadEngines;
      }
    }
    finally
    {
      // This sits in finally, so it runs even if a recoverEngine call throws, and then no count is
      // returned.
      releaseGroupLock(context, needToRelease);
    }
    return numDeadEngines;	
  }
}
