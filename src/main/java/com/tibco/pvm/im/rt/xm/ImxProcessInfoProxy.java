/*
 * Passes both getters to a process info that is supplied later through setProcessInfo.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.im.rt.xm.util.work.ImxProcessWork;

/**
 * Delegates to a process info that can be swapped in later.
 */
public class ImxProcessInfoProxy implements ImxProcessInfo {
    private ImxProcessInfo processInfo;

    public ImxProcessInfoProxy() {}

    @Override
    public ImxProcessWork getProcessWork() {
        // Until setProcessInfo has been called the field is null and both getters throw
        // NullPointerException.
        return processInfo.getProcessWork();
    }

    @Override
    public ImxProcessInstanceCreator getInstanceCreator() {
        return processInfo.getInstanceCreator();
    }

    void setProcessInfo(ImxProcessInfo processInfo) {
        this.processInfo = processInfo;
    }
}
