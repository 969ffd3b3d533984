/*
 * An in-memory multi-instance task that also exposes its compiled task definition.
 */
package com.tibco.pvm.im.rt.imr;

import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

public interface ImrInstMITask
    extends PmMultiInstanceTask, ImrInstTask
{
    IpmCompiledTask getDefTask();
}
