/*
 * Joins PmWorkUnit with IpmCompiledObject and work-unit data, and declares no members of its own.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.infra.support.objdata.IpmWorkUnitData;

public interface IpmCompiledWorkUnit extends PmWorkUnit, IpmCompiledObject, IpmWorkUnitData {

}
