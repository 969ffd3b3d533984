/*
 * Immutable description of an object type: an id, the name of its type system, a name built from
 * space and local name, and the behavior given at construction. Equality and hashing rest solely
 * on the id.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.system.registry.specs.PmObjectTypeSpec;

public class ImObjectType implements PmObjectType {

	private final int id;
	private final String systemName;
	private final PmBaseBehavior behavior;
	private final TypeName<PmObjectSpace> typeName;
	
    /**
     * System, space and local name come from the spec; the id and behavior come from the caller.
     */
    public ImObjectType(int id,PmObjectTypeSpec typeSpec,PmBaseBehavior behavior) {
    	this.id=id;
    	this.systemName=typeSpec.getTypeSystemName();
    	this.behavior=behavior;
    	this.typeName=new TypeNameImpl(typeSpec.getTypeSpace(),typeSpec.getTypeLocalName());
	}
    
    public ImObjectType(int id,String systemName,PmObjectSpace typeSpace,String typeLocalName,PmBaseBehavior behavior) {
    	this.id=id;
    	this.systemName=systemName;
    	this.behavior=behavior;
    	this.typeName=new TypeNameImpl(typeSpace,typeLocalName);
	}
    
	public boolean requiresXA() {
		// Every instance reports that XA is not required.
		return false;
	}
	@Override
	public PmBaseBehavior getBehavior() {
		return behavior;
	}
	@Override
	public int getId() {
		return id;
	}
	public String getTypeSystemName() {
		return systemName;
	}
	@Override
	public TypeName<PmObjectSpace> getTypeName() {
		return typeName;
	}
	@Override
	public int hashCode() {
		// Hash and equals use only the id, so any PmObjectType with the same id is equal to this
		// one, whatever its name or system.
		return id;
	}
	@Override
	public boolean equals(Object obj) {
		return ((obj instanceof PmObjectType) && (((PmObjectType)obj).getId()==id));
	}
	@Override
	public String toString() {
		// For system "S" and local name "T" this prints ObjectType[S-x:T], where x is the space's
		// own toString.
		return String.format("ObjectType[%s-%s:%s]",systemName,typeName.getSpace(),typeName.getLocalName());
	}
}
