/*
 * Common base for the compiled model interfaces here, joining PmModelObject and object data with
 * Serializable.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;

import java.io.Serializable;

public interface IpmCompiledObject extends PmModelObject, IpmObjectData, Serializable {

}
