package com.tibco.pvm.api.util.attr.filters;

import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.List;

/**
 * Filters out Attrs that are not contained in the list of names passed per the constructor.
 * @ingroup AttrSupport
 */
public final class PmFilterAttrsByNameList implements PmAttrFilter {

	private final List<String> names;
	private final String[] nameArray;

	/**
	 * @param attributeNames The attribute names.
	 */
	public PmFilterAttrsByNameList(List<String> attributeNames) {
		this.names = attributeNames;
		// The names are copied to an array once, so later changes to attributeNames do not affect
		// matching. getNames() still returns the live list.
		this.nameArray =  attributeNames.toArray(new String[attributeNames.size()]);
	}

	/**
	 * Filters out any Attr that doesn't belong to the list of names specified at construction time.
	 */
	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		final int cnt = nameArray.length;
		if(cnt >= 0) {
			// Iterates backwards so that remove(i) does not shift the indices still to be visited.
			// The passed list is changed in place and must be mutable.
			for (int i = rawList.size() - 1; i >= 0; i--) {
				PmAttribute d = rawList.get(i);
				String dname = d.getName();
				boolean found = false;
				for (String name : nameArray) {
					// Matching is exact and case-sensitive. A null attribute name throws a
					// NullPointerException.
					if (dname.equals(name)) {
						found = true;
						break;
					}
				}
				if (!found) rawList.remove(i);
			}
		}
		return rawList;
	}

	/**
	 * @return The list of names.
	 */
	public List<String> getNames() {
		return this.names;
	}

}
