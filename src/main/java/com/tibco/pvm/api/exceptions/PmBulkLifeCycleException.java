/*
 * Bundles several lifecycle failures into one PmLifeCycleException with the bulk error code and no
 * message arguments. The list is copied when the exception is built, so later changes to the
 * caller's list don't reach getLifeCycleExceptions.
 */
package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Description Encapsulates several PmLifeCycleExceptions.
 * 
 * <p>
 * <b>Error Code:</b> <tt>102510</tt>
 * <br/><b>Parameters:</b> n/a</p>
 */
public class PmBulkLifeCycleException extends PmLifeCycleException {
    private static final long serialVersionUID = 1;

    public PmBulkLifeCycleException(PmObject source, List<PmLifeCycleException> exceptions) {
        super(ErrorCode.BULK_LIFECYCLE_EXCEPTION, null, null, source);
        // A null list makes the ArrayList constructor throw NullPointerException.
        this.m_lifeCycleExceptions = new ArrayList<PmLifeCycleException>(exceptions);
    }

    private final List<PmLifeCycleException> m_lifeCycleExceptions;

    public List<PmLifeCycleException> getLifeCycleExceptions() {
        return m_lifeCycleExceptions;
    }

}
