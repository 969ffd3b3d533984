/*
 * Keeps the types of the XML data system. Element types are held here in a map per module id,
 * while all other XML types go to the inherited ImDataSystem storage. Every lookup, listing, add
 * and remove checks isElement to choose between the two stores, and a null module is treated as
 * the NO_MODULE key. Listings merge both stores, with the inherited types placed first.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.data.sys.PmXmlDataSystem;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImXmlDataSystem extends ImDataSystem implements PmXmlDataSystem {

    /**
     * Key for element types that are not tied to a module; its map is created in the constructor,
     * so lookups without a module always find a map.
     */
    protected static final Long NO_MODULE = -1L;

    private final Map<Long, Map<TypeName<String>, XmlDataType>> typesByModule;

    ImXmlDataSystem() {
        super("XML");
        this.typesByModule = new HashMap<Long, Map<TypeName<String>, XmlDataType>>();
        this.typesByModule.put(NO_MODULE, new HashMap<TypeName<String>, XmlDataType>());
    }

    @Override
    public XmlDataType getType(PmModule module, TypeName<String> typeName, boolean isElement) {
        if (isElement) {
            // Element lookups go only to the given module's map; a module with no element types
            // yields null, and the NO_MODULE map is not consulted as a fallback.
            long moduleId = module == null ? NO_MODULE : module.getId().getPrimaryId();
            Map<TypeName<String>, XmlDataType> typeMap = typesByModule.get(moduleId);
            if (typeMap != null)
                return typeMap.get(typeName);

            return null;
        }
        return (XmlDataType)super.getType(module, typeName);
    }

    @Override
    public XmlDataType getType(TypeName<String> typeName, boolean isElement) {
        return getType(null, typeName, isElement);
    }

    @Override
    public XmlDataType getType(TypeName<String> typeName) {
        // Without the flag, the lookup is for a non-element type and is delegated to the inherited
        // store.
        return getType(typeName, false);
    }

    @Override
    public List<DataType> getTypes(String space) {
        return getTypes(null, space);
    }

    @Override
    public List<DataType> getAllTypes() {
        return getAllTypes(null);
    }

    @Override
    public List<DataType> getTypes(PmModule module, String space) {
        List<DataType> types = new ArrayList<DataType>();

        types.addAll(super.getTypes(module, space));

        long moduleId = module == null? NO_MODULE : module.getId().getPrimaryId();
        Map<TypeName<String>, XmlDataType> typeMap = typesByModule.get(moduleId);
        if (typeMap != null) {
            for (Map.Entry<TypeName<String>, XmlDataType> typeEntry : typeMap.entrySet()) {
                // Matches element types by the space of their type name, compared with equals.
                if (typeEntry.getKey().getSpace().equals(space))
                    types.add(typeEntry.getValue());
            }
        }
        return types;
    }

    @Override
    public List<DataType> getAllTypes(PmModule module) {
        List<DataType> types = new ArrayList<DataType>();

        types.addAll(super.getAllTypes(module));

        long moduleId = module == null? NO_MODULE : module.getId().getPrimaryId();
        Map<TypeName<String>, XmlDataType> typeMap = typesByModule.get(moduleId);
        if (typeMap != null) {
            types.addAll(typeMap.values());
        }
        return types;

    }

    @Override
    void addType(long moduleId, DataType type) {
        // Rejects any type that is not an XmlDataType with InvalidParameterException before
        // choosing a store.
        if (! (type instanceof XmlDataType))
            throw new InvalidParameterException(type.toString() + " is not an XML type");

        XmlDataType dataType = (XmlDataType)type;
        if (dataType.isElement()) {
            Map<TypeName<String>, XmlDataType> typeMap = typesByModule.get(moduleId);
            // A module's element map is created with its first element type; a second element with
            // an equal type name replaces the first.
            if (typeMap == null) {
                typeMap = new HashMap<TypeName<String>, XmlDataType>();
                this.typesByModule.put(moduleId, typeMap);
            }
            typeMap.put(type.getTypeName(), dataType);
        } else {
            super.addType(moduleId, type);
        }
    }

    @Override
    public void removeType(long moduleId, DataType type) {
        if (! (type instanceof XmlDataType))
            throw new InvalidParameterException(type.toString() + " is not an XML type");

        if (( (XmlDataType) type ).isElement()) {
            Map<TypeName<String>, XmlDataType> typeMap = typesByModule.get(moduleId);
            // Removing from a module that has no element map does nothing.
            if (typeMap != null)
                typeMap.remove(type.getTypeName());
        } else {
            super.removeType(moduleId, type);
        }
    }


}
