/*
 * Joins the PmControl, compiled work-unit and control-data contracts, and adds a no-argument
 * compile step.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.infra.support.objdata.IpmControlData;

public interface IpmCompiledControl extends PmControl, IpmCompiledWorkUnit, IpmControlData {

    public void compile();
}
