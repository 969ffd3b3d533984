package com.tibco.pvm.infra.api.impl.util.director;

/**
 * Manages event interceptors. Specifically, provides access to a
 * {@link IpmModelEventInterceptor} by event code, and stores the
 * information as to which ranges of event codes have at least one interceptor
 * registered.
 */
public interface IpmEventInterceptorManager {

	/**
	 * Tell whether or not there are any interceptors registered for events
	 * within a range of event codes. Can be used by a caller to efficiently
	 * skip looking up event interceptors.
	 * 
	 * @param eventRange specifies the range of event codes
	 * @return if there's at least one interceptor registered in the range
	 */
	public boolean interceptsEvents(ModelEventRange eventRange);

	/**
	 * Get the interceptor for event with given code, or <code>null</code> if
	 * there's none.
	 * 
	 * @param eventCode
	 * @return interceptor or <code>null</code>
	 */
	public IpmModelEventInterceptor getModelEventInterceptor(int eventCode);
	
	/**
	 * Event code ranges.
	 */
	public enum ModelEventRange {
		/**
		 * SYSTEM covers codes below 50, including negatives; EXTENDED covers 50 to 99; CUSTOM
		 * covers 100 and up.
		 */
		SYSTEM,
		EXTENDED,
		CUSTOM;
		
		/**
		 * Example: 49 gives SYSTEM, 50 gives EXTENDED and 100 gives CUSTOM.
		 */
		public static ModelEventRange getRange(int eventCode) {
			ModelEventRange range = SYSTEM;
			if ( (eventCode >= 50) && (eventCode < 100) ) {
				range = EXTENDED;
			} else if ( (eventCode >= 100) ) {
				range = CUSTOM;
			}
			return range;
		}
	}
}
