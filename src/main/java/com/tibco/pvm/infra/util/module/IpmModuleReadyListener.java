/*
 * Callback told when a module becomes ready or stops being ready.
 */
package com.tibco.pvm.infra.util.module;

import com.tibco.pvm.api.PmModule;

public interface IpmModuleReadyListener
{

   public void onModuleReady(PmModule module, boolean isReady);

}
