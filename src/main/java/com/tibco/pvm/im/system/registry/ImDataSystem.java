/*
 * Holds the data types of one named type system, split per module: an outer map keyed by module
 * primary id leads to an inner map from type name to type. Readers pass a module or null, and null
 * resolves to NO_MODULE, the default bucket. addType and removeType take the raw module id, which
 * the registry computes the same way, so both sides must agree that -1 means the default module.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.data.sys.PmDataSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImDataSystem implements PmDataSystem {
	
	/**
	 * Key of the default bucket; the registry's storeType writes the literal -1 for a null module,
	 * so the two values must stay equal.
	 */
	protected static final Long NO_MODULE = -1L;

	private final String systemName;
	private final Map<Long,Map<TypeName<String>,DataType>> typesByModule;
	
	ImDataSystem(String sysName) {
		systemName=sysName;
		typesByModule=new HashMap<Long,Map<TypeName<String>,DataType>>();
		// Only the default bucket exists up front; any other module's map is created on its first
		// addType.
		typesByModule.put(NO_MODULE,new HashMap<TypeName<String>,DataType>());
	}
    
	public String getName() {
		return systemName;
	}
	
	// default module
	@Override
	public DataType getType(TypeName<String> typeName) { return getType(null,typeName); }
	@Override
	public List<DataType> getTypes(String space) { return getTypes(null,space); }
	public List<DataType> getAllTypes() { return getAllTypes(null); }
	
	// multi-module support
	@Override
	public DataType getType(PmModule module,TypeName<String> typeName) { 
		long moduleId=(module==null ? NO_MODULE : module.getId().getPrimaryId());
	    Map<TypeName<String>,DataType> typeMap=typesByModule.get(moduleId);
	    // An unknown module yields null, just as an unknown name in a known module does.
	    if (typeMap==null)
	        return null;
	    return typeMap.get(typeName);
	}
	
	public List<DataType> getTypes(PmModule module,String space) {
        long moduleId=(module==null ? NO_MODULE : module.getId().getPrimaryId());
        Map<TypeName<String>,DataType> typeMap=typesByModule.get(moduleId);
        if (typeMap==null)
            return Collections.<DataType>emptyList();
        List<DataType> types=new ArrayList<DataType>();
        for (Map.Entry<TypeName<String>,DataType> typeEntry : typeMap.entrySet()) {
            // The space is compared with equals, so only types whose name space matches exactly
            // are collected into a fresh list.
            if (typeEntry.getKey().getSpace().equals(space))
                types.add(typeEntry.getValue());
        }
        return types; 
    }
	
    public List<DataType> getAllTypes(PmModule module) { 
        long moduleId=(module==null ? NO_MODULE : module.getId().getPrimaryId());
        Map<TypeName<String>,DataType> typeMap=typesByModule.get(moduleId);
        if (typeMap==null)
            return Collections.<DataType>emptyList();
        // A copy, so changing the returned list leaves the inner map untouched.
        return new ArrayList<DataType>(typeMap.values()); 
    }
	
	void addType(long moduleId,DataType type) { 
	    Map<TypeName<String>,DataType> typeMap=typesByModule.get(moduleId);
	    if (typeMap==null) {
	        typeMap=new HashMap<TypeName<String>,DataType>();
	        typesByModule.put(moduleId,typeMap);
	    }
	    // Keyed by the type's own name, so a second type with the same name in the same module
	    // replaces the first.
	    typeMap.put(type.getTypeName(),type); 
	}

	/**
	 * Removes a DataType from the DataSystem.
	 * @param moduleId - the module the type belongs to.
	 * @param dataType - the type to remove.
	 */
    public void removeType(long moduleId, DataType dataType) {
        Map<TypeName<String>,DataType> typeMap=typesByModule.get(moduleId);
        if (typeMap!=null)
            typeMap.remove(dataType.getTypeName());
    }
}
