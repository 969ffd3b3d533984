/*
 * The two points at which a break can apply: on entry or on return.
 */
package com.tibco.pvm.util.debug.util;

public enum PmBreakWhen {
	
	ENTRY, RETURN;
	
}
