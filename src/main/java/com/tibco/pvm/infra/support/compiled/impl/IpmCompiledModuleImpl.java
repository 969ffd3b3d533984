/*
 * Represents a compiled, finalized module that reaches its process definitions through a map from
 * definition name to definition id. Each lookup first tries the "pvm-cache-def" cache bean and
 * falls back to the context's object finder. Readiness is delegated to an optional ready manager.
 * The ready manager and local settings are transient and supplied through setters. Serialization
 * writes only the version and the map, and the cache is fetched again when the stream is a
 * PmObjectInputStream. Methods that would change the module throw.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.cache.IpmDefCacheImpl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.objdata.IpmModuleData;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;
import com.tibco.pvm.infra.util.s11n.IpmDsCtx;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.util.s11n.PmObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IpmCompiledModuleImpl extends IpmCompiledObjectAbstract implements IpmCompiledModule {

    private static final long serialVersionUID = 1L;

    private int m_version;

    private IpmDefCacheImpl m_cache;

    /**
     * Maps definition name to definition id; getDefinition searches it by name and getDefinitions
     * reads its values.
     */
    private Map<String, Long> m_defIdMap;

    private transient IpmModuleReadyManager readyManager;
    private transient PmLocalSettings localSettings;


    public IpmCompiledModuleImpl(PmContext _ctx, IpmModuleData _module, Map<String, Long> _defId2FlagMap) {
        super(_ctx, _module);
        this.m_version = _module.getVersion();
        this.m_defIdMap = _defId2FlagMap;
        this.m_cache = IpmAccessorHelper.getBeanAccessor(_ctx).getBean("pvm-cache-def", IpmDefCacheImpl.class);
    }

    @Override
    protected Map<String, IpmProperty> getProperties() {
        return IpmSysProps.MODULE.getProperties();
    }

    @Override
    public int getVersion(PmContext _ctx) {
        return this.m_version;
    }

    /**
     * The name match is a case-insensitive linear scan, so if two keys differ only by case, the
     * first one in map iteration order wins. An unknown name returns null.
     */
    public PmProcessDefinition getDefinition(PmContext _ctx, String _defName) {
        if(_defName == null) {
            throw new NullPointerException("Name cannot be null");
        }

        Long defId = null;
        Set pKeySet = this.m_defIdMap.keySet();
        Iterator iterator = pKeySet.iterator();
        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            if(key.equalsIgnoreCase(_defName)) {
                defId = (Long)(this.m_defIdMap.get(key));
                break;
            }
        }
        if(defId == null) {
            return null;
        }

        PmProcessDefinition process = null;
        // A cache hit avoids the object finder; on a miss the finder looks up the definition by id
        // alone.
        if(this.m_cache.containsDefinition(defId)) {
            process = this.m_cache.getDefinition(defId);
        }
        else {
            process = (PmProcessDefinition)_ctx.getObjectFinder().findProcess(null, defId);
        }
        return process;
    }

    @Override
    public List<PmProcessDefinition> getDefinitions(PmContext _ctx) {

        Collection ids = this.m_defIdMap.values();

        // The entry set only sizes the result list; the ids come from values().
        Set entries = this.m_defIdMap.entrySet();
        List defs = new ArrayList(entries.size());

        PmObjectFinder finder = _ctx.getObjectFinder();
        for(Long id : (Collection<Long>)ids) {
            PmProcessDefinition process = null;
            if(this.m_cache.containsDefinition(id)) {
                process = this.m_cache.getDefinition(id);
            }
            else {
                process = (PmProcessDefinition)finder.findProcess(null, id);
            }
            defs.add(process);
        }

        // Returned as an unmodifiable view, in the map's value order.
        return Collections.unmodifiableList(defs);
    }

    public PmProcessDefinition createDefinition(PmContext _ctx, PmObjectType _objType, String _name, PmObjectType _rootTaskType) {
        throw getUnModifiableException();
    }

    public boolean isFinalized(PmContext _ctx) {
        // Compiled modules are always finalized, which is why finalize(PmContext) throws. That
        // method overloads Object.finalize() rather than overriding it.
        return true;
    }

    public void finalize(PmContext _ctx) {
        throw new IllegalStateException("Module already finalized");
    }

    public PmLocalSettings getLocalSettings(PmContext _ctx) {
        // Null until setLocalSettings is called; it is not serialized.
        return localSettings;
    }

    public boolean isDeployed(PmContext _ctx) {
        PmDeploymentManager manager = _ctx.getSession().getDeploymentManager();
        return manager.isDeployed(_ctx, this);
    }

    @Override
    public boolean isActive(PmContext _ctx) {
        return false;
    }

    @Override
    public boolean canBeDeleted(PmContext _ctx) {
        return false;
    }

    public void setReady(PmContext _ctx, boolean _isReady) {
        // With no ready manager, setReady does nothing and isReady always returns true.
        if(this.readyManager != null) {
            this.readyManager.setModuleReady(_ctx, this, _isReady);
        }
    }

    @Override
    public boolean isReady() {
        if(this.readyManager != null) {
            return this.readyManager.isModuleReady(this);
        }

        // default, every module is ready
        return true;
    }

    @Override
    public int getVersion() {
        return m_version;
    }

    @Override
    public Map<String, Long> getDefinitionMap() {
        return m_defIdMap;
    }

    @Override
    public void ensureReal(PmContext context) {
        // nothing to do
    }

    @Override
    public void setModuleReadyManager(
			IpmModuleReadyManager readyManager) {
		this.readyManager = readyManager;
	}

    @Override
	public void setLocalSettings(PmLocalSettings localSettings) {
		this.localSettings = localSettings;
	}

    public PmModule getPrototype(PmContext context) {
        return this;
    }

    /**
     * The cache, ready manager and local settings are not written; readObject and the setters
     * restore them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeInt(this.m_version);
        out.writeObject(this.m_defIdMap);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        this.m_version = in.readInt();
        this.m_defIdMap = (Map)in.readObject();

        // The cast goes through Object because ObjectInputStream and PmObjectInputStream may not
        // be statically related; with any other stream type, m_cache is left unset.
        if((Object)in instanceof PmObjectInputStream) {
            PmContext context = ((PmObjectInputStream)(Object)in).getContext();
            this.m_cache = IpmAccessorHelper.getBeanAccessor(context).getBean("pvm-cache-def", IpmDefCacheImpl.class);
        }
    }

    @Override
    protected IpmDsCtx getDeserializationCtx(PmObjectInputStream ois) {
        // Stores one IpmDsCtx on the stream when none exists, so every object read from that
        // stream shares it.
        IpmDsCtx dsCtx = (IpmDsCtx)ois.getDeserializationCtx();
        if(dsCtx == null) {
            dsCtx = new IpmDsCtx();
            ois.setDeserializationCtx(dsCtx);
        }
        return dsCtx;
    }
}
