package com.tibco.pvm.infra.support.objdata;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;

/**
 * Provides access to data for Attribute objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmAttributeData {
    /**
     * Returns the pmId.ownerId value for this object.
     *
     * @return pmId.ownerId for this object
     */
    long getOwnerId();

    /**
     * Returns the pmId.id value for this object.
     *
     * @return pmId.id for this object
     */
    long getObjectId();

    /**
     * Returns the name of this attribute.
     * @return the name of this attribute.
     */
    String getName();

    /**
     * Returns the data type.
     *
     * @return the data type for the attribute
     */
    DataType getDataType(PmContext context);

    /**
     * Get bit-set details of this attribute.
     *
     * @return bit-based details of this attribute
     */
    short getDetails();

    /**
     * Get traits of this attribute.
     *
     * @return traits of this attribute, possibly {@code null}
     */
    Short getTraits();

    /**
     * Indicates whether or not the value of the attribute is null.
     *
     * @return {@code true} if the attribute is null, {@code false} otherwise
     */
    boolean isValueNull();

    /**
     * Returns the data type of the object pointed to by the attribute, if the
     * attribute is a reference.
     *
     * @return Data type of the attribute
     */
    DataType getSubType(PmContext context);

    /**
     * Returns the id of the attribute in the attribute index.
     *
     * @return id of this attribute in the attribute index
     */
    Object getIndexAttrId();
}
