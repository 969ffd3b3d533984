package com.tibco.pvm.dataexch.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * PVM XML Data Exchange Data Env Registry
 * - Used to store and manage data env objects for runtime executions (work items).
 */

public class PmxDataEnvRegistry {
	/**
	 * Reads and writes are synchronized on this map.
	 */
	private final Map<String,PmxDataEnv> dataEnvs = new HashMap<String,PmxDataEnv>();
	
	private PmxDataEnvRegistry() {
	}

	/**
	 * Keys are not only module ids; process definition URIs and "SYSTEM" are stored here too.
	 */
	public PmxDataEnv getDataEnv(String moduleId) {
		synchronized(dataEnvs) {
			return dataEnvs.get(moduleId);
		}
	}
	
	public void putDataEnv(String moduleId, PmxDataEnv env) {
		synchronized(dataEnvs) {
			dataEnvs.put(moduleId, env);
		}
	}
	
	/**
	 * Returns true only when an entry was present for the key.
	 */
	public boolean removeDataEnv(String moduleId) {
		synchronized(dataEnvs) {
			return dataEnvs.remove(moduleId) != null;
		}
	}
}
