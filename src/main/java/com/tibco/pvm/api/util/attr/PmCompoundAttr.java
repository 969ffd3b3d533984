package com.tibco.pvm.api.util.attr;

import com.tibco.expr.core.datatype.DataType;

/**
 * Represents an attribute whose value type is a compound type.
 * @ingroup AttrSupport
 */
public interface PmCompoundAttr extends PmAttribute {
	
	/**
	 * The element type. The factory only accepts a subtype from the same type system as the
	 * attribute type.
	 */
	public DataType getSubType();

}
