package com.tibco.pvm.runner.util;

import java.io.Serializable;

/**
 * Marker type for passivated runner state; it must be Serializable so it can be stored and
 * rehydrated.
 */
public interface PmRunnerState extends Serializable {
	// place holder interface.
}
