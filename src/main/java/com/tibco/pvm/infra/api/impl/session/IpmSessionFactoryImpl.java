/*
 * Hands out sessions that share the one system context given at construction.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.api.session.PmSessionFactory;

public class IpmSessionFactoryImpl implements PmSessionFactory {

    private final IpmSysContextImpl sysContext;
    
    public IpmSessionFactoryImpl(IpmSysContextImpl sysContext) {
        this.sysContext = sysContext;
    }

    /**
     * Each call returns a new IpmSessionImpl; the username and password take no part in building
     * it.
     */
    @Override
    public PmSession newSession(String username, String password) {
        return new IpmSessionImpl(sysContext);
    }

}
