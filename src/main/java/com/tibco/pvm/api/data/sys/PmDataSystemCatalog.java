package com.tibco.pvm.api.data.sys;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.util.typesys.PmTypeSystemCatalog;

/**
 * Contract that manages collections of data typeSystems/data types, and provides retrieval operations
 *
 */
public interface PmDataSystemCatalog extends PmTypeSystemCatalog<PmDataSystem,DataType> {
    /**
     * Gets the XML data type system.
     * @return the XML data system
     */
    public PmXmlDataSystem getXmlDataSystem();
}
