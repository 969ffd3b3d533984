/*
 * Finds the runner context of a process instance when the instance implements
 * PmRunnerContextHolder.
 */
package com.tibco.pvm.runner.util;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

public class PmRunnerHelper {

	private PmRunnerHelper() {
	}

	public static PmRunnerContext getRunnerContext( PmContext context, PmProcessInstance processInstance ) {
		if ( processInstance instanceof PmRunnerContextHolder) {
			return ((PmRunnerContextHolder)processInstance).getRunnerContext();
		}
		// An instance without runner support fails here instead of returning null.
		throw new IllegalArgumentException("Process Instance does not have ProcessRunner support" );
	}
}
