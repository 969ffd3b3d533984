/*
 * Loads a class by name after translating a fixed set of older serializer class names to names
 * under a gxml package. The lookup first tries the current thread's context class loader. It falls
 * back to Class.forName when that loader is absent or cannot find the class.
 */
package com.tibco.pvm.infra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Remaps the legacy serializer class names to their GXML variants before
 * loading the class.
 *
 */
public class IpmClassFinder
{
    /**
     * Filled only in the static block below. Names that are not keys here are loaded unchanged.
     */
    private static final Map<String,String> CLASS_NAME_REMAP = new HashMap<String, String>();

    static
    {
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxDataSerializerAbstract", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxDataSerializerAbstract");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxDataSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxDataSerializer");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxDateSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxDateSerializer");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxDoubleSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxDoubleSerializer");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxLongSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxLongSerializer");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.persist.IpmDsxListSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.persist.IpmDsxListSerializer");

        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.inmem.IpmDsxMemListSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.inmem.IpmDsxMemListSerializer");
        CLASS_NAME_REMAP.put("com.tibco.pvm.infra.dataexch.xml.serializers.inmem.IpmDsxMemSerializer", "com.tibco.pvm.infra.dataexch.xml.gxml.serializers.inmem.IpmDsxMemSerializer");
    }

    private IpmClassFinder(){}

    public static Class<?> findClass(String className) throws ClassNotFoundException {
        Class target;

        // Remapping happens before either loader is asked, so a listed old name always loads the
        // gxml class and never the class under the old name.
        if(CLASS_NAME_REMAP.containsKey(className)){
            className = CLASS_NAME_REMAP.get(className);
        }

        if(Thread.currentThread().getContextClassLoader() != null){
            try {
                target = Thread.currentThread().getContextClassLoader().loadClass(className);
            } catch (ClassNotFoundException e) {
                // Class.forName uses the loader that loaded this class. If that load also fails,
                // its ClassNotFoundException propagates to the caller.
                target = Class.forName(className);
            }
        } else {
            target = Class.forName(className);
        }

        return target;
    }

}
