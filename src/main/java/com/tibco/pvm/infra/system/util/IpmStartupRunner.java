package com.tibco.pvm.infra.system.util;

import com.tibco.pvm.api.session.PmContext;

/**
 * This runner runs the pvm startup runnable when necessary.
 */
public interface IpmStartupRunner {
    /**
     * Run a startup runnable.  If necessary run this runnable in a lock
     * and notify group lock listners.
     *
     * @param context
     * @param startingRunnable
     */
    void run(PmContext context, Runnable startingRunnable);

    /**
     * If we are in the middle of running startup code within a group lock
     */
    static final ThreadLocal<Boolean> IN_STARTUP = new ThreadLocal<Boolean>();
}
