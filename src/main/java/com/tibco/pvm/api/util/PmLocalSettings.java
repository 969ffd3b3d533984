/*
 * Declares a per-engine key-value store. Typed setters and getters cover the paging strategy, the
 * maximum paging jobs, checkpoint retention, manual checkpoint recovery and the duplicate-key
 * timeout. Generic getSetting, setSetting and getSettings work by name next to them.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.services.paging.PmPagingStrategy;

import java.util.Map;

/** 
 * The Local Settings is a key-value store specific to an engine.
 */
public interface PmLocalSettings {

	/**
	 * These $PVM_-prefixed names are the keys of the built-in settings, readable through
	 * getSetting and writable through setSetting.
	 */
	public static final String SETTING_PAGING_STRATEGY = "$PVM_PAGING_STRATEGY";
	public static final String SETTING_MAX_JOBS = "$PVM_MAX_JOBS";
	public static final String SETTING_RETAIN_CHECKPOINTS = "$PVM_RETAIN_CHECKPOINTS";
	public static final String SETTING_MANUAL_CHECKPOINTS = "$PVM_MANUAL_CHECKPOINTS";
	public static final String SETTING_DUPKEY_TIMEOUT = "$PVM_DUPKEY_TIMEOUT";
	
	public static final String APPLICATION_NAME = "$PVM_APPLICATION_NAME";
	public static final String VERSION = "$PVM_VERSION";
	
	void setPagingStrategy(PmPagingStrategy strategy);

	PmPagingStrategy getPagingStrategy();

	/**
	 * Takes an Integer, so null can be passed, and getPagingMaxJobs can likewise return null.
	 */
	void setPagingMaxJobs(Integer maxJobs);

	void setRetainCheckpoints(boolean retainCheckpoint);

	boolean retainCheckpoints();

	/**
	 * Unlike the other setters, this one takes a PmContext along with the flag.
	 */
	void setManualCheckpointRecovery(PmContext context, boolean grouped);
	
	boolean isCheckpointRecoveryManual();

	Integer getPagingMaxJobs();

	Object getSetting(String name);

	Object setSetting(String name, Object value);

	Map<String,Object> getSettings();
	
	void setDupKeyTimeout(Integer deleteTimeout);
	
	Integer getDupKeyTimeout();
}
