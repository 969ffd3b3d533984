/*
 * Extends PmAttribute with setters for its value, traits and owning object, and is marked
 * Cloneable.
 */
package com.tibco.pvm.infra.api.util.attr;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.util.attr.PmAttribute;

public interface IpmAttribute
    extends PmAttribute, Cloneable
{
  void setAttributeValue(Object value);
  void setTraits(Short traits);
  void setOwner(PmObject owner);
}
