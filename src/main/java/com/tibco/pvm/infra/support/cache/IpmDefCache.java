/*
 * Declares a cache of compiled modules and compiled process definitions keyed by id. It offers
 * clearing per entry or in bulk. It also offers lookups of tasks, links and controls inside a
 * cached definition, either through an IpmDefInfo or through a definition id plus an object id.
 */
package com.tibco.pvm.infra.support.cache;

import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

public interface IpmDefCache {

    IpmCompiledModule getModule(long moduleId);

    IpmCompiledProcess getDefinition(long definitionId);


    boolean containsModule(long moduleId);

    boolean containsDefinition(long definitionId);

    void clearDefinitions();

    void clearDefinition(long definitionId);

    void clearModule(long moduleId);

    void clearModules();

    IpmCompiledTask getTask(IpmDefInfo defInfo);

    IpmCompiledTask getTask(long definitionId, long taskId);

    IpmCompiledLink getLink(IpmDefInfo defInfo);

    IpmCompiledLink getLink(long definitionId, long linkId);

    IpmCompiledControl getControl(IpmDefInfo defInfo);
}
