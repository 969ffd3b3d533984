/*
 * Wraps a caller-supplied map of named resources and answers single lookups by name or iteration
 * over all entries. The string constants are fixed names declared alongside it.
 */
package com.tibco.pvm.util.bean;

import java.util.Iterator;
import java.util.Map;

@Deprecated
public class PmInjectedResourceBean {

	public static final String BEAN_NAME = "pvm-injected-resources";

	public static final String RNAME_SHARED_SESSION_FACTORY = "pvm-injected-sharedSessionFactory";
	public static final String RNAME_TRANSACTION_MANAGER = "pvm-injected-transactionManager";
	public static final String RNAME_DATASOURCE = "pvm-injected-dataSource";
	public static final String RNAME_QIN_CONNECTION_PROVIDER = "pvm-injected-qinConnectionProvider";
	
	/**
	 * The constructor keeps a reference to the caller's map without copying it, so any later
	 * change its owner makes shows through both getters.
	 */
	private final Map<String, Object> resources;

	public PmInjectedResourceBean(Map<String, Object> resources) {
		this.resources = resources;
	}

	public Object getResource(String name) {
		// Returns null when no resource is stored under the name.
		return resources.get(name);
	}

	public Iterator<Map.Entry<String, Object>> getResources() {
		return resources.entrySet().iterator();
	}

}
