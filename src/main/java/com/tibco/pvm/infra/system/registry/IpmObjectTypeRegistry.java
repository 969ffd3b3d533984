package com.tibco.pvm.infra.system.registry;

import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.system.registry.PmObjectTypeRegistry;

/**
 * Internal interface for ObjectTypeRegistry
 */
public interface IpmObjectTypeRegistry extends PmObjectSystemCatalog, PmObjectTypeRegistry {
}
