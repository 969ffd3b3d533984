package com.tibco.pvm.api.util.attr;

/**
 * Allows a PmAttrFilter to explicitly specify whether it adds properties and/or model attributes.
 * 
 * @see PmAttrFilterUtil
 * @see PmAttrFilter
 * @ingroup AttrSupport
 */
public interface PmAttrFilterInfo {
	/**
	 * Whether property attributes are added to the raw list before filtering.
	 */
	boolean addProperties();
	boolean addModelAttrs();
	/**
	 * When false, filter() is not called.
	 */
	boolean applyFilter();
}
