package com.tibco.pvm.dataexch.xml;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

/**
 * Provides the TypedScope of a workUnit.
 *
 */
public interface PmxTypedScopeFactory {
	/**
	 * Implementations are installed through PmxTypedScopeManager.setPmxTypedScopeFactory.
	 */
	public TypedScope getTypedScope(PmContext context, PmWorkUnit workUnit);
}
