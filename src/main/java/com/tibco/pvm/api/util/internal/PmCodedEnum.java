package com.tibco.pvm.api.util.internal;

/**
 * A PMAQL utility interface to provide abstraction of enumerated lists
 */
public interface PmCodedEnum {

	/**
	 * Returns the numeric code associated with this enumerated value.
	 * Use of code is generally a more efficient means of comparison than the enumeration itself.
	 * @return numeric code
	 */
	short toCode();

}
