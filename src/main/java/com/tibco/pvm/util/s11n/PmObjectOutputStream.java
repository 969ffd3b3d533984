/*
 * Serializes objects while carrying a context, an owning object and a caller-set serialization
 * context that writing code can fetch back. It holds the same fields as the input stream but does
 * not change how objects are written.
 */
package com.tibco.pvm.util.s11n;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PmObjectOutputStream extends ObjectOutputStream {

	private final PmContext context;
	private final PmObject owner;
	/**
	 * Starts null and is only changed through the setter.
	 */
	private Object serializationCtx;

	public PmObjectOutputStream(PmContext context, PmObject owner)
	throws IOException, SecurityException {
		super();
		this.context = context;
		this.owner = owner;
	}
	
	public PmObjectOutputStream(PmContext context, PmObject owner,
			OutputStream out)
	throws IOException, SecurityException {
		super(out);
		this.context = context;
		this.owner = owner;
	}
	
	public PmContext getContext() {
		return context;
	}
	
	public PmObject getOwnerObject() {
		return owner;
	}

	public void setSerializationCtx(Object serializationCtx) {
		this.serializationCtx = serializationCtx;
	}

	public Object getSerializationCtx() {
		return serializationCtx;
	}

}
