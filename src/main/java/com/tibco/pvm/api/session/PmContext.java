package com.tibco.pvm.api.session;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.helpers.PmRuntimeHelpers;
import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.api.transaction.PmTxType;
import com.tibco.pvm.api.util.PmLocalSettingsManager;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.system.PmSysContext;
import com.tibco.pvm.system.util.service.PmService;
import com.tibco.pvm.util.PmCodeTranslator;

/**
 * Execution context under a group, giving access to engines, transactions, services and object
 * lookup.
 */
public interface PmContext
{
    /**
     * Get the {@link PmGroup} this context is executing under.
     * <p>
     * @return The current group.
     */
    public PmGroup getGroup();
    
    public PmLocalEngine getLocalEngine();
    
    /**
     * Engine looked up by number; getEngine(String) takes a key instead.
     */
    public PmEngine getEngine(int engineNumber);
    
    public PmEngine getEngine(String engineKey);

    public PmSession getSession();
    
    /**
     * @deprecated use {@link #getRtHelpers(PmExecMode)} instead.
     */
    @Deprecated
    public PmRuntimeHelpers getRtHelpers();
    
    public PmRuntimeHelpers getRtHelpers(PmExecMode execMode);
    
    public PmTransactionManager getTransactionManager(PmTxType txType);
    
    /**
     * Returns the transaction manager whose transaction is active in this context.
     */
    public PmTransactionManager getActiveTransactionManager();
    
    public boolean isTransactionInProgress();
    
    public PmSysContext getSysContext();
    
    /**
     * Looks up a service by name, typed to the given class; the overload below also selects an
     * exec mode.
     */
    public <T extends PmService> T getService(String serviceName, Class<T> T);
    
    public <T extends PmService> T getService(PmExecMode execMode, String serviceName, Class<T> T);

    public PmCodeTranslator getCodeTranslator(PmCodeTranslator.Type type);
    
    /**
     * Lookup by id; the overload below resolves a uri as produced by PmObject.getUri().
     */
    public PmObject findObject(PmId id);

    public PmObject findObject(String uri);
    
    /**
     * Provides access to methods which find objects in the process inventory
     * given a key (PvmId) or uri (as produced by calling {@link PmObject#getUri()}).
     */
    public PmObjectFinder getObjectFinder();

    /**
     * Provides access to a set of interfaces which manage local settings for
     * various objects such as Applications, Tasks, and Jobs.
     */
    public PmLocalSettingsManager getLocalSettingsManager();
    
    /**
     * Returns if PVM has a GroupLock.
     * @return true if have GroupLock.
     */
    @Deprecated
    public boolean haveGroupLock();
    
    
    //----------------------------------------------------------------------------------------------
    //
    //  DEPRECATED
    //
    //----------------------------------------------------------------------------------------------
    
    /**
     * @deprecated Use {@link #getTransactionManager(PmTxType)} instead.
     */
    @Deprecated
    public PmTransactionManager getTransactionManager();
}
