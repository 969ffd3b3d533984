package com.tibco.pvm.api.data.sys;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.pvm.api.PmModule;

/**
 * Manages the XML data type system.
 *
 */
public interface PmXmlDataSystem extends PmDataSystem {
	/**
	 * Gets the XML data type by a type name within a module.
	 */
    public XmlDataType getType(final PmModule model, final TypeName<String> typeName, final boolean elementNotType);
	/**
	 * Gets the XML data type by a type name.
	 */
    public XmlDataType getType(final TypeName<String> typeName, final boolean elementNotType);
}
