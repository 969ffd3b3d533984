package com.tibco.pvm.infra.api.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;

public abstract interface IpmObjectExt
{
  /**
   * Returns detail flags; hasDetail tests one of them.
   */
  public abstract int getDetails(PmContext paramPmContext);
  
  public abstract boolean hasDetail(PmContext paramPmContext, int paramInt);
  
  public abstract void defineSysAttribute(PmContext paramPmContext, String paramString, DataType paramDataType, Object paramObject, Short paramShort);
  
  /**
   * Makes the object real before further use.
   */
  public abstract void ensureReal(PmContext paramPmContext);
}
