package com.tibco.pvm.infra.api.impl.util;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;

/**
 * Holds information about a pending migration. Only the URI of the
 * destination task is stored; the task is looked up again on request.
 *
 */
public class IpmMigrationData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new IpmMigrationData
	 *
	 * @param destinationTask the task to migrate to, must not be null.
	 * @param eventData the event data to use when constructing a migration
	 *                  event, can be null.
	 */
	public IpmMigrationData(
			PmTask destinationTask,
			Object eventData) {
		// Only the URI is kept so the instance stays serializable without holding the task itself;
		// a null task or task id fails here with a NullPointerException.
		this.destinationTask = destinationTask.getId().getURI();
		this.eventData = eventData;
	}
	
	/**
	 * @return the destination task that was associated with this
	 * migration, looked up in the given context.
	 */
	public PmTask getDestinationTask(PmContext ctx) {
		// The field is only null if the task's URI was null when this was built.
		if (destinationTask != null) {
			// The URI is resolved against the caller's context on every call, so each session gets
			// its own task instance.
			return (PmTask) ctx.findObject(destinationTask);
		} else {
			return null;
		}
	}
	
	/**
	 * @return the event data given to this migration.
	 */
	public Object getEventData() {
		return eventData;
	}
	
	private final String destinationTask;
	private final Object eventData;
}
