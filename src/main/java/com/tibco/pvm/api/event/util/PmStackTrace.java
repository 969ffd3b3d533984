package com.tibco.pvm.api.event.util;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;

import java.util.Iterator;

/**
 * This interface is deprecated.
 *
 */
@Deprecated
public interface PmStackTrace {
    /**
     * An entry in the stack trace.
     */
    public interface Entry {
        /**
         * Get the task for the given entry
         * @return the entry's task object, null if not available
         */
        public PmWorkUnit getTarget();

        /**
         * Get the old event for the given entry
         * @return the entry's old event, null if not available
         */
        public PmModelEvent getEvent();
    }

    /**
     * Get an iterator to iterate through the processing stack trace,
     * entries are PmStackTrace.Entry. The rightmost entry in the stack
     * trace is the current processing entry.
     * @return an iterator for the processing stack trace.
     */
    public Iterator<Entry> iterator();
}
