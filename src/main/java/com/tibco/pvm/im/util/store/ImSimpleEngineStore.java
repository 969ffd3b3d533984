/*
 * An IpmEngineStore that knows only the context's local engine. initialize must run before the
 * other methods, because it captures the local engine and builds the one-element list that the
 * engine queries return. The local engine's RUNNING state decides whether that list is reported as
 * active or inactive. Id lookups match only the local engine's id. The store always reports itself
 * accessible, and activity and shutdown notices are ignored.
 */
package com.tibco.pvm.im.util.store;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.engine.IpmEngineStore;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ImSimpleEngineStore
    implements IpmEngineStore
    ,IpmInitializeAware
{
    private PmLocalEngine localEngine;

    private List<PmEngine> engines;
    private String alias;
    @Override
    public com.tibco.pvm.infra.system.util.IpmInitializeAware.Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settings) {
        localEngine = context.getLocalEngine();
        // A fixed, unmodifiable one-element list that getActiveEngines and getInActiveEngines
        // share, so callers cannot change it.
        engines = Collections.unmodifiableList(Arrays.asList((PmEngine)localEngine));
    }

    @Override
    public boolean isStoreAccessible(boolean internal) {
        return true;
    }

    @Override
    public int newEngineEntry(String engineName, String domainName,
            String alias) {
        this.alias = alias;
        // Keeps the alias and always returns id 1, without comparing it to the local engine's id.
        return 1;
    }

    @Override
    public void updateLastActivity(int engineId) {

    }

    @Override
    public void engineShutdown(int engineId) {
       // noop
    }

    @Override
    public List<PmEngine> getInActiveEngines() {
        // Any state other than RUNNING counts as inactive, so for a given state exactly one of
        // this method and getActiveEngines returns the engine list.
        if(localEngine.getState() != PmLocalEngine.State.RUNNING) {
            return engines;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<PmEngine> getActiveEngines() {
        if(localEngine.getState() == PmLocalEngine.State.RUNNING) {
            return engines;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public PmEngine getActiveEngine(int engineId) {
        if(engineId == localEngine.getId()) {
            return localEngine;
        }
        return null;
    }

    @Override
    public PmEngine getInActiveEngine(int engineId, String domainName,
            PmEngine.Status status) {
        if(engineId == localEngine.getId()) {
            return localEngine;
        } else {
            return null;
        }
    }

    @Override
    public void setAlias(PmContext context, int engineId, String alias) {
        if(engineId == localEngine.getId()) {
            this.alias = alias;
        }
    }

    @Override
    public String getAlias(int engineId) {
        if(engineId == localEngine.getId()) {
            return this.alias;
        } else {
            return null;
        }
    }

    @Override
    public PmEngine findActiveEngine(String alias) {
        // Compares against the local engine's own alias, not the field set by setAlias and
        // newEngineEntry; Objects.equals lets a null alias match a null engine alias.
        if(Objects.equals(alias, this.localEngine.getAlias())) {
            return localEngine;
        } else {
            return null;
        }
    }
}
