/*
 * Extends the public monitor request manager with the work-unit event match the kernel checks
 * before notifying monitors.
 */
package com.tibco.pvm.infra.util.debug;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestManager;

public interface IpmMonitorRequestManager extends PmMonitorRequestManager
{
  boolean matchEvent(PmWuId wuId, PmObjectEvent<PmWorkUnit> event);
}
