package com.tibco.pvm.api.util.attr.filters;

import com.tibco.pvm.api.util.attr.PmAttrDetail;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Only returns PmAttribute instances which are not properties.
 * @ingroup AttrSupport
 */
public class PmFilterNonPropertyAttrs implements PmAttrFilter, PmAttrFilterInfo {

	public final static PmFilterNonPropertyAttrs INSTANCE = new PmFilterNonPropertyAttrs();
	
	// Cannot instantiate unless internal
	private PmFilterNonPropertyAttrs() {
	}
	
	/**
	 * Filters out any attributes whose details mark them as properties.
	 */
	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		// A copy is built, so rawList is left unchanged when filter() is called directly.
		List<PmAttribute> retList = new ArrayList<PmAttribute>();
		for(PmAttribute a : rawList){
			// keep strict model attributes, not properties
			short details = a.getDetails();
			// Both PROPERTY bits must be set. For example, SYSTEM alone (0x0001) passes, but
			// 0x0005 is dropped.
			if((details & PmAttrDetail.PROPERTY) != PmAttrDetail.PROPERTY) {
				retList.add(a);
			}
		}
		return retList;
	}

	@Override
	public boolean addProperties() {
		return false;
	}

	@Override
	public boolean addModelAttrs() {
		return true;
	}

	@Override
	public boolean applyFilter() {
		// This is false, so callers that honour the info do not run filter(). Excluding properties
		// via addProperties() is enough.
		return false;
	}

}
