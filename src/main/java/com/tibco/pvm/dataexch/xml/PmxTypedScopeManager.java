package com.tibco.pvm.dataexch.xml;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

/**
 * This class contains the static method to return the TypedScope of a workUnit.
 *
 */
public class PmxTypedScopeManager {
	/**
	 * This field is static and not volatile, so a factory set in one thread has no visibility
	 * guarantee in other threads.
	 */
	static private PmxTypedScopeFactory factory;

	public static void setPmxTypedScopeFactory(PmxTypedScopeFactory newFactory) {
		factory = newFactory;
	}

	/**
	 * Returns null when no factory has been set, so callers must handle a missing scope.
	 */
	public static TypedScope getTypedScope(PmContext context, PmWorkUnit workUnit) {
		return factory == null?null:factory.getTypedScope(context, workUnit);
	}
}
