/*
 * Finds the local engine, other engines by id or alias, and the current leader. Lists active and
 * inactive engines, and registers listeners that are told about membership changes.
 */
package com.tibco.pvm.infra.system.engine;

import com.tibco.pvm.api.engine.PmEngine;

import java.util.List;

public interface IpmEngineManager
{
   public PmEngine getLocalEngine();
   public PmEngine getEngine(int engineId);
   public PmEngine getEngine(String alias);
   public PmEngine getLeader();
   public List<PmEngine> getActiveEngines();
   public List<PmEngine> getInActiveEngines();
   public void addGroupListener(IpmEngineListener l);
   public void removeGroupListener(IpmEngineListener l);
   public List<PmEngine> getActiveEnginesFromStore();
   List<PmEngine> getActiveEnginesFromConnection();
}
