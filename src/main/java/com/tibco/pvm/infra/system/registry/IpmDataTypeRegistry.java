package com.tibco.pvm.infra.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.registry.PmDataTypeRegistry;
import com.tibco.pvm.system.registry.specs.PmDataTypeSpec;

/**
 * Type registry that also serves as the data system catalog, adding registration of internal types
 * and removal of types owned by a module.
 */
public interface IpmDataTypeRegistry extends PmDataSystemCatalog, PmDataTypeRegistry {

    /**
     * Method allow registering types in the registry using internal (predefined) ipm type spec
     */
    public void registerInternalType(PmContext context, int typeId, PmDataTypeSpec spec);

    /**
     * Registers a batch of predefined expression data types.
     */
    public void registerInternalTypes(PmContext context, DataType[] internalTypes);

    /**
     * Method allow to delete data types that belongs to the specify module
     *
     * @param module module that the data types belongs
     */
    public void deleteTypesByModule(PmModule module);
}
