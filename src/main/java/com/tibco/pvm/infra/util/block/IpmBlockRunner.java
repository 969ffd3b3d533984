/*
 * Strategy that runs an IpmRunnable against a context and returns its result.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;

public interface IpmBlockRunner {
    public <T> T run(PmContext context, IpmRunnable<T> runnable);
}
