/*
 * Ties the PmTask contract to compiled control and task data, with no members of its own.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;

public interface IpmCompiledTask extends PmTask, IpmCompiledControl, IpmTaskData {

}
