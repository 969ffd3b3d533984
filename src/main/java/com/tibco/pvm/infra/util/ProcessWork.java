/*
 * Contract for a work object tied to one queue that is both an event scheduler and a Work. It
 * reports its queue and owner module ids, schedules object events for a work unit with a priority
 * and a delay in seconds, invokes lifecycle and model events, and can be refreshed from a process
 * instance.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.impl.event.IpmEventScheduler;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkItem;

public interface ProcessWork extends IpmEventScheduler, Work {
    public long getQueueId();

    public long getOwnerModuleId();

    /**
     * useTransactionType is a boxed Boolean, so callers may pass null as well as true or false.
     */
    public void scheduleEvent(PmContext context,
            PmWorkUnit wunit,
            PmObjectEvent<PmWorkUnit> evt,
            short shedulePriority,
            int delayInSeconds,
            Boolean useTransactionType);

    public boolean invokeLifeCycleEvent(PmContext context,
            PmProcessInstance procInst,
            IpmLifeCycleEvent evt);

    public Object invokeModelEvent(PmContext context,
            PmWorkUnit wunit,
            PmModelEvent evt);

    WorkItem getLifeCycleWorkItem();

    void refresh(PmProcessInstance proc);

    PmProcessInstance getMasterProcess();

}
