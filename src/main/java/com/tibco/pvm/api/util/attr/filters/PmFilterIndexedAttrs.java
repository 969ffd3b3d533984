package com.tibco.pvm.api.util.attr.filters;

import com.tibco.pvm.api.util.attr.PmAttrDetail;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter used to obtain 'indexed' Attributes. The method <code>filter</code> only returns Attrs which are indexed;
 * properties are not added.
 * @ingroup AttrSupport
 */
public final class PmFilterIndexedAttrs implements PmAttrFilter, PmAttrFilterInfo {
	
	public static final PmFilterIndexedAttrs INSTANCE = new PmFilterIndexedAttrs();
	
	// Cannot instantiate unless internal
	private PmFilterIndexedAttrs() {
	}

	/**
	 * Returns a new list and leaves rawList untouched.
	 */
	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		List<PmAttribute> ret = new ArrayList<PmAttribute>();
		for(PmAttribute a : rawList){
			short details = a.getDetails();
			// INDEXED is the sign bit, so the masked value is negative when set
			int iden = details & PmAttrDetail.INDEXED;
			if(iden != 0)
				ret.add(a);
		}
		return ret;
	}

	@Override
	public boolean addProperties() {
		// Properties are not even added to the raw list for this filter.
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
