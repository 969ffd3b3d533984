/*
 * Callback that the id resolver drives: the lookups return existing real or virtual objects, and
 * the findOrCreate methods build missing zeroth instances under a known parent.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

public interface IpmIdObjectResolverCallback<VO,RO> {
	RO lookupReal(
			IpmInstCtrlId unresolvedId,
			Object passthru			
			);
	VO lookupVirtual(IpmInstCtrlId unresolvedId);
	
	RO findOrCreateZeroth(
			PmContext ctx, 
			long parentIndicatorId,
			IpmInstCtrlId unresolvedId,
			Object passthru
			);
	
	/**
	 * In the resolver shown, the returned id becomes the parent for the next descendant down the
	 * ancestor branch.
	 */
	long findOrCreateZerothTask(
			PmContext ctx,
			long ownerInstanceId,
			long parentId,
			long objectDefId,
			long processDefId,
			Object passthru);

	long lookupTaskInstancesCachedId(
			long procDefId,
			long origTaskInstId,
			Object passthru			
			);
}
