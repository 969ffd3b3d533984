/*
 * Recovers the database state left by a dead engine. It runs the recovery handler, reallocates the
 * engine's resources, lets each database recoverable clean up, and deletes the engine record, all
 * in one atomic database block. The group lock guards this work: acquireGroupLock takes it only
 * when it is not already held and inactive engines exist. Its result is passed to
 * releaseGroupLock, so only the caller that acquired the lock releases it. Subclasses decide which
 * engines to recover and call recoverEngine, saying whether they already hold the lock.
 */
package com.tibco.pvm.im.db.system.recovery;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.engine.ImDbEngineStore;
import com.tibco.pvm.im.db.system.manager.ImDbResourceStore;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoverContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoverable;
import com.tibco.pvm.infra.system.recovery.IpmRecoveryProvider;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

public abstract class ImDbRecoveryProviderAbstract implements IpmRecoveryProvider 
{
  private final IpmDbBlockRunner runner;
  protected final ImDbResourceStore m_resourceStore;
  protected final ImDbEngineStore m_engineStore;
  
  protected ImDbRecoveryProviderAbstract(ImDbEngineStore engineStore, ImDbResourceStore resourceStore, IpmDbBlockRunnerManager runnerManager) 
  {
    m_engineStore = engineStore;
    m_resourceStore = resourceStore;
    this.runner = runnerManager.getAtomicRunner();
  }
  
  /**
   * Returns true whenever the block ran without throwing; any exception from the block propagates
   * after the finally has released the lock.
   */
  public boolean recoverEngine(IpmRecoverContext recoverContext, PmEngine engine, boolean hasGroupLock) 
  {
    PmContext context = recoverContext.getPmContext();
    boolean needToRelease = false;

    try 
    {
      if (!hasGroupLock) 
      {
        needToRelease = acquireGroupLock(context, null);
      }
      
      IpmRecoveryContext recoveryContext = recoverContext.newRecoveryContext(engine);
      PmRecoveryHandler handler = recoverContext.getRecoveryHandler();
      List<? extends IpmRecoverable> recoverables = recoverContext.getRecoverables();
      IpmDbBlock runnable = new IpmDbBlock<Void> () 
      {
        public Void run(Connection connection, PmContext context) throws SQLException {
          
          // A RuntimeException from model recovery is logged and swallowed, so resource
          // reallocation, the recoverables and the engine delete still run; SQLExceptions are not
          // caught here.
          if (handler != null) 
          {
            try 
            {
              handler.onRecovery(recoveryContext);
            }
            catch(RuntimeException rex) 
            {
              Logger logger = context.getSysContext().getLogger();
              logger.warn("Model recovery failed - continuing with resource/engine recovery");
              logger.warn(rex.getMessage());
              rex.printStackTrace();
            }
          }
          
          m_resourceStore.reallocateResources(connection, recoveryContext);
          
          for (IpmRecoverable recoverable : recoverables)
          {
            // Only recoverables that implement ImDbRecoverable take part here; the others are
            // skipped.
            if (recoverable instanceof ImDbRecoverable)
              ((ImDbRecoverable)recoverable).recover(connection, recoveryContext);
          }
          
          // The engine record is deleted last, after its resources and recoverable data have been
          // handled in the same block.
          m_engineStore.delete(connection, engine);
          
          return null;
        }
      };
      
      runner.run(recoverContext.getPmContext(), runnable);
    } 
    finally 
    {
      releaseGroupLock(context, needToRelease);
    }
    return true;
  }
  
  public void shutdownEngine(PmContext context, PmEngine engine) 
  {
    m_engineStore.engineShutdown(engine.getId());
  }

  /**
   * Returns true only when this call took the lock. A null list makes it query the inactive
   * engines itself; when none are inactive, no cleanup is done and the lock is not taken.
   */
  protected boolean acquireGroupLock(PmContext context, List<PmEngine> inactiveEngines) 
  {
    PmGroup group = context.getGroup();
    if (!group.haveLock(context)) 
    {
      if (inactiveEngines == null) 
      {
        inactiveEngines = m_engineStore.getInActiveEngines();
      }
      if (inactiveEngines != null && !(inactiveEngines.isEmpty()))
      {
        // cleanup db data 
        m_engineStore.cleanupLocks();
        m_engineStore.cleanupExtLocks();

        group.acquireLock(context);
        return true;
      }
    }
    
    return false;
  }
  
  protected void releaseGroupLock(PmContext context, boolean wasAcquired) 
  {
    PmGroup group = context.getGroup();
    if (wasAcquired)
    {
      group.releaseLock(context);
    }
  }
}
