package com.tibco.pvm.api.util.internal;

import com.tibco.pvm.api.session.PmContext;

/**
 * A PMAQL utility interface to provide abstraction of classes that can provide context.
 */
public interface PmContextHolder {
	/**
	 * Return the context to use as a parameter for interacting with PMAQL.
	 * @return PMAQL context
	 */
    PmContext getContext();
}
