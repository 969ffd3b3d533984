/*
 * Contract for a tracker started and stopped per Type, where stopping takes a context and a
 * rollback flag.
 */
package com.tibco.pvm.infra.api.impl.util.attr;

import com.tibco.pvm.api.session.PmContext;

public interface IpmAttrTracker {
	static enum Type {
		INTERNAL, EXTERNAL
	}

	abstract void startTracking(Type type);

	abstract void stopTracking(PmContext ctx, Type type, boolean rollback);
}
