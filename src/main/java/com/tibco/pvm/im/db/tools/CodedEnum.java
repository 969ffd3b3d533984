/*
 * Lets an enum expose a short code that EnumDecoder can map back to a constant.
 */
package com.tibco.pvm.im.db.tools;

public interface CodedEnum {
    public short toCode();
}
