/*
 * Validates module requests and forwards them to an IpmModuleStore, deciding on each call whether
 * the store work goes through an IpmTxBlockRunner. Every store-bound method applies the same rule:
 * if the store reports itself as a database store and the context has no transaction in progress,
 * the store call is wrapped in an IpmRunnable and handed to the runner; otherwise the store is
 * called directly with the caller's context. Argument checks come before that decision, so
 * rejected input never reaches the runner or the store. Questions about whether a module is active
 * or deletable go to the module itself.
 */
package com.tibco.pvm.infra.system.manager;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.manager.store.IpmModuleStore;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.infra.util.block.IpmTxBlockRunner;

import java.util.List;

public class IpmModuleManagerImpl implements IpmModuleManager
{
    private final IpmModuleStore moduleStore;

    /**
     * Consulted only when the store is a database store and no transaction is already in progress.
     */
    private final IpmTxBlockRunner txBlockRunner;

    public IpmModuleManagerImpl(IpmModuleStore moduleStore, IpmTxBlockRunner txBlockRunner)
    {
        this.moduleStore = moduleStore;
        this.txBlockRunner = txBlockRunner;
    }

    @Override
    public IpmModuleStore getStore()
    {
        return moduleStore;
    }

    @Override
    public PmModule createModule(final PmContext context, final PmObjectType moduleType, final String name)
    {
        // Checks run in this order, so a call with both a null type and a null name reports the
        // type first.
        if (moduleType == null)
        {
            throw new NullPointerException("ModuleType cannot be null");
        }
        if (moduleType.getTypeName().getSpace() != PmObjectSpace.MODULE)
        {
            throw new IllegalArgumentException("Specified object type not a module type");
        }
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }
        // A name of only spaces trims to an empty string and is rejected here, the same as an
        // empty name.
        if (name.trim().isEmpty())
        {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        // Because of short-circuit evaluation, the context is dereferenced only for database
        // stores. Inside the runnable, the run parameter shadows the outer context, so the store
        // receives whatever context the runner supplies.
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<PmModule>() {

                @Override
                public PmModule run(PmContext context)
                {
                    return moduleStore.createModule(context, moduleType, name);
                }
            });
        else
            return moduleStore.createModule(context, moduleType, name);
    }

    /**
     * Delegates to the two-argument overload, so that overload's null and blank name checks apply
     * here as well.
     */
    @Override
    public PmModule createNewModuleVersion(PmContext context, String moduleName, PmModule contents)
    {
        // the provided module contents are not used
        return createNewModuleVersion(context, moduleName);
    }

    @Override
    public PmModule createNewModuleVersion(final PmContext context, final String moduleName)
    {
        if (moduleName == null)
        {
            throw new NullPointerException("Name cannot be null");
        }
        if (moduleName.trim().isEmpty())
        {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<PmModule>() {
                @Override
                public PmModule run(PmContext context)
                {
                    return moduleStore.createNewModuleVersion(context, moduleName);
                }
            });
        else
            return moduleStore.createNewModuleVersion(context, moduleName);
    }

    @Override
    public void deleteModule(final PmContext context, final PmModule module)
    {
        // This method does no argument checks, so a null module is passed to the store as it is.
        // The runnable returns null only because IpmRunnable<Object> needs a return value; the
        // runner's result is discarded.
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            txBlockRunner.run(context, new IpmRunnable<Object>() {

                @Override
                public Object run(PmContext context)
                {
                    moduleStore.delete(context, module);
                    return null;
                }
            });
        else
            moduleStore.delete(context, module);
    }

    @Override
    public boolean isActive(PmContext context, PmModule module)
    {
        // Asks the module itself, bypassing both the store and the transaction rule used by the
        // other methods.
        return module.isActive(context);
    }

    @Override
    public boolean canBeDeleted(PmContext context, PmModule module)
    {
        return module.canBeDeleted(context);
    }

    @Override
    public PmModule getModule(final PmContext context, final String name, final Integer version)
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }
        // The version is passed through unchanged, including null; how a null version is read is
        // left to the store.
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<PmModule>() {
                @Override
                public PmModule run(PmContext context)
                {
                    return moduleStore.getModule(context, name, version);
                }
            });
        else
            return moduleStore.getModule(context, name, version);
    }

    @Override
    public List<PmModule> getModules(final PmContext context)
    {
        // getAllModules takes no context, so here the context only drives the transaction
        // decision.
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<List<PmModule>>() {
                @Override
                public List<PmModule> run(PmContext context)
                {
                    return moduleStore.getAllModules();
                }
            });
        else
            return moduleStore.getAllModules();
    }

    @Override
    public List<PmModule> getModuleVersions(final PmContext context, final String name)
    {
        // Only null is rejected; unlike the create methods, an empty or blank name reaches the
        // store.
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<List<PmModule>>() {
                @Override
                public List<PmModule> run(PmContext context)
                {
                    return moduleStore.getModuleVersions(name);
                }
            });
        else
            return moduleStore.getModuleVersions(name);
    }

    @Override
    public List<PmModule> findModulesByName(final PmContext context, final String moduleNamePattern)
    {
        // Only a null pattern is rejected; an empty pattern is passed on to findByName.
        if (moduleNamePattern == null)
        {
            throw new NullPointerException("Name pattern cannot be null");
        }
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<List<PmModule>>() {
                @Override
                public List<PmModule> run(PmContext context)
                {
                    return moduleStore.findByName(context, moduleNamePattern);
                }
            });
        else
            return moduleStore.findByName(context, moduleNamePattern);
    }

    @Override
    public List<PmModule> getUnfinalizedModules(final PmContext context)
    {
        // Follows the same rule: go through the runner for a database store with no transaction in
        // progress, otherwise call the store directly.
        if (moduleStore.isDbStore() && !context.isTransactionInProgress())
            return txBlockRunner.run(context, new IpmRunnable<List<PmModule>>() {
                @Override
                public List<PmModule> run(PmContext context)
                {
                    return moduleStore.getUnfinalizedModules(context);
                }
            });
        else
            return moduleStore.getUnfinalizedModules(context);

    }

}
