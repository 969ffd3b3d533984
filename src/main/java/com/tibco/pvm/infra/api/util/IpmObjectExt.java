/*
 * Context-scoped extras on an object: reading its details as an int and testing one, defining a
 * system attribute with a type, default value and details, and ensureReal.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;

public abstract interface IpmObjectExt
{
  public abstract int getDetails(PmContext context);
  
  public abstract boolean hasDetail(PmContext context, int detail);
  
  public abstract void defineSysAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details);
  
  public abstract void ensureReal(PmContext context);
}
