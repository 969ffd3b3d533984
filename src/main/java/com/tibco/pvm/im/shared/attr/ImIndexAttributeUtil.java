/*
 * Implements PmIndexAttributeUtil by ignoring every call: setStringList receives the owner,
 * attribute name and string list and does nothing with them.
 */
package com.tibco.pvm.im.shared.attr;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.helpers.PmIndexAttributeUtil;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * Default implementation of PmIndexAttributeUtil that does nothing.
 */
public class ImIndexAttributeUtil implements PmIndexAttributeUtil {

    public void setStringList(PmContext ctx,
                              PmObject owner,
                              String attrName,
                              List<String> strings)
    {
    	//
    	// nop
    	//
    }
}
