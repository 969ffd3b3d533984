package com.tibco.pvm.api.util.attr;

/**
 * This interface defines a set of short integer values that are to be used with PmAttribute objects to
 * provide information regarding the attribute.
 * 
   <b>SYSTEM</b> = Identifies the attribute as a system attribute.
   <b>READ_ONLY</b> = Defines the attribute as being read only.
   <b>PROPERTY</b> = Defines the attribute as being a property instance.
   <b>NONPAGEABLE</b> = Identifies an attribute or property as not pageable.
   <b>PRESERVE</b> = Specifies that the attribute should be preserved.
   <b>INDEXED</b> = Identifies an attribute as indexed; stored in the sign bit of the details value.
 */
public interface PmAttrDetail {
	public static final short NONE = 0x0000; //00000000 00000000
	
	public static final short SYSTEM = 0x0001; //00000000 00000001
	public static final short READ_ONLY = 0x0002; //00000000 00000010
	/**
	 * Holds both the SYSTEM bit and 0x0004, so every property also tests as a system attribute.
	 * For example, 0x0005 & SYSTEM is 1. Test for a property by requiring both bits, as
	 * PmFilterNonPropertyAttrs does.
	 */
	public static final short PROPERTY  = 0x0005; //00000000 00000101
	
	/**
	 * The high-byte flags do not overlap the low-byte flags and can be OR'ed with them freely.
	 */
	public static final short NONPAGEABLE = 0x0100 ; //00000001 00000000
	public static final short PRESERVE = 0x0200 ; //00000010 00000000

	/**
	 * The cast is needed because 0x8000 (32768) is above Short.MAX_VALUE. As a short it is -32768,
	 * so any details value with this bit set is negative.
	 */
	public static final short INDEXED = (short) 0x8000; //10000000 00000000
}
