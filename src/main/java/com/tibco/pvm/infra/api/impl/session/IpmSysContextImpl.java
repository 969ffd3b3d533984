/*
 * Holds the system-wide state that sessions and contexts share: the PvmSystem, the bean accessor,
 * an external context object and a map of named loggers. Group and local engine are set later by
 * initialize, only once; before that their getters return null.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.system.PmSysContext;
import com.tibco.pvm.system.PvmSystem;

import java.util.Map;

import org.slf4j.Logger;

public class IpmSysContextImpl implements PmSysContext {
	private final PvmSystem system;
    private final IpmBeanAccessor beanAccessor;
	private final Logger logger;
	private final Object externalContext;
	private final Map<String, Logger> loggerMap;
	
	private PmGroup group;
	private PmLocalEngine localEngine;
	
	private boolean initialized;

    public IpmSysContextImpl(PvmSystem system,
	        IpmBeanAccessor beanAccessor, Object externalContext, Map<String, Logger> loggerMap) {
		this.system = system;
        this.beanAccessor = beanAccessor;
		this.externalContext = externalContext;
        // The map must hold a SYSTEM entry for getLogger() to return a logger; the constructor
        // also requires loggerMap to be non-null.
        this.logger = loggerMap.get("SYSTEM");
        this.loggerMap = loggerMap;
        
	}
	
	public void initialize(PmGroup group, PmLocalEngine localEngine) {
	    // Only the first call takes effect; later calls leave group and local engine unchanged,
	    // even when their arguments differ.
	    if (!initialized) {
	        this.group = group;
	        this.localEngine = localEngine;
	        initialized = true;
	    }
	}
	
    public PmGroup getGroup() {
        return group;
    }

	public PmLocalEngine getLocalEngine() {
		return localEngine;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public Logger getLogger(String loggerName) {
	    Logger logger = loggerMap.get(loggerName);
	    // Unknown names fall back to the SYSTEM logger, so a missing name yields the default
	    // logger.
	    return logger == null ? this.logger : logger;
	}

	public PvmSystem getSystem() {
		return system;
	}

	public Object getExternalContext() {
		return externalContext;
	}

	/**
	 * Returns the same object as getExternalContext.
	 */
	public Object getRootContext() {
		return externalContext;
	}

	IpmBeanAccessor getBeanAccessor() {
        return beanAccessor;
    }
}
