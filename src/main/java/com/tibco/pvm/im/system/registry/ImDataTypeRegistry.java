/*
 * Registers data types and keeps two views of them in step: a shared map from type id to a
 * ModuleDataType pairing a type with its module id, and one ImDataSystem per type system name
 * indexing the same types by module and name. Registration checks the group lock unless startup is
 * running, skips or rejects duplicates in findRegistrableSystem, builds the type with a generated
 * id, and storeType writes it to both views. Taking the group lock runs loadTypes, which refreshes
 * the shared map and rebuilds the system views; releasing it saves the map.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.DataTypeImpl;
import com.tibco.expr.core.datatype.XmlDataTypeImpl;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.data.sys.PmDataSystem;
import com.tibco.pvm.api.data.sys.PmXmlDataSystem;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.im.util.id.ImIdGenInt;
import com.tibco.pvm.im.util.id.ImIdGenIntSimple;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.registry.IpmDataTypeRegistry;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.system.util.IpmStartupRunner;
import com.tibco.pvm.system.registry.specs.PmDataTypeSpec;
import com.tibco.pvm.system.registry.specs.PmXmlDataTypeSpec;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImDataTypeRegistry implements IpmGroupLockListener, IpmDataTypeRegistry, IpmInitializeAware {

	/**
	 * Seed passed to the id generator built by the one-argument constructor.
	 */
	public static final int INITIAL_TYPE_ID=10000;
	
	private final ImIdGenInt idGenerator;
	private final Map<String,ImDataSystem> systemsByName;
	private final ImSingleKeyMap<Integer, ModuleDataType> moduleDataTypes;
	private final ImSerializerRegistry serializerRegistry;
	
	/**
	 * Only tells entries apart: returns 0 when both have the same module id and the same type id,
	 * and 1 otherwise, so it gives no ordering.
	 */
	private static class ModuleDataTypeComparator implements Comparator {

		public int compareModuleDataTypes(ModuleDataType o1, ModuleDataType o2) {
			
			if (o1 == o2) {
				return 0;
			}
			
			if (o1.moduleId != o2.moduleId) {
				return 1;
			}
			if ((o1.dataType.getId() != o2.dataType.getId())) {
				return 1;
			} else {
				return 0;
			}  
		}

		@Override
		public int compare(Object o, Object o1) {
			return compareModuleDataTypes((ModuleDataType)o, (ModuleDataType)o1);
		}
	}
	
	public ImDataTypeRegistry(ImSerializerRegistry serializerRegistry) {
		this.serializerRegistry = serializerRegistry;
		idGenerator=new ImIdGenIntSimple(INITIAL_TYPE_ID);
        moduleDataTypes=new ImSingleKeyMap<Integer, ModuleDataType>(null);
        systemsByName=new HashMap<String, ImDataSystem>();
	}
	
	public ImDataTypeRegistry(ImSerializerRegistry serializerRegistry, ImIdGenInt idGen,ImSingleKeyMap<Integer,ModuleDataType> typeMap) {
		this.serializerRegistry = serializerRegistry;
		idGenerator=idGen;
		moduleDataTypes=typeMap;
		systemsByName=new HashMap<String, ImDataSystem>();
		
		// The comparator is installed only here; the one-argument constructor leaves the map as
		// built.
		moduleDataTypes.setComparator(new ModuleDataTypeComparator());
	}
	
	public Priority getInitializationPriority() {
		return Priority.NORMAL;
	}

	public void initialize(PmContext initContext,
			IpmSettingsManager initSettings) {
	    // Loads right away so the system views hold the stored types before the first group lock.
	    loadTypes();	
	}

	private void loadTypes() {
	    // Snapshot taken before update so entries that disappear in the refresh can be found
	    // afterwards.
	    List<ModuleDataType> previousTypes=new ArrayList<ModuleDataType>(moduleDataTypes.values());
	    // The system views are touched only when update returns true.
	    if (moduleDataTypes.update()) {
	        // removeAll uses ModuleDataType.equals, so an entry counts as gone only when no
	        // current entry has both the same module id and an equal data type.
	        previousTypes.removeAll(moduleDataTypes.values());
	        for (ModuleDataType oldType : previousTypes) {
	            ImDataSystem oldSystem=systemsByName.get(oldType.dataType.getTypeSystemName());
	            if (oldSystem!=null) {
	                // Removal goes to the system named by the type itself; if that system was
	                // never created there is nothing to remove.
	                oldSystem.removeType(oldType.moduleId,oldType.dataType);
	            }
	        }
            // Every current entry is added again; addType keys by name, so entries that were
            // already present just overwrite themselves.
            for (ModuleDataType moduleDataType : moduleDataTypes.values()) {
            	ImDataSystem system=getOrCreateSystem(moduleDataType.dataType.getTypeSystemName());
            	system.addType(moduleDataType.moduleId,moduleDataType.dataType);
            }	        
	    }
	}

	public synchronized void deleteTypesByModule(long moduleId) {
		// Matches are gathered first so the map is not changed while its values are being
		// iterated.
		List<ModuleDataType> typesToDelete = new ArrayList<ModuleDataType>();
		for (ModuleDataType type : moduleDataTypes.values()) {
			if (type.moduleId == moduleId) {
				typesToDelete.add(type);
			}
		}
		
		for (ModuleDataType type : typesToDelete) {

			// Remove the moduleType from the registry
			int id = type.dataType.getId();
			// Each deleted type leaves three places: the id map, its serializer in the serializer
			// registry, and its type system.
			moduleDataTypes.remove(id);
			serializerRegistry.removeDataTypeSerializer(id);
			// Remove the type from the IM system data type registry
			String typeSystemName = type.dataType.getTypeSystemName();
			ImDataSystem dataSystem = systemsByName.get(typeSystemName);
			if (dataSystem != null) {
				dataSystem.removeType(type.moduleId,type.dataType);
			}
		}
        // Saved once after all removals rather than once per type.
        moduleDataTypes.save();
	}

	public synchronized void deleteTypesByModule(PmModule module) {
		// The module must be non-null; its primary id is the same value storeType recorded for it.
		deleteTypesByModule(module.getId().getPrimaryId());
	}

	@Override
	public synchronized void registerType(PmContext context, PmDataTypeSpec typeSpec, boolean ignoreDuplicate) {
	    // -- validate current group lock
	    if (!context.getGroup().haveLock(context) && (IpmStartupRunner.IN_STARTUP.get()==null))
            throw new IllegalStateException("Must have the group lock in order to register types");
		// A null system means a duplicate was skipped; the check runs before createDataType, so a
		// skipped spec draws no id.
		PmDataSystem system=findRegistrableSystem(null, typeSpec, ignoreDuplicate);
		if (system!=null)
			storeType(system,null,createDataType(null,typeSpec));
	}

	public synchronized void registerType(PmContext context, PmModule module, PmDataTypeSpec typeSpec,
			boolean ignoreDuplicate) {
	    // -- validate current group lock
	    if (!context.getGroup().haveLock(context) && (IpmStartupRunner.IN_STARTUP.get()==null))
	        throw new IllegalStateException("Must have the group lock in order to register types");
		// Duplicates are looked up in this module's bucket only, so the same name can be
		// registered once in each module.
		PmDataSystem system=findRegistrableSystem(module, typeSpec, ignoreDuplicate);
        if (system!=null)
            storeType(system,module,createDataType(null,typeSpec));
	}

	/**
	 * No lock check here, and a type whose name already exists in the default module is skipped
	 * silently.
	 */
	public synchronized void registerInternalType(PmContext context, int typeId, PmDataTypeSpec typeSpec) {
	    // -- if an internal type, we can be less rigorous about checking 
		PmDataSystem system=findRegistrableSystem(null, typeSpec, true);
		if (system!=null)
			storeType(system,null,createDataType(null,typeSpec));
	}

	public synchronized void registerInternalTypes(PmContext context, DataType[] dataTypes) {
	    // -- if an internal type, we can be less rigorous about checking 
	    for (DataType dataType : dataTypes) {
	        PmDataSystem system=getOrCreateSystem(dataType.getTypeSystemName());
	        // Names already in the default module are skipped; new ones are stored as given and
	        // keep their own ids.
	        if (system.getType(null,dataType.getTypeName())==null) {
	            storeType(system,null,dataType);
	        }
	    }
	}

	private ImDataSystem getOrCreateSystem(String systemName) {
        ImDataSystem system=systemsByName.get(systemName);
        if (system==null) {
        	// The name "XML" gets the XML-specific system and any other name a plain ImDataSystem;
        	// each system is created on first request and then reused.
        	if("XML".equals(systemName)){
        		system = new ImXmlDataSystem();
        	}
        	else {
        		system = new ImDataSystem(systemName) ;
        	}
            systemsByName.put(systemName,system);
        }
        return system;
	}
	
	private PmDataSystem findRegistrableSystem(PmModule module,PmDataTypeSpec typeSpec, boolean ignoreDuplicate) {
		if (typeSpec==null)
			throw new NullPointerException("typeSpec cannot be null");
		
		PmDataSystem system=getOrCreateSystem(typeSpec.getTypeSystemName());
		if (system instanceof PmXmlDataSystem) {
            // For XML the lookup also passes the spec's element flag, and the spec must be a
            // PmXmlDataTypeSpec or the cast throws.
            if (((PmXmlDataSystem)system).getType(module,typeNameOf(typeSpec),((PmXmlDataTypeSpec)typeSpec).isElement())!=null) {
                if (!ignoreDuplicate) {
                    String name=typeSpec.getTypeLocalName();
                    // With ignoreDuplicate false a duplicate throws PmSystemException carrying the
                    // local name; otherwise null tells the caller to skip storing.
                    throw new PmSystemException(100201,new Object[] {"Type",name},null);
                }
                return null;
			}
		}else{
			if (system.getType(module,typeNameOf(typeSpec))!=null) {
				if (!ignoreDuplicate) {
					String name=typeSpec.getTypeLocalName();
					throw new PmSystemException(100201,new Object[] {"Type",name},null);
				}
				return null;
            }
		}
		return system;
	}
	
	private void storeType(PmDataSystem system, PmModule module, DataType dataType) {
		// A null module becomes -1, matching ImDataSystem.NO_MODULE, so reads with a null module
		// find the type.
		long moduleId=(module==null ? -1 : module.getId().getPrimaryId());
	    // Keyed by type id, so an id already in the map has its entry replaced.
	    moduleDataTypes.put(dataType.getId(), new ModuleDataType(moduleId,dataType));
		((ImDataSystem)system).addType(moduleId,dataType);
	}
	
	private DataType createDataType(Integer id,PmDataTypeSpec typeSpec) {
		DataType dataType=null;
		// A spec that is already a DataType is stored as is with its own id; only other specs take
		// an id from the generator.
		if (typeSpec instanceof DataType) {
			dataType=(DataType)typeSpec;
		}
        else {
        	if (id==null)
        		id=idGenerator.nextId();
    		TypeName<String> typeName=new TypeNameImpl(typeSpec.getTypeSpace(),typeSpec.getTypeLocalName());
       		if (typeSpec instanceof PmXmlDataTypeSpec) {
       			// XML specs become an XmlDataTypeImpl carrying the element flag; all others become
       			// a DataTypeImpl carrying the spec's system name.
       			dataType=new XmlDataTypeImpl(id,typeName,typeSpec.isCompound(),((PmXmlDataTypeSpec)typeSpec).isElement());
	        } else {
	            dataType=new DataTypeImpl(id,typeSpec.getTypeSystemName(),typeName,typeSpec.isCompound());
	        }
        }
		return dataType;
	}
	
    /**
     * Builds the lookup key from space and local name exactly as createDataType builds the stored
     * name, so lookups match stored entries.
     */
    private static TypeName<String> typeNameOf(PmDataTypeSpec typeSpec) { 
    	return new TypeNameImpl(typeSpec.getTypeSpace(),typeSpec.getTypeLocalName()); 
    }


	public synchronized void groupLocked() {
		// Refreshes the shared map and the system views before anything is registered under the
		// new lock.
		loadTypes();
	}

	public void groupUnLocked() {
		// Registrations made while the lock was held are saved here, whereas deleteTypesByModule
		// saves at once.
		moduleDataTypes.save();
	}
	
	/**
	 * Pairs a data type with the id of the module that registered it, -1 for the default module.
	 */
	public static class ModuleDataType{
		public final long moduleId;
		public final DataType dataType;
		public ModuleDataType(long moduleId, DataType dataType){
			this.dataType = dataType;
			this.moduleId = moduleId;
		}

		@Override
		public boolean equals(Object o){
			
		     if ( this == o ) return true;
		     if ( !(o instanceof ModuleDataType)) return false;
	        final ModuleDataType that = (ModuleDataType) o;
	        // Data types are compared with their own equals, and two null types count as equal.
	        if ( dataType != null ? !dataType.equals( that.dataType ) : that.dataType != null ) return false;
	        if (moduleId==that.moduleId) return true;
	        return false;
		}
		
		@Override
		public int hashCode(){
			
			// Folds the 64-bit id into an int by xoring its halves; for the default module -1 both
			// halves are all ones, so the fold gives 0.
			int result = (int) (moduleId ^ (moduleId >>> 32));
			result = 31 * result + ( dataType != null ? dataType.hashCode() : 0 );
			return result;
		}

	}

	@Override
	public DataType getType(int id) {
		// Looks up only the shared id map; an unknown id gives null.
		ModuleDataType wrapper = moduleDataTypes.get(id);
		return wrapper == null ? null : wrapper.dataType;
	}

	@Override
	public synchronized PmDataSystem getTypeSystem(String systemName) {
		if (systemName==null)
			throw new NullPointerException("systemName cannot be null");

		// An unknown name creates and caches a new empty system, so the result is never null.
		return getOrCreateSystem(systemName);
	}

	public synchronized PmXmlDataSystem getXmlDataSystem() {
		// Relies on the system created for the name "XML" being a PmXmlDataSystem.
		return (PmXmlDataSystem) getOrCreateSystem("XML");
	}

	/**
	 * Synchronized copy of the map's values, like the other system accessors.
	 */
	public synchronized List<PmDataSystem> getTypeSystems() {
		return new ArrayList<PmDataSystem>(systemsByName.values());
	}
}
