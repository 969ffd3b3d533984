/*
 * Creates in-memory process definitions, giving each one a long id drawn from the id generator in
 * call order. The no-argument constructor starts its own generator seeded with 0L, while the other
 * constructor uses the generator the caller passes in.
 */
package com.tibco.pvm.im.util;

import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.api.ImDefProcess;
import com.tibco.pvm.im.api.ImModule;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;

public class ImDefProcessFactory {

	private final ImIdGenLong idGen;

	public ImDefProcessFactory() {
		this.idGen = new ImIdGenLongSimple(0L);
	}

	public ImDefProcessFactory(final ImIdGenLong idGen) {
		this.idGen = idGen;
	}

	public ImDefProcess newProcessDefinition(final PmContext context,
			final ImModule module, final PmObjectType processType, final String name) {
		final long id = this.idGen.nextId();
		final ImDefProcess processDef = new ImDefProcess(context, module, id, processType, name);
		return processDef;
	}
}
