package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;

/**
 * Description Attribute not found.
 * 
 * <p>
 * <b>Error Code:</b> <tt>102101</tt>
 * <br/><b>Parameters:</b> Object[] arguments</p>
 */
public class PmAttributeNotFoundException extends PmModelException
{
  /**
   * Kept at 1 so that serialized forms written by earlier builds of this class can still be read;
   * change it only when the stream layout becomes incompatible.
   */
  private static final long serialVersionUID = 1;

  /**
   * The code is fixed to ATTRIBUTE_NOT_FOUND and no cause is passed; msgArgs fill the message
   * template, so a single value must still arrive as a one-element array.
   */
  public PmAttributeNotFoundException(Object[] msgArgs, PmObject source) {
      super(ErrorCode.ATTRIBUTE_NOT_FOUND, msgArgs, null, source);
  }
}
