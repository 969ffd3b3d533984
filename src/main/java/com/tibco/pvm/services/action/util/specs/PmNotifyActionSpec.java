/*
 * Action spec that gives a notify action a model event code and the work unit it concerns.
 */
package com.tibco.pvm.services.action.util.specs;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.services.action.util.PmActionSpec;

public interface PmNotifyActionSpec extends PmActionSpec {
	
	public int getModelEventCode();
	
	public PmWorkUnit getWorkUnit();
	

}
