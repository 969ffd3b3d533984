/*
 * Declares lookups that turn a PmId, a URI string, an object space plus local ID, or a module,
 * process, task or link key back into PM objects; getUriPrefix gives the prefix of the URIs it
 * accepts.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;

/** A finder for recreating PM objects from their URIs */
public interface PmObjectFinder
{
	String getUriPrefix();

	PmObject findObject(PmId id);
	
	PmObject findObject(String uri);

	PmObject findObject(PmObjectSpace pmObjectSpace, long localId);

	PmModule findModule(long moduleId);

	PmProcess findProcess(PmExecMode execMode, long processInstanceLocalId);

	/**
	 * Task and link lookups take the process instance key as a boxed Long, so it may be null,
	 * whereas the local IDs are primitives.
	 */
	PmTask findTask(PmExecMode execMode, Long processInstanceUri, long taskInstanceLocalId);

	PmLink findLink(PmExecMode execMode, Long processInstanceUri, long linkInstanceLocalId);
}
