package com.tibco.pvm.infra.api.impl.util.director;

/**
 * Methods to register interceptors into the
 * {@link IpmEventInterceptorManager}.
 */
public interface IpmEventInterceptorRegistry {

	/**
	 * Register the interceptor for events with given code.
	 * 
	 * @param eventCode
	 * @param interceptor
	 */
	public void registerInterceptor(int eventCode, IpmModelEventInterceptor interceptor);

}
