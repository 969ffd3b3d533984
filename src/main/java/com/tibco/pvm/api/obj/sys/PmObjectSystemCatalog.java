/*
 * Catalog interface fixing the generic catalog to object systems and object types, adding nothing.
 */
package com.tibco.pvm.api.obj.sys;

import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.util.typesys.PmTypeSystemCatalog;

public interface PmObjectSystemCatalog
        extends
        PmTypeSystemCatalog<PmObjectSystem, PmObjectType> {

}
