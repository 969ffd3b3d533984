/*
 * Records, per thread, which Work is currently bound. BaseProcessWork.bound and unbound set and
 * remove it through the package-private methods, and getBoundWork reads it.
 */
package com.tibco.pvm.infra.support.work.impl;

import com.tibco.pvm.infra.support.work.Work;

public class ProcessWorkTracker {

    private static final ThreadLocal<Work> boundWork = new ThreadLocal<Work>();

    private ProcessWorkTracker() {}

    static void setBoundWork(Work work) {
        boundWork.set(work);
    }

    static void clearBoundWork() {
        boundWork.remove();
    }

    public static Work getBoundWork() {
        return boundWork.get();
    }
}
