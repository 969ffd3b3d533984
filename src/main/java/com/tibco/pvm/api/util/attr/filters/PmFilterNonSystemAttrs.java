package com.tibco.pvm.api.util.attr.filters;

import com.tibco.pvm.api.util.attr.PmAttrDetail;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters system attributes.
 * <p>
 * Models may contain system attributes that can become visible to the user. This filter
 * removes those attributes and only keeps the non system ones.
 * </p>
 * @ingroup AttrSupport
 */
public final class PmFilterNonSystemAttrs implements PmAttrFilter,PmAttrFilterInfo {

	public static final PmFilterNonSystemAttrs INSTANCE = new PmFilterNonSystemAttrs();
	
	// Cannot instantiate unless internal
	private PmFilterNonSystemAttrs() {
	}

	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		// Returns a new list, and the input is not modified.
		List<PmAttribute> ret = new ArrayList<PmAttribute>();
		for(PmAttribute a : rawList){
			short details = a.getDetails();
			// PROPERTY includes the SYSTEM bit, so properties are also removed here. For example,
			// 0x0005 & 0x0001 is 1.
			if((details & PmAttrDetail.SYSTEM) == 0) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public boolean addProperties() {
		// Properties are never added for this filter.
		return false;
	}

	@Override
	public boolean addModelAttrs() {
		return true;
	}

	@Override
	public boolean applyFilter() {
		return true;
	}

}
