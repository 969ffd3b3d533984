package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

/**
 * Finds objects of one kind, either by a typed id or by an owner/primary pair.
 */
public interface IpmObjFinder<O extends PmObject, ID extends PmId> {

  /** No OWNER_ID */
  public static final long NO_OWNER = -1;

  /**
   * Find object by id
   * 
   * @param id
   * @return
   */
  public O findObject(ID id);

  /**
   * Find object by owner id and primary id
   * 
   * @param context
   * @param ownerId
   * @param primaryId
   * @return
   */
  public O findObject(PmContext context, long ownerId, long primaryId);
}
