package com.tibco.pvm.system.registry.specs;

import com.tibco.pvm.api.obj.PmObjectSpace;

/**
 * ObjectTypeSpec describes object types.
 * <p/>
 * type system: the name of the type system
 * type-space: the object space of the type
 * type-local-name: the type name
 * <p/>
 * the behavior class is a reference to a class name
 */
public interface PmObjectTypeSpec extends PmTypeSpec<PmObjectSpace> {

    /**
     * This is only true for TASK-space specs created through the six-argument factory.
     */
    boolean requiresXA();

    /**
     * This is a class name string. The factories accept null.
     */
    String getBehaviorClass();

}
