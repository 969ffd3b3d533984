/*
 * Translates control and task ids into primary, cached or parent ids, each scoped by a process
 * definition or by a parent and owner instance.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;

public interface IpmIdResolverCallback
{
	long lookupZerothPrimaryId(
			PmContext ctx,
			IpmCtrlId ctrlId,
			long parentId);
	
	long lookupZerothTaskPrimaryId(
			PmContext ctx, 
			long ownerInstanceId,
			long cachedParentId,
			long cachedTaskId);
	long lookupTaskInstancesCachedId(
			long procDefId,
			long origTaskInstId);
	
	long lookupTaskInstancesParentId(
			long procDefId,
			long origTaskInstId);
	
	long lookupRootInstancesPrimaryId(long prodDefId);
}
