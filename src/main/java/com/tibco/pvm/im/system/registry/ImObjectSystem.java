/*
 * Holds the object types of one named type system, keyed by type name. The registry fills it
 * through addType, and callers read it by name, by space or in full, each list returned being a
 * fresh copy.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImObjectSystem implements PmObjectSystem {

	private final String systemName;
	private final Map<TypeName<PmObjectSpace>,PmObjectType> typesByName;
	
	ImObjectSystem(String systemName) {
		this.systemName=systemName;
		typesByName=new HashMap<TypeName<PmObjectSpace>,PmObjectType>();
	}
    
	public String getName() {
		return systemName;
	}
	
	@Override
	public PmObjectType getType(TypeName<PmObjectSpace> typeName) {
		return typesByName.get(typeName);
	}
	
	@Override
	public List<PmObjectType> getTypes(PmObjectSpace space) {
		List<PmObjectType> types=new ArrayList<PmObjectType>();
		for (PmObjectType type : typesByName.values()) {
			// Spaces are compared by reference, so a type is listed only when its name holds the
			// very object passed in.
			if (type.getTypeName().getSpace()==space)
				types.add(type);
		}
		return types;
	}
	
	public List<PmObjectType> getAllTypes() {
		return new ArrayList<PmObjectType>(typesByName.values());
	}
	
	void addType(PmObjectType type) {
		// A second type with the same name replaces the first.
		typesByName.put(type.getTypeName(),type);
	}
	
}
