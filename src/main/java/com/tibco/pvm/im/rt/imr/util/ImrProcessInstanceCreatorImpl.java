/*
 * Creates in-memory process instances from compiled definitions held in the helper's definition
 * cache. Each new instance gets an id from the process registry, receives its name and is
 * registered there before being returned. setImrHelper must be called before either
 * createInstance, because both read the cache through the helper; it also registers this creator
 * back on the helper.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.impl.ImrInstProcessImpl;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

public class ImrProcessInstanceCreatorImpl implements ImrProcessInstanceCreator {

    private ImProcessRegistry<ImrInstProcess> processRegistry;
    private ImrHelperImpl                   helper;

    public ImrProcessInstanceCreatorImpl(ImProcessRegistry<ImrInstProcess> processRegistry) {
        this.processRegistry = processRegistry;
    }

    public PmProcessInstance createInstance(PmContext context, PmModule ownerModule, PmProcessDefinition definition, String name) {
        PmWuId id = definition.getId();

        // The cache is keyed by the definition's primary id.
        IpmCompiledProcess cachedDef = helper.getDefCache().getDefinition(id.getPrimaryId());

        // An uncompiled or uncached definition cannot be instantiated, so creation fails here and
        // no id is drawn from the registry.
        if (cachedDef == null) {
            throw new PmSystemException(100302, new Object[] {definition.getName(context)}, null);
        }
        
        // -1 marks an instance with no owner module.
        long runtimeModuleId = ownerModule == null ? -1 : ownerModule.getId().getPrimaryId();
     
        // The helper is passed twice, once for each collaborator role the instance constructor
        // takes.
        ImrInstProcessImpl instance = new ImrInstProcessImpl(context, cachedDef, runtimeModuleId, processRegistry.generateId(), helper, helper);

        instance.setName(context, name);

        // Registration happens only after the name is set, so the registry never holds an unnamed
        // instance from this path.
        processRegistry.registerProcess(instance);

        return instance;
    }

	public ImrInstProcess createInstance(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, ImrInstProcess parentProcess, ImrInstTask spawner, String name, boolean isInline) {
		PmWuId id = definition.getId();

		IpmCompiledProcess cachedDef = helper.getDefCache().getDefinition(id.getPrimaryId());

		if (cachedDef == null) {
			throw new PmSystemException(100302, new Object[] {definition.getName(context)}, null);
		}

		// Unlike the top-level overload, this constructor receives the owner module, parent,
		// spawner and inline flag, and no helper.
		ImrInstProcessImpl instance = new ImrInstProcessImpl(context, ownerModule, cachedDef, parentProcess, spawner, processRegistry.generateId(), isInline);

		instance.setName(context, name);

		processRegistry.registerProcess(instance);

		return instance;
	}

    public void setImrHelper(ImrHelperImpl helper) {
        // Registers this creator on the helper before keeping the reference, so the two refer to
        // each other.
        helper.setInstanceCreator(this);

        this.helper = helper;
    }
}
