package com.tibco.pvm.api;

import com.tibco.pvm.api.obj.PmObjectSpace;

/**
 * Base interface for all <i>persistent</i> objects in PVM
 */
public interface PmObject {
    /**
     * Every SysAttr key starts with this prefix, which keeps system attributes apart from user
     * ones; changing it alters every stored key.
     */
    static final String SYS_ATTR_PREFIX = "__";

    /**
     * Return object Id (Not always primary id!)
     *
     * @return object's unique Id
     */
    PmId getId();

    /**
     * Retrieve owning object space of the object
     *
     * @return object space containing for this object
     */
    PmObjectSpace getObjectSpace();

    /**
     * ID becomes "__Id" and OBJECT_SPACE becomes "__ObjectSpace".
     */
    interface SysAttr {
        static final String ID = SYS_ATTR_PREFIX + "Id";
        static final String OBJECT_SPACE = SYS_ATTR_PREFIX + "ObjectSpace";
    }
}
