/*
 * Exposes the session's data system, object system and service catalogs through the catalog roster
 * interface, forwarding each getter to the session fixed at construction.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmCatalogRoster;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.system.util.service.PmServiceCatalog;

@Deprecated
public class IpmCatalogRosterImpl implements PmCatalogRoster {
    
    private final PmSession session;

    public IpmCatalogRosterImpl(PmSession session) {
        this.session = session;
    }

    /**
     * With IpmSessionImpl the catalog bean is fetched on first request and then cached by the
     * session.
     */
    public PmDataSystemCatalog getDataSystemCatalog() {
        return session.getDataSystemCatalog();
    }

    public PmObjectSystemCatalog getObjectSystemCatalog() {
        return session.getObjectSystemCatalog();
    }

    public PmServiceCatalog getServiceCatalog() {
        return session.getServiceCatalog();
    }
}
