/*
 * Gives system code its loggers, the owning PVM system and any external context.
 */
package com.tibco.pvm.system;

import org.slf4j.Logger;

public interface PmSysContext {
	public Logger getLogger();
	public Logger getLogger(String logName);
	public PvmSystem getSystem();
	public Object getExternalContext();
	
	@Deprecated
	public Object getRootContext();
}
