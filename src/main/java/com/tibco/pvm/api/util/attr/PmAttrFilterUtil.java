package com.tibco.pvm.api.util.attr;

/**
 * @ingroup AttrSupport
 */
public class PmAttrFilterUtil {
	
	private PmAttrFilterUtil() {
	}

	private static class DefaultFilterInfo implements PmAttrFilterInfo {
		private final boolean isNull;
		
		private DefaultFilterInfo(boolean isNull) {
			this.isNull = isNull;
		}
		
		@Override
		public boolean addProperties() {
			return true;
		}

		@Override
		public boolean addModelAttrs() {
			return true;
		}

		@Override
		public boolean applyFilter() {
			// This is false only for the shared instance used when no filter is given.
			return isNull ? false : true;
		}
		
	}
	
	/**
	 * Shared by every non-null filter that does not implement PmAttrFilterInfo. It adds everything
	 * and runs the filter.
	 */
	private static final PmAttrFilterInfo defaultFilterInfo = new DefaultFilterInfo(false);
	private static final PmAttrFilterInfo nullFilterInfo = new DefaultFilterInfo(true);
	
	/**
	 * Gets the filter information for the given filter. If the filter implements PmAttrFilterInfo it is
	 * returned as is. Otherwise properties and model attributes are both added, and the filter is
	 * applied only if it is not null.
	 * @param filter An filter or null.
	 * @return The PmAttrFilterInfo. Never null.
	 */
	public static PmAttrFilterInfo getFilterInfo(PmAttrFilter filter) {
		// A filter that also implements PmAttrFilterInfo decides for itself, for example to
		// exclude properties.
		if (filter instanceof PmAttrFilterInfo) return (PmAttrFilterInfo)filter;
		// Null maps to an info whose applyFilter() is false, so the caller never calls filter() on
		// null.
		return (filter == null) ? nullFilterInfo : defaultFilterInfo;
	}

}
