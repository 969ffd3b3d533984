/*
 * Holds a named attribute definition in plain fields: a Java data type, a default value, traits
 * and details, set through the constructor or setters and read back through the attribute getters.
 * Both getValue and getRawValue return the stored default value, and both getDataType and
 * getValueType return the same data type.
 */
package com.tibco.pvm.dataexch.java.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.io.Serializable;

/**
 * The bare minimum definition of an attribute
 */
public class PmJavaAttrImpl implements PmAttribute, Serializable {
	private static final long serialVersionUID = 1L;
	
	private String m_name;
	private JavaDataTypes m_dataType;
	private Object m_defaultValue;
	private Short m_traits;
	private short m_details;
	
	public PmJavaAttrImpl() {
	}
	
	public PmJavaAttrImpl(String name, JavaDataTypes dataType, Object defalutValue,
						  Short details, Short traits) {
		m_name = name;
		m_dataType = dataType;
		m_defaultValue = defalutValue;
		// A null details argument is stored as 0 because the field is a primitive short, while
		// traits keeps a null as given.
		m_details = (details == null) ? 0 : details.shortValue();
		m_traits = traits;
	}
	
	public void setName( String name ) {
		m_name = name;
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setJavaType(JavaDataTypes dataType) {
		m_dataType = dataType;
	}
	
	public DataType getDataType() {
		return m_dataType;
	}
	
	public void setValue(Object defalutValue) {
		m_defaultValue = defalutValue;
	}
	
	public Object getValue() {
		return m_defaultValue;
	}
	
	@Override
    public Object getRawValue(PmContext context ) {
		return m_defaultValue;
	}
	
	public void setDetails(Short details) {
		m_details = (details == null) ? 0 : details.shortValue();
	}
	
	public short getDetails() {
		return m_details;
	}
	
	public void setTraits(Short traits) {
		m_traits = traits;
	}

	@Override
    public Short getTraits() {
		return m_traits;
	}

	public DataType getValueType() {
		return m_dataType;
	}

	@Override
	public String toString() {
		return String.format("JavaAttrDef[%s, %s, %s]", m_name, m_dataType, m_defaultValue);
	}
}
