package com.tibco.pvm.api.data.sys;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.util.typesys.PmTypeSystem;

import java.util.List;

/**
 * Contract that manages collections of data types, and provides retrieval operations
 *
 */
public interface PmDataSystem extends PmTypeSystem<DataType, String>  {

    /**
     *
     * Gets the data type by a type name.
     *
     *
     * @param model
     *            model is the PM model that defines the data type.
     * @param typeName
     *            typeName is the instance of {@link TypeName} of the data type to get.
     *
     * @return the data type with the specified type name.
     *
     */
    public DataType getType(final PmModule model, final TypeName<String> typeName);


    /**
     * Gets the data types by a type variant namespace.
     *
     *
     * @param model
     *            model is the PM model that defines the data types.
     * @param typeVariantNamespaceURI
     *            typeVariantNamespaceURI is the type variant namespace URI of the data types to get.
     *
     * @return the data types in the specified type variant namespace.
     *
     */
    public List<DataType> getTypes(final PmModule model, final String typeVariantNamespaceURI);

    /**
     * Gets all data types.
     *
     *
     * @param model
     *            model is the PM model that defines the data types.
     *
     * @return the data types.
     */
    public List<DataType> getAllTypes(final PmModule model);
}
