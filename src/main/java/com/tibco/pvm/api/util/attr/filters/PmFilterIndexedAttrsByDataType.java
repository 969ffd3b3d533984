package com.tibco.pvm.api.util.attr.filters;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.util.attr.PmAttrDetail;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter used to support a specific request for obtaining indexed attributes by a particular data type.
 * 
 * @ingroup AttrSupport
 */
public final class PmFilterIndexedAttrsByDataType implements PmAttrFilter, PmAttrFilterInfo {

	private DataType dataType;
	
	@SuppressWarnings("unused")
	private PmFilterIndexedAttrsByDataType() {
	}
	
	/**
	 * A null dataType is allowed and falls back to PmFilterIndexedAttrs.
	 */
	public PmFilterIndexedAttrsByDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns a new list. The input list is not modified.
	 */
	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		if(dataType == null) {
			// A null type gives exactly the plain indexed-attribute result.
			return PmFilterIndexedAttrs.INSTANCE.filter(rawList);
		}
		
		List<PmAttribute> ret = new ArrayList<PmAttribute>();
		// An attribute is kept when its INDEXED bit is set and its data type is the one asked for.
		for(PmAttribute a : rawList){
			short details = a.getDetails();
			// INDEXED is the sign bit, so the masked value is negative when set
			int det = details & PmAttrDetail.INDEXED;
			if(det != 0 && dataType.equals(a.getDataType())) {
					ret.add(a);
			}
		}
		return ret;
	}
	
	public DataType getDataType() {
		return this.dataType;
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
		return true;
	}

}
