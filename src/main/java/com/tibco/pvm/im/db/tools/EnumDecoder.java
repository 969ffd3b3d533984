/*
 * Finds by linear scan the first constant whose code equals the given int, or returns null.
 */
package com.tibco.pvm.im.db.tools;

public class EnumDecoder {
	private EnumDecoder() { }

	public static <E extends CodedEnum> E fromCode(E[] codedEnums, int code) {
		E theEnum = null;

		for (E anenum : codedEnums) {
			if (code == anenum.toCode()) {
				theEnum = anenum;
				break;
			}
		}
		return theEnum;
	}
}
