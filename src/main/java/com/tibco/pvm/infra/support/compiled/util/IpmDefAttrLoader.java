/*
 * Declares the lookup of a named attribute on a model object, either as its value or as its raw
 * value.
 */
package com.tibco.pvm.infra.support.compiled.util;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

public interface IpmDefAttrLoader {

	public Object getAttrValue(PmContext ctx, PmObject obj, String attrName);

	public Object getAttrRawValue(PmContext ctx, PmObject obj, String attrName);

}
