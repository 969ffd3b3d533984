/*
 * Base callback through which instance resolution builds relative controls, reads a control's
 * token ids, and finds a control by its process definition, parent and object keys.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

public interface IpmInstResolverCallback {
	/**
	 * @param unresolvedId
	 * @param ownerControl
	 * @param relative
	 * @param passthru
	 * @param deref
	 * @return the constructed relative control
	 */
	PmControl constructRelativeObject(IpmInstCtrlId unresolvedId,
									  PmControl ownerControl,
									  IpmInstCtrlId.Kin relative,
									  boolean passthru,
									  final boolean deref);

	long getTokenId(
			PmContext ctx,
			PmControl ownerInst,
			boolean safeRead);
	

	/**
	 * Counterpart of getTokenId that reads the owner's output token instead.
	 */
	long getOutputTokenId(
			PmContext ctx,
			PmControl ownerInst,
			boolean safeRead);
	
	PmControl find(
			PmContext ctx,
			long processDefKey,
			long parentKey,	
			long objectKey,
			boolean findFirst,
			final long krewId);
}
