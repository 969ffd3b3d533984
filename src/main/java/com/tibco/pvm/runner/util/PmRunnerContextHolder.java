/*
 * Gives access to the runner context of an object that carries one.
 */
package com.tibco.pvm.runner.util;

public interface PmRunnerContextHolder {

	public PmRunnerContext getRunnerContext();
}
