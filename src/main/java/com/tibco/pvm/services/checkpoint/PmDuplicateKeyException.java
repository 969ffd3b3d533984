/*
 * Checkpoint exception built with the DUPLICATE_KEY code. It passes the owner URI and key as
 * message arguments and keeps the URI for callers.
 */
package com.tibco.pvm.services.checkpoint;

public class PmDuplicateKeyException extends PmCheckpointException {


	private static final long serialVersionUID = 1L;
	String m_dupkeyOwnerURI = null;
	
	public PmDuplicateKeyException(String ownerURI, String duplicateKey) {
		super(ErrorCode.DUPLICATE_KEY, new String[] { ownerURI, duplicateKey }, null);
		m_dupkeyOwnerURI = ownerURI;
	}
	
	public String getDupKeyOwnerURI() {
		return m_dupkeyOwnerURI;
	}

	
}
