package com.tibco.pvm.api.util.typesys;

import com.tibco.pvm.api.obj.PmObjectSpace;

/**
 * A utility class used to create object type IDs for {@link PmObjectSpace} items.
 */
public class PmTypeIds {

	private PmTypeIds() {
	}
	
    /**
	 * Create an object type ID for data types.
	 * @param namespace data type namespace
	 * @param typeName data type name
	 * @return type ID for a data type
     */
    public static PmTypeId<String> newDataTypeId(String namespace, String typeName) {
        // The namespace string becomes the space, so two data type IDs are equal only when both
        // namespace and name match.
        return new PmTypeIdImpl<String>( namespace, typeName );
    }
    

    /**
     * Create an object type ID for process objects in a particular object space.
     * @param objectSpace object space to get the object ID from
     * @param typeName name of the process object
     * @return type ID for a process object
     */
    public static PmTypeId<PmObjectSpace> newObjectTypeId(PmObjectSpace objectSpace, String typeName) {
        // The object space instance becomes the space, so equality relies on the equals of the
        // object space.
        return new PmTypeIdImpl<PmObjectSpace>( objectSpace, typeName);
    }

    /**
     * Immutable pair of space and name. The equals method accepts any PmTypeId implementation, not
     * only this class.
     */
    private static class PmTypeIdImpl<S> implements PmTypeId<S> {

        private PmTypeIdImpl( S space, String name ) {
            this.space = space;
            this.name = name;
        }

        public S getTypeSpace() {
            return this.space;
        }

        public String getTypeName() {
            return this.name;
        }

        public String toString() {
        	// Example: space "ns" and name "Order" print as "{ns}Order"; a null space prints as
        	// "{null}Order".
        	return String.format("{%s}%s", this.space, this.name );
        }

        public boolean equals( Object obj ) {
            boolean isEqual = false;
            if( obj instanceof PmTypeId ) {
            	PmTypeId that = (PmTypeId)obj;
            	// Two null spaces count as equal. A non-null space must equal the other space by
            	// equals.
            	if((this.space == null && that.getTypeSpace() == null) || (this.space != null && this.space.equals(that.getTypeSpace())) ) {
            		// The name must be non-null, or equals throws NullPointerException.
            		isEqual = this.name.equals(that.getTypeName()) ;
            	}
            }
            return isEqual;
        }

        public int hashCode() {
            // Only the name is hashed, which stays consistent with equals because equal IDs always
            // have equal names.
            return this.name.hashCode();
        }
        
		private final S space;
		private final String name;
    }
}
