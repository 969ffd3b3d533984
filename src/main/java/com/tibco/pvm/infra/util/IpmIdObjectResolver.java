/*
 * Resolves a control id through a caller-supplied callback, either looking up its object or
 * building out the real object.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

public interface IpmIdObjectResolver {
	<VO, RO> VO lookupObjectData(IpmIdObjectResolverCallback<VO, RO> reifier, IpmInstCtrlId unresolvedId, Object passthru);
	<VO, RO> RO buildoutIdObject(PmContext ctx, IpmIdObjectResolverCallback<VO, RO> reifier, IpmInstCtrlId unresolvedId, Object passthru);
}
