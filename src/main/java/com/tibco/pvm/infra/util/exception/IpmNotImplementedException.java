/*
 * Unchecked exception that always carries error code -1, the fixed text "Method not implemented"
 * and no cause.
 */
package com.tibco.pvm.infra.util.exception;

import com.tibco.pvm.util.exception.PmRuntimeException;

public class IpmNotImplementedException extends PmRuntimeException
{

    // ============================   Static Attributes   ==============================//

    private static final long serialVersionUID = 1L;

    // =======================     Constructors/Finalizer   ============================//
    public IpmNotImplementedException()
    {
        super(-1, "Method not implemented",null);
    }
}
