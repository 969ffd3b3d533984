/*
 * Registry contract for engines. It creates entries that return a new engine id, records activity
 * and shutdown, and lists and finds active or inactive engines by id or alias. It also reads and
 * writes each engine's alias.
 */
package com.tibco.pvm.infra.system.engine;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/*
* Engine store that tracks the active and inactive engines.
*/
public interface IpmEngineStore
{
   public boolean isStoreAccessible(boolean checkForSchema);
   public int newEngineEntry(String name, String hostName, String alias);
   public void updateLastActivity(int engineId);
   public void engineShutdown(int engineId);
   public List<PmEngine> getInActiveEngines();
   public List<PmEngine> getActiveEngines();
   public PmEngine getActiveEngine(int engineId);
   public PmEngine findActiveEngine(String alias);
   /**
    * The engine manager passes SHUTDOWN when a member goes down and FAILED when it fails.
    */
   public PmEngine getInActiveEngine(int engineId, String name, PmEngine.Status status);

   public void setAlias(PmContext ctx, int engineId, String alias);
   public String getAlias(int engineId);
}
