/*
 * Joins the compound-attribute contract with IpmCmpDefAttr; IpmCmpImCpdDefAttr implements it.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.util.attr.PmCompoundAttr;

public interface IpmCmpDefCpdAttr extends PmCompoundAttr, IpmCmpDefAttr {
}
