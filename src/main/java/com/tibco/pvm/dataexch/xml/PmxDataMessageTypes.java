/*
 * Names the node representations a data environment can work with, each tied to a byte code for
 * lookup.
 */
package com.tibco.pvm.dataexch.xml;

/**
 * PVM XML Data Exchange Message Types
 */

public enum PmxDataMessageTypes {
	Any((byte)-1),
	DOM((byte)0),
	XiNode((byte)1),
	Axiom((byte)2),
	Txdm((byte)3); 
	
	private final byte value;
	
	private PmxDataMessageTypes(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
	
	/**
	 * Scans every constant comparing against the unboxed byte; for example 2 gives Axiom, while
	 * null or an unmatched value such as 7 gives null.
	 */
	public static PmxDataMessageTypes getTypeByValue(Byte payloadType) {
		if (payloadType != null) {
			for (PmxDataMessageTypes type : PmxDataMessageTypes.values()) {
				if (type.getValue() == payloadType) {
					return type;
				}
			}
		}
		return null;
	}
}
