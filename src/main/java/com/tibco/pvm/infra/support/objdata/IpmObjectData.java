package com.tibco.pvm.infra.support.objdata;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;

/**
 * This interface provides access to data for any model object. This object's actual data implementation depends
 * on how and from where the object was loaded.
 *
 */
public interface IpmObjectData {

    /**
     * Retrieve a new PmId instance for an Object.
     *
     * @param modId the module ID
     * @return the PmId for this object
     */
    PmId getPmId(String modId);

    /**
     * Returns the pmId.id value for this object.
     */
    long getPrimaryId();

    /**
     * Returns the name of this object.
     */
    String getName();

    /**
     * Get bit-map flags describing special handling of this object.
     *
     * @return bit map for special handling of this object
     */
    int getDetails();

    /**
     * Get bit-map flags describing the traits of this object.
     * @return bit map for trait of this object
     */
    Integer getTraits();

    /**
     * Returns the {@link PmObjectType} instance for this object.
     * @return the PmObjectType instance for this object.
     */
    PmObjectType getObjectType(PmContext context);

    /**
     * Returns the object type id for this object.
     * @return the object type id for this object.
     */
    int getObjectTypeId();

    /**
     * Return the {@link PmObjectSpace} instance for this object.
     * @return the PmObjectSpace instance for this object.
     */
    PmObjectSpace getObjectSpace();

    /**
     * Returns true if this object has the specified detail flag set.
     * @return true if this object has the specified detail flag set.
     */
    boolean hasDetail(int flag);
}
