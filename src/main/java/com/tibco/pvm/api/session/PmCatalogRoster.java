package com.tibco.pvm.api.session;

import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.system.util.service.PmServiceCatalog;

/**
 * A collection of catalog references for use with API methods
 * which require access to catalogs.
 */
public interface PmCatalogRoster
{
    /**
     * Catalog reference handed to API methods that need data system access.
     */
    public PmDataSystemCatalog getDataSystemCatalog();
    
    public PmObjectSystemCatalog getObjectSystemCatalog();
    
    /**
     * Service catalog for API calls that look up services.
     */
    public PmServiceCatalog getServiceCatalog();
}
