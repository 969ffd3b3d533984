/*
 * Callbacks for engine membership changes: shut down, came up, failed, or became the new leader.
 */
package com.tibco.pvm.infra.system.engine;

import com.tibco.pvm.api.engine.PmEngine;

public interface IpmEngineListener
{
   public void onEngineDown(PmEngine engine);
   public void onEngineUp(PmEngine engine);
   public void onEngineFailed(PmEngine engine);
   public void onNewLeaderEngine(PmEngine engine);
}
