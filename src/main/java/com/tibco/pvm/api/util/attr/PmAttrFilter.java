package com.tibco.pvm.api.util.attr;

import java.util.List;

/**
 * This effectively defines a filter interface that may be passed through to certain attribute handling methods
 * which will serve to filter the list of returned Attributes based on some user defined criteria.
 * For example, calling 'getAttributes(null)' will essentially return attributes as well as properties defined. This feature will allow users of the API
 * to request a more specific list of criteria, i.e. they may not want properties, they may want filtered Attributes by name,
 * detail or type based on detail values, such as indexed. For example passing in an indexed filter to the getAttributes() method would only
 * return attributes which were indexed.
 * @ingroup AttrSupport
 */
public interface PmAttrFilter {

	/**
	 * Filters the raw list.
	 * 
	 * @param rawList The list of attributes to filter.
	 * @return The filtered list of attributes.
	 */
	List<PmAttribute> filter(List<PmAttribute> rawList);
	
}
