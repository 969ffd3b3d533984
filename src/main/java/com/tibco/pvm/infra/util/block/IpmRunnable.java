/*
 * A unit of work that runs with a context and returns a T.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;

public interface IpmRunnable<T> {
    public T run(PmContext context);
}
