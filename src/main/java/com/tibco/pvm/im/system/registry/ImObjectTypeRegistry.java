/*
 * Registers object types in a shared id-keyed map and indexes them by type system name in
 * ImObjectSystem instances. Reads load the map on first use through the initialized flag, and each
 * group lock reloads it; loading only adds types to systems. registerType checks the group lock
 * unless startup is running, skips or rejects duplicate names, resolves the behavior from the
 * cache, and stores the new type in both the map and its system. Releasing the group lock saves
 * the map.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystem;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.im.util.id.ImIdGenInt;
import com.tibco.pvm.im.util.id.ImIdGenIntSimple;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.registry.IpmObjectTypeRegistry;
import com.tibco.pvm.infra.system.util.IpmStartupRunner;
import com.tibco.pvm.infra.util.IpmBehaviorCache;
import com.tibco.pvm.system.registry.specs.PmObjectTypeSpec;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImObjectTypeRegistry implements IpmGroupLockListener, IpmObjectTypeRegistry {

	/**
	 * Seed for the generator built by the one-argument constructor.
	 */
	public static final int INITIAL_TYPE_ID=0;
	
	private final ImSingleKeyMap<Integer,ImObjectType> typeMap;
	private final Map<String,ImObjectSystem> systemsByName;
	private final ImIdGenInt idGenerator;
	private final IpmBehaviorCache behaviorCache;
	/**
	 * Set by the first loadTypes and never cleared, so the getters load lazily at most once; later
	 * reloads come only from groupLocked.
	 */
	private boolean initialized;
	
	public ImObjectTypeRegistry(IpmBehaviorCache behaviorCache) {
		this.behaviorCache=behaviorCache;
		idGenerator=new ImIdGenIntSimple(INITIAL_TYPE_ID);
        typeMap=new ImSingleKeyMap<Integer,ImObjectType>(null);
        systemsByName=new HashMap<String, ImObjectSystem>();
	}
	
	public ImObjectTypeRegistry(IpmBehaviorCache behaviorCache,ImIdGenInt idGen,ImSingleKeyMap<Integer,ImObjectType> typeMap) {
		this.behaviorCache=behaviorCache;
		idGenerator=idGen;
		this.typeMap=typeMap;
		systemsByName=new HashMap<String, ImObjectSystem>();
	}
	
	private synchronized void loadTypes() {
		initialized=true;
	    if (typeMap.update()) {
            // Every type in the map is added again; addType keys by name, so a reloaded type
            // replaces any with the same name.
            for (ImObjectType type : typeMap.values()) {
            	ImObjectSystem system=getOrCreateSystem(type.getTypeSystemName());
            	system.addType(type);
            }	        
	    }
	}
	
	@Override
	public synchronized void registerType(PmContext context, PmObjectTypeSpec typeSpec, boolean ignoreDuplicate) {
	    // -- validate current group lock
	    if (!context.getGroup().haveLock(context) && (IpmStartupRunner.IN_STARTUP.get()==null))
	        throw new IllegalStateException("Must have the group lock in order to register types");
		if (typeSpec==null)
			throw new NullPointerException("typeSpec cannot be null");

        PmObjectSystem system=getOrCreateSystem(typeSpec.getTypeSystemName());
        TypeName<PmObjectSpace> typeName=new TypeNameImpl(typeSpec.getTypeSpace(),typeSpec.getTypeLocalName());
        // A duplicate is judged by name within its type system only.
        if (system.getType(typeName)!=null) {
            if (!ignoreDuplicate) {
                String name=typeSpec.getTypeLocalName();
                throw new PmSystemException(100201,new Object[] {"Type",name},null);
            }
            return;
        }
        // Behavior lookup and id generation come after the duplicate check, so a skipped spec uses
        // no id.
        PmBaseBehavior behavior=behaviorCache.getBehavior(typeSpec.getTypeSystemName(),typeSpec.getBehaviorClass());
        ImObjectType type=new ImObjectType(idGenerator.nextId(),typeSpec,behavior);
        typeMap.put(type.getId(),type);
        ((ImObjectSystem)system).addType(type);
	}
	
	/**
	 * Synchronized with type registration and loading.
	 */
	@Override
	public synchronized PmObjectType getType(int id) {
		// The first read before any group lock fills the map and systems.
		if (!initialized)
			loadTypes();
		return typeMap.get(id);
	}

	@Override
	public PmObjectSystem getTypeSystem(String systemName) {
		if (systemName==null)
			throw new NullPointerException("systemName cannot be null");
		if (!initialized)
			loadTypes();
		// An unknown name gets a new empty system, so the result is never null.
		return getOrCreateSystem(systemName);
	}
	
	public synchronized List<PmObjectSystem> getTypeSystems() {
		if (!initialized)
			loadTypes();
		return new ArrayList<PmObjectSystem>(systemsByName.values());
	}

	public void registerObjectType(PmContext context, PmObjectTypeSpec typeSpec, boolean ignoreDuplicate) {
		// Always throws; object types are registered through registerType.
		throw new UnsupportedOperationException();
	}
	
    private synchronized ImObjectSystem getOrCreateSystem(String systemName) {
        ImObjectSystem system=systemsByName.get(systemName);
        if (system==null) {
            system=new ImObjectSystem(systemName);
            systemsByName.put(systemName,system);
        }
        return system;
	}
	
	public void groupLocked() {
		loadTypes();		
	}

	public void groupUnLocked() {
        // Registrations made while the lock was held are persisted here.
        typeMap.save();
	}
}
