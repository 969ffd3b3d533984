package com.tibco.pvm.api.engine;

import com.tibco.pvm.api.PmExecMode;

/**
 * Interface for getting workunit diagnostics info
 *
 * @see PmEngine
 */
public interface PmEngineDiagnostics {

	/**
     * Retrieves string with information on the list of worker threads
     * 
     * @param execMode the execution mode
     * @param showStack whether to include stack traces
     * @return worker thread dump text
     */
    String getProcessWorkerThreadDump(PmExecMode execMode, boolean showStack);
}
