/*
 * Declares the BPEL maintenance operations resolved through PmBpelUtilServiceManager. They cover
 * marking modules for deletion and definitions for truncation, querying purge state and purge
 * info, renaming module versions, updating a service reference, and defining or searching module
 * attributes. Every method takes a PmContext as its first argument.
 */
package com.tibco.pvm.bpel.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelPurgeInfo;

import java.util.List;

public interface PmBpelUtilService
{   
    public void markForDeletion(PmContext context, PmModule module);

    public List<PmModule> getMarkedModules(PmContext context);

    public boolean isMarkedForDeletion(PmContext context, PmModule module);

    public void markForTruncation(PmContext context, PmProcessDefinition def, String startDateFilter, boolean recursive);

    public boolean isMarkedForPurge (PmContext context, PmProcessInstance inst);

    public PmBpelPurgeInfo getPurgeInfo (PmContext context, PmProcessDefinition def);
    
    public void updateModuleVersion(PmContext context, PmModule module, String prefix, String newName);
    
    public void updateService(PmContext context, String persistedRef, long timestamp);

    public void defineModuleAttribute(PmContext context,    PmModule module, String key, String value);
    
    public List<PmProcessDefinition> findDefinitionsByModuleAttrByName(PmContext context, String searchBy, String key, String value);

    /**
     * Deprecated; the parameter list matches updateModuleVersion.
     */
    @Deprecated
    public void updatePmModuleVersion(PmContext context, PmModule module, String prefix, String newName);
    
    /**
     * Deprecated; the parameter list matches defineModuleAttribute.
     */
    @Deprecated
    public void definePmModuleApplicationName(PmContext context,    PmModule module, String key, String value);
	/**
	 * Same search inputs as findDefinitionsByModuleAttrByName, but a lower bound, an upper bound
	 * and an operator type take the place of the single value.
	 */
	public List<PmProcessDefinition> findDefinitionsByModuleAttrByNameAndVersion(
			PmContext context, String searchBy, String key, String lowerBound,
			String upperBound, String operType);
}
