package com.tibco.pvm.api.util;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;

/**
 * The interface is Serializable, so implementations and their fields must serialize too.
 */
public interface PmOpaqueAccessor<T> extends Serializable
{
	/**
	 * This method is a callback for defined Opaque getters.
	 * 
	 * @param context The context in which the call was given.
	 * 
	 * @return A new data object.
	 */
	T getData(PmContext context, PmObject pmo);
}
