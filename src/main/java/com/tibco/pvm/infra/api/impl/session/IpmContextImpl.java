/*
 * Provides a per-context view of the running system: group, engines, transaction managers, runtime
 * helpers, object finder, services, code translators and loggers. A context belongs to one session
 * and one shared system context. Its construction resolves a fixed set of beans once through the
 * system context's bean accessor, and later calls read those fields. Group, local engine, logger
 * and code translators are forwarded to the system context, and services come from the session's
 * service catalog. Transaction state is read live from the two transaction managers on each call,
 * so it reflects whichever one has a transaction open at that moment.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.helpers.PmRuntimeHelpers;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.api.transaction.PmTxType;
import com.tibco.pvm.api.util.PmLocalSettingsManager;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.infra.system.engine.IpmEngineManager;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.system.PmSysContext;
import com.tibco.pvm.system.util.service.PmService;
import com.tibco.pvm.util.PmCodeTranslator;

import org.slf4j.Logger;

public class IpmContextImpl implements PmContext {

    private final IpmSysContextImpl sysContext;
    private final PmSession session;
    private final PmTransactionManager txManager;
    private final PmTransactionManager xaTxManager;
    private final PmRuntimeHelpers dbRuntimeHelpers;
    private final PmRuntimeHelpers imcRuntimeHelpers;
    private final PmObjectFinder objectFinder;
    private final IpmEngineManager engineManager;
    private final PmLocalSettingsManager localSettingsManager;
    
    /**
     * Package-private, so contexts are built by IpmSessionImpl.newContext; every bean lookup
     * happens here, once per context, and the system context's bean accessor must already be
     * usable.
     */
    IpmContextImpl(PmSession session, IpmSysContextImpl sysContext) {
        this.session = session;
        this.sysContext = sysContext;

        imcRuntimeHelpers = sysContext.getBeanAccessor().getBean("pvm-imc-helper-runtime", PmRuntimeHelpers.class);
        dbRuntimeHelpers = sysContext.getBeanAccessor().getBean("pvm-db-helper-runtime", PmRuntimeHelpers.class);
        
        txManager = sysContext.getBeanAccessor().getBean("pvm-tx-txManager", PmTransactionManager.class);
        xaTxManager = sysContext.getBeanAccessor().getBean("pvm-tx-xaTxManager", PmTransactionManager.class);
        objectFinder = sysContext.getBeanAccessor().getBean("pvm-util-objectFinder", PmObjectFinder.class);
        localSettingsManager = sysContext.getBeanAccessor().getBean("pvm-manager-localSettings", PmLocalSettingsManager.class);
        engineManager = sysContext.getBeanAccessor().getBean("pvm-manager-engine", IpmEngineManager.class);
    }
    
    @Override
    public PmGroup getGroup() {
        return sysContext.getGroup();
    }
    
    @Override
    public PmLocalEngine getLocalEngine() {
        return sysContext.getLocalEngine();
    }

    @Override
    public PmEngine getEngine(int engineId) {
        // Negative ids are answered with null without asking the engine manager.
        if (engineId < 0) {
            return null;
        }
        return engineManager.getEngine(engineId);
    }

    /**
     * A null alias yields null before the engine manager is consulted.
     */
    public PmEngine getEngine(String engineAlias) {
        if (engineAlias == null) {
            return null;
        }
        return engineManager.getEngine(engineAlias);
    }

    @Override
    public PmSession getSession() {
        return session;
    }

    public PmLocalSettingsManager getLocalSettingsManager() {
        return localSettingsManager;
    }
    
    /**
     * Same as getRtHelpers(PERSISTENT): the database-backed helpers.
     */
    public PmRuntimeHelpers getRtHelpers() {
        return dbRuntimeHelpers;
    }

    public PmRuntimeHelpers getRtHelpers(PmExecMode mode) {
        // Null counts as persistent, so only an explicit non-persistent mode selects the in-memory
        // helpers; e.g. null gives the database helpers.
        if (mode == PmExecMode.PERSISTENT || mode == null) {
            return dbRuntimeHelpers;
        } else {
            return imcRuntimeHelpers;
        }
    }

    @Override
    public PmTransactionManager getTransactionManager(PmTxType type) {
        // Only XA selects the XA manager; any other type, including null, gets the ordinary
        // manager.
        if (type == PmTxType.XA) {
            return xaTxManager;
        } else {
            return txManager;
        }
    }
    
    /**
     * Returns the manager that currently has a transaction open, or null when neither does.
     */
    public PmTransactionManager getActiveTransactionManager() {
        // The ordinary manager is checked first, so if both report a transaction in progress the
        // ordinary one is returned.
        if (txManager.isTransactionInProgress()) {
            return txManager;
        } else {
            // The XA manager is null-checked here, so a missing XA bean just means only the
            // ordinary manager can be reported as active.
            if (xaTxManager != null && xaTxManager.isTransactionInProgress()) {
                return xaTxManager;
            }
        }
        return null;
    }

    @Override
    public boolean isTransactionInProgress() {
        // True exactly when getActiveTransactionManager finds either manager with a transaction in
        // progress.
        if (getActiveTransactionManager() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public PmSysContext getSysContext() {
        return sysContext;
    }

    /**
     * The catalog is fetched from the session on each call, and the cast to T is unchecked.
     */
    public <T extends PmService> T getService(String serviceName, Class<T> serviceClass) {
        return (T) session.getServiceCatalog().getService(serviceName, serviceClass);
    }
 
    public <T extends PmService> T getService(PmExecMode execMode, String serviceName, Class<T> serviceClass) {
        return (T) session.getServiceCatalog().getService(execMode, serviceName, serviceClass);
    }
    
    @Override
    public PmCodeTranslator getCodeTranslator(PmCodeTranslator.Type type) {
        // Resolved through the system context's PvmSystem rather than held in this context.
        return sysContext.getSystem().getCodeTranslator(type);
    }
    
    public Logger getLogger() {
        return sysContext.getLogger();
    }
    
    /**
     * Package-private so IpmAccessorHelper can expose it without widening the public API.
     */
    IpmBeanAccessor getBeanAccessor() {
        return sysContext.getBeanAccessor();
    }

    public PmObject findObject(PmId id) {
        return objectFinder.findObject(id);
    }

    @Override
    public PmObject findObject(String uri) {
        return objectFinder.findObject(uri);
    }

    @Override
    public PmTransactionManager getTransactionManager() {
        return txManager;
    }

    @Override
    public PmObjectFinder getObjectFinder() {
        return objectFinder;
    }

    /**
     * Passes this context to the group, so lock ownership is asked for this particular context.
     */
    public boolean haveGroupLock() {
        return sysContext.getGroup().haveLock(this);
    }

}
