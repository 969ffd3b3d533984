/*
 * Declares two boolean flag queries, isReused and isDoneProxy.
 */
package com.tibco.pvm.api.util;

public interface PmMemControl
{
	boolean isReused();

	boolean isDoneProxy();
}
