/*
 * Keeps at most one interceptor per event code and a per-range flag recording whether any code in
 * that range was ever registered, so callers can skip a whole range before looking up single
 * codes.
 */
package com.tibco.pvm.infra.api.impl.util.director;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages event interceptors.
 */
public class IpmEventInterceptorManagerImpl implements IpmEventInterceptorManager,
		IpmEventInterceptorRegistry {

	public IpmEventInterceptorManagerImpl() {
		super();
	}
	
	public IpmEventInterceptorManagerImpl(Map<Integer, IpmModelEventInterceptor> interceptors) {
		this();
		for ( Map.Entry<Integer, IpmModelEventInterceptor> interceptorEntry : interceptors.entrySet() ) {
			registerInterceptor(interceptorEntry.getKey(), interceptorEntry.getValue());
		}
	}
			
	public boolean interceptsEvents(ModelEventRange eventRange) {
		// A range that was never registered has no map entry, so get returns null and the range
		// counts as not intercepted.
		Boolean enabled = rangeEnabled.get(eventRange);
		return enabled != null && enabled.booleanValue();
	}

	public IpmModelEventInterceptor getModelEventInterceptor(int eventCode) {
		return interceptorsByCode.get(eventCode);
	}
	
	public void registerInterceptor(int eventCode, IpmModelEventInterceptor interceptor) {
		// Code 75 maps to EXTENDED and code 120 to CUSTOM. Re-registering a code replaces its
		// interceptor, and range flags are never cleared.
		ModelEventRange range = ModelEventRange.getRange(eventCode);
		rangeEnabled.put(range, Boolean.TRUE);
		interceptorsByCode.put(eventCode, interceptor);
	}

	final Map<Integer, IpmModelEventInterceptor> interceptorsByCode = new HashMap<Integer, IpmModelEventInterceptor>();
	final Map<ModelEventRange, Boolean> rangeEnabled = new EnumMap<ModelEventRange, Boolean>(ModelEventRange.class);
}
