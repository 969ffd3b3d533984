package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.im.rt.xm.util.work.ImxProcessWork;

/**
 * Meta data about the process.
 */
public interface ImxProcessInfo  {
    /**
     * Work machinery shared by processes that use this info.
     */
    ImxProcessWork getProcessWork();
    ImxProcessInstanceCreator getInstanceCreator();
}
