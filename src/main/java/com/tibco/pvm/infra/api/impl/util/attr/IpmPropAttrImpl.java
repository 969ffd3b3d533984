/*
 * Read-only PmAttribute pairing an IpmProperty with a fixed value. Name, details, traits and type
 * all come from the property. getValue and getRawValue return the stored value unchanged, and the
 * context is unused.
 */
package com.tibco.pvm.infra.api.impl.util.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;

public class IpmPropAttrImpl implements PmAttribute {

	public IpmPropAttrImpl(IpmProperty property, Object value) {
		this.property = property;
		this.value = value;
	}

	public String getName() {
		return property.getName();
	}

	public short getDetails() {
		return property.getDetails();
	}
	
    public Short getTraits() {
        return property.getTraits();
    }

	/**
	 * Value type and data type both return the property's single data type.
	 */
	public DataType getValueType() {
		return property.getDataType();
	}

	public DataType getDataType() {
		return property.getDataType();
	}

	public Object getValue() {
		return value;
	}

	public Object getRawValue(PmContext ctx) {
		return value;
	}

	private final IpmProperty property;
	private final Object value;
}
