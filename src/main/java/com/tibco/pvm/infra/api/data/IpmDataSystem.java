package com.tibco.pvm.infra.api.data;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.data.sys.PmDataSystem;

/**
 * An extension to {@link PmDataSystem}
 */
public interface IpmDataSystem extends PmDataSystem
{
	/**
	 * Get the type definition of the specified type id.
	 */
	DataType getType(int typeId);
}
