/*
 * Type system specialised to object types and object spaces; it declares no members of its own.
 */
package com.tibco.pvm.api.obj.sys;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.util.typesys.PmTypeSystem;

public interface PmObjectSystem extends PmTypeSystem<PmObjectType, PmObjectSpace> {
}
