/*
 * Priority levels, each with a short code rising from SYS_LOW (50) to INT_IMMEDIATE (700). toCode
 * gives the code, and fromCode looks it up again through PmEnumDecoder over values().
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public enum IpmPriority
  implements PmCodedEnum
{
  SYS_LOW(50),  LOW(100),  NORMAL(200),  HIGH(300),  EXCEPTIONAL(400),  SYS_HIGH(450),  INT_HIGH(600),  INT_IMMEDIATE(700);
  
  private final short m_code;
  
  private IpmPriority(int code)
  {
    // Every code is below 32767, so narrowing the int to short keeps each value unchanged.
    this.m_code = ((short)code);
  }
  
  public short toCode()
  {
    return this.m_code;
  }
  
  public static IpmPriority fromCode(short code)
  {
    return (IpmPriority)PmEnumDecoder.fromCode(values(), code);
  }
}
