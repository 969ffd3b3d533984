/*
 * Module contract that joins PmModule with the compiled-object and module-data views, and adds a
 * String-to-Long map from getDefinitionMap plus setters for a ready manager and local settings.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.infra.support.objdata.IpmModuleData;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;

import java.util.Map;

public interface IpmCompiledModule extends PmModule, IpmCompiledObject, IpmModuleData {
    public Map<String,Long> getDefinitionMap();

    public void setModuleReadyManager(IpmModuleReadyManager moduleReadyManager);
    
    public void setLocalSettings(PmLocalSettings localSettings);
}
