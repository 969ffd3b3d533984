package com.tibco.pvm.api.helpers;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * See {@link PmRuntimeHelpers}.
 */
public interface PmIndexAttributeUtil {

    /**
     * Sets the value of a string list attribute, and keeps the list/index in sync.
     *
     * @param context  context instance handle
     * @param pmObject object having the attribute
     * @param attrName name of the attribute
     * @param values   value of the attribute
     */
    void setStringList(PmContext context, PmObject pmObject, String attrName, List<String> values);

}
