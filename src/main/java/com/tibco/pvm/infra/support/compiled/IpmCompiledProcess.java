/*
 * Process-definition contract over the compiled work-unit and process-data views, exposing its
 * compiled tasks and links both as whole arrays and one at a time by integer index.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.infra.support.objdata.IpmProcessData;

public interface IpmCompiledProcess extends PmProcessDefinition, IpmCompiledWorkUnit, IpmProcessData {
    public IpmCompiledTask getTask(int index);
    public IpmCompiledLink getLink(int index);

    public IpmCompiledTask[] getTasks();
    public IpmCompiledLink[] getLinks();
}
