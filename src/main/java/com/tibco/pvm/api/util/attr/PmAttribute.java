package com.tibco.pvm.api.util.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.session.PmContext;

/**
 * getDetails() is a bit set built from PmAttrDetail values. getTraits() is a nullable Short that
 * this API never interprets.
 */
public interface PmAttribute extends TypedValue {
	
	/**
	 * @return The Attribute name. Never null.
	 */
	public String getName();

	/**
	 * @return the details or metadata associated with the attribute.
	 * @see PmAttrDetail
	 */
	public short getDetails();
	
	/**
	 * Traits allow users to attach meta-data to an attribute. Traits are
	 * represented by a short value.
	 * 
	 * @return the Trait associated with this attribute.
	 */
	public Short getTraits();
	
	/**
	 * Returns the raw value of the attribute.
	 * 
	 * @param context
	 *            The Pm session context. May be null.
	 * @return The raw value.
	 */
	public Object getRawValue(PmContext context);

	/***
	 * @deprecated  Use getDataType() inherited from the TypedValue interface.
	 * @return The value DataType. Never null.
	 */
	@Deprecated
	public DataType getValueType();
}
