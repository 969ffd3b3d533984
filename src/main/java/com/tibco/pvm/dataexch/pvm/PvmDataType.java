/*
 * Enumerates the PVM type system's data types, each with a numeric id and a type name in the
 * com.tibco.pvm namespace, and LIST is the only compound one. An id is turned back into its
 * constant by a linear search over values().
 */
package com.tibco.pvm.dataexch.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;

/**
 * Data types of the PVM type system.
 */
public enum PvmDataType implements DataType {
	ID( 9500, "com.tibco.pvm", "Id" ),
	OBJECT( 9501, "com.tibco.pvm", "Object" ), 
	OBJECT_TYPE( 9502, "com.tibco.pvm", "ObjectType" ), 
	OBJECT_SPACE(9503, "com.tibco.pvm", "ObjectSpace"),
	TOKEN_BLOCKER(9504, "com.tibco.pvm", "TokenBlocker"),
	VERSION( 9550, "com.tibco.pvm", "Version"),
	LIST( 9600, "com.tibco.pvm", "List", true);
	
	private static final String TYPE_SYSTEM_NAME = "PVM";

	private int m_id;
	private TypeName<String> m_typeName;
	private boolean m_isCompound;
	
	private PvmDataType(int id, String namespace, String localName) {
		this(id, namespace, localName, false);
	}
	
	private PvmDataType(int id, String namespace, String localName, boolean isCompound) {
		m_id = id;
		m_typeName = new TypeNameImpl(namespace, localName);
		m_isCompound = isCompound;
	}
	
	
	public static PvmDataType fromId(int id) {
		PvmDataType result = null;
		// Ids outside 9500 to 9600 return null without a search, and an id inside the range that
		// matches no constant, such as 9505, also leaves result null.
		if ( id >= 9500 && id <= 9600 ) {
			for(PvmDataType javaType : values()) {
				if ( javaType.m_id == id ) {
					result = javaType;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public int getId() {
		return m_id;
	}

	@Override
	public String getTypeSystemName() {
		return TYPE_SYSTEM_NAME;
	}

	public TypeName<String> getTypeName() {
		return m_typeName;
	}
	
	public boolean isCompound() {
		return m_isCompound;
	}
	
	public static PvmDataType toTypeEnum(DataType dataType) {
		// Any DataType is matched by its id alone, so a type whose id is not a PVM id yields null.
		return fromId(dataType.getId());
	}

	@Override
	public String toString() {
		return String.format("DataType[%s-%s:%s]",TYPE_SYSTEM_NAME, m_typeName.getSpace(), m_typeName.getLocalName());
	}
}
