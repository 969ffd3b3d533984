/*
 * Recovers every inactive engine of the group under the group lock, stopping early once background
 * jobs are no longer allowed, and returns how many engines were recovered.
 */
package com.tibco.pvm.im.db.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.engine.ImDbEngineStore;
import com.tibco.pvm.im.db.system.manager.ImDbResourceStore;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.system.recovery.IpmRecoverContext;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;

import java.util.List;

public class ImDbRecoveryProviderDistributed extends ImDbRecoveryProviderAbstract 
{
  protected ImDbRecoveryProviderDistributed(ImDbEngineStore engineStore, ImDbResourceStore resourceStore, IpmDbBlockRunnerManager runnerManager) 
  {
    super(engineStore, resourceStore, runnerManager);
  }

  public int recoverGroup(IpmRecoverContext recoverContext) 
  {
    int numDeadEngines = 0;
    PmContext context = recoverContext.getPmContext();
    if (!IpmEngineUtil.okToPerformBgJob(context)) 
    {
      return 0;
    }
    
    List<PmEngine> inactiveEngines = m_engineStore.getInActiveEngines();
    boolean needToRelease = false;
    
    try {
      // The list already fetched is passed in, so acquireGroupLock does not query it again.
      needToRelease = acquireGroupLock(context, inactiveEngines);
      for (PmEngine engine : inactiveEngines) 
      {
        // Re-checked before each engine, so recovery can stop between engines and return the count
        // so far; the finally block still releases the lock.
        if (!IpmEngineUtil.okToPerformBgJob(context))
        {
          return numDeadEngines;
        }
        // needToRelease tells recoverEngine whether the lock was taken here. When it is false,
        // recoverEngine tries acquireGroupLock itself, which returns false if the lock is already
        // held.
        if (recoverEngine(recoverContext, engine, needToRelease)) 
        {
          ++numDeadEngines;
        }
      }
      return numDeadEngines;
    } 
    finally 
    {
      releaseGroupLock(context, needToRelease);
    }
  }
}
