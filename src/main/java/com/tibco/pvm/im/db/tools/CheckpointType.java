/*
 * Maps the two checkpoint kinds to short codes, AUTO to 1 and MANUAL to 2. fromCode returns null
 * for any other code.
 */
package com.tibco.pvm.im.db.tools;

public enum CheckpointType implements CodedEnum {
    AUTO(1),
    MANUAL(2);

    
    private final short m_code;

    private CheckpointType(int code) { m_code = (short)code; }

    @Override
    public final short toCode() { return m_code; }

    public static CheckpointType fromCode(short code) {
    		return EnumDecoder.fromCode(values(), code);
    }
}
