package com.tibco.pvm.api.util.attr.filters;

import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.internal.PmRegExUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Attribute filter that looks for attributes matching a pattern
 * 
 * @ingroup AttrSupport
 */
public final class PmFilterAttrsByNamePattern implements PmAttrFilter {

	private final Pattern pattern;
	private final String namePattern;

	/**
	 * Filters an Attribute based on whether or not it matches a name pattern. If no regular expression
	 * could be created from the pattern, a plain name comparison is used instead. If both are null,
	 * nothing will be changed on the filtered list.
	 *
	 * @param namePattern The pattern to match or null.
	 */
	public PmFilterAttrsByNamePattern(String namePattern) {
		// The regex is built once. If it is null, the filter falls back to plain equality on
		// namePattern.
		this.pattern = PmRegExUtil.createJavaPattern(namePattern);
		this.namePattern = namePattern;
	}

	/**
	 * Filters out any Attr that doesn't match the name pattern specified at construction time.
	 * If the list to which the filter is to be applied contains null in any of it's array indexes this routine will throw an NPE.
	 */
	public List<PmAttribute> filter(List<PmAttribute> rawList) {
		// With neither a pattern nor a name, the list is returned unchanged.
		if(pattern != null || namePattern != null) {
			// Removes in place from the end so that the remaining indices stay valid. The list
			// must be mutable.
			for (int i = rawList.size() - 1; i >= 0; i--) {
				PmAttribute d = rawList.get(i);
				String dname = d.getName();
				boolean found = false;
				if(pattern != null) {
					Matcher m = pattern.matcher(dname);
					// matches() requires the pattern to match the whole name. For example, a
					// pattern "ab" does not keep "xaby".
					found = m.matches();
				} else {
					// Exact comparison is used only when no pattern was created.
					found = dname.equals(namePattern);
				}
				if (!found) rawList.remove(i);
			}
		}
		return rawList;
	}

	/**
	 * @return The pattern.
	 */
	public String getNamePattern() {
		return this.namePattern;
	}

}
