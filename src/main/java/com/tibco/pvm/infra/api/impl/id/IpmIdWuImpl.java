package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.impl.finder.IpmProcRealizer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Work unit ID implementation
 */
public class IpmIdWuImpl extends IpmIdImpl implements IpmWuId {
	private static final long serialVersionUID = 1L;

	/** Process Execution Type */
	private transient PmExecMode execMode;
	
	/** WU object definition id */
	private long m_definitionId;

	/**
	 * Definition-only id: with no exec mode, isInstance is false and the primary id doubles as the
	 * definition id.
	 */
	public IpmIdWuImpl(String uriPrefix, PmObjectSpace objectSpace, long ownerId, long primaryId) {
		super(uriPrefix, objectSpace, ownerId, primaryId);
		
		// No execution mode: this id is not an instance
		execMode = null;
		// Use primary id as definition id 
		m_definitionId = primaryId;
	}

	public IpmIdWuImpl(String uriPrefix, PmExecMode execMode, PmObjectSpace objectSpace, long ownerId, long primaryId, long definitionId) {
		super(uriPrefix, objectSpace, ownerId, primaryId);

		this.execMode = execMode;
		
		// Store definition id
		m_definitionId = definitionId;
	}

	/**
	 * Returns the root URI for the process id.
	 */
	@Override
	public String getURI() {
		// Forward to process realizer
		return IpmProcRealizer.encodeObjectId(this);
	}
	
	/**
	 * Returns true if "this" is an instance reference.
	 */
	@Override
	public boolean isInstance() {
		// Exec mode is the only marker of an instance, so it must be non-null for instances.
		return (execMode != null) ? true : false;
	}
		
	/**
	 * Returns the definition object Id for "this".
	 */
	@Override
	public long getObjectDefId() { 
		return m_definitionId; 
	}
	
	/**
	 * Returns the execution mode for "this".
	 */
	@Override
	public PmExecMode getExecMode() {
		return execMode;
	}
	
	/**
	 * Returns the same value as getObjectDefId.
	 */
	public long getProcessDefId() {
		return m_definitionId;
	}
		
	/**
	 * Returns string description of "this".
	 */
	@Override
	public String toString() {
		// Analyse flags for instance status
		String isWuInstance = isInstance() ? "I" : "D";
		
		// Return process id information
		return String.format("ID(%s %s[o:%d,p:%d])",
			isWuInstance,
			getObjectSpace(),
			getOwnerId(),
			getPrimaryId());
	}
	
	// === Object Stream helpers ==========================================
	
	/**
	 * Serializes the process id.
	 */
	private void writeObject(ObjectOutputStream out) 
		throws IOException, ClassNotFoundException 
	{
		// Execution mode is written as its code
		short execCode = (execMode == null) ? (short) -1 : execMode.toCode();
		
		// Output code of execution mode, -1 if none
		out.writeShort(execCode);
		
		// Write out object definition id
		out.writeLong(m_definitionId);
	}
	
	/**
	 * Unserializes the process id.
	 */
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
		// Read in the execution code
		short execCode = in.readShort();
		
		// Create an execution mode based on this code; -1 means undefined
		if (execCode != -1)
			execMode = PmExecMode.fromCode(execCode);
		
		// Read in object definition id
		m_definitionId = in.readLong();
	}
}
