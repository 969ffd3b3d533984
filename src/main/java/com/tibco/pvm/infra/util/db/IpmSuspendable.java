/*
 * Declares a single suspend operation that receives the caller's PmContext.
 */
package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.api.session.PmContext;

public interface IpmSuspendable {
    void suspend(PmContext context);
}
