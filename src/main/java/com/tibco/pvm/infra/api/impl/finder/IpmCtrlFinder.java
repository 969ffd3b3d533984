/*
 * Extends the object finder for controls with a lookup of virtual controls by owner, primary and
 * indicator ids.
 */
package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.infra.api.id.IpmCtrlId;

public interface IpmCtrlFinder<O extends PmControl> extends IpmObjFinder<O, IpmCtrlId> {
  public O findVirtual(long ownerId, long primaryId, long indicatorId, boolean indicatorIsActualParent);
}
