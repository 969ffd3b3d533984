package com.tibco.pvm.api;

import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttributed;

/**
 * Base interface for all <i>logical model</i> objects. Supports name and attribute set properties.
 */
public interface PmModelObject extends PmObject, PmAttributed {
    /**
     * Retrieve object type with respect to the object's current branch and take its
     * modified flag into account
     * @return object type with respect to the object's current branch and modification state
     */
    PmObjectType getObjectType(PmContext context);

    /**
     * Get object name
     * @return object name
     */
    String getName(PmContext context);

    /**
     * Set object name
     * @param name object name to set
     */
    void setName(PmContext context, String name);
    
    /**
     * Traits are boxed so null can stand for "not set"; they are stored under
     * PmApplication.SysAttr.TRAITS.
     */
    void setTraits(PmContext context, Integer traits);
    Integer getTraits(PmContext context);

    /**
     * Keys are built from SYS_ATTR_PREFIX, so NAME is "__Name" and OBJECT_TYPE is "__ObjectType".
     */
    public interface SysAttr extends PmObject.SysAttr {
        public static final String NAME = PmModelObject.SYS_ATTR_PREFIX + "Name";
        public static final String OBJECT_TYPE = PmModelObject.SYS_ATTR_PREFIX + "ObjectType";
    }
}
