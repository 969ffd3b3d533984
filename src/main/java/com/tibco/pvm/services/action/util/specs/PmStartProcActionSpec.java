/*
 * Action spec that gives a start-process action its definition, instance name, timestamp flag and
 * execution mode.
 */
package com.tibco.pvm.services.action.util.specs;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.services.action.util.PmActionSpec;

public interface PmStartProcActionSpec extends PmActionSpec {

	public PmProcessDefinition getDefinition();
	
	public String getInstanceName();
	
	public boolean addTimeStamp();
	
	public PmExecMode getExecMode();
	
}
