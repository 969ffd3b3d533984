/*
 * Holds global, mutable lists of model and lifecycle event monitors for the whole system, and
 * cannot be instantiated.
 */
package com.tibco.pvm.infra.api.event;

import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;

import java.util.List;

/**
 * System accessible list of event monitors.
 *
 * <BR>
 */
public class IpmMonitors
{
	public static List<IpmEventMonitor<PmModelEvent>> MODEL;

	public static List<IpmEventMonitor<PmLifeCycleEvent>> LIFECYCLE;

	private IpmMonitors() {};
}
