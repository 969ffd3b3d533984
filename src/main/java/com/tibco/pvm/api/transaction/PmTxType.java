/*
 * Names the two transaction kinds, XA and non-XA.
 */
package com.tibco.pvm.api.transaction;

public enum PmTxType {

	NON_XA,
	
	XA
}
