/*
 * Attribute contract that adds the byte from getSerDetails and a Serializable value from
 * getSerValue.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.util.attr.PmAttribute;

import java.io.Serializable;

public interface IpmCmpDefAttr extends PmAttribute, Serializable {
    public byte getSerDetails();
    public Serializable getSerValue();
}
