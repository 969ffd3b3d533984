/*
 * Supplies a base object factory whose newObjects builds a list through the caller's creator,
 * while newObjectFromDatas throws UnsupportedOperationException unless a subclass overrides it.
 */
package com.tibco.pvm.infra.api.impl.factory;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.infra.api.factory.IpmObjectFactory;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;

import java.util.ArrayList;
import java.util.List;

public abstract class IpmObjectFactoryAbstract implements IpmObjectFactory {

  /* (non-Javadoc)
   * @see com.tibco.pvm.infra.api.factory.IpmObjectFactory#newObjects(com.tibco.pvm.infra.api.factory.IpmObjectFactory.ObjectCreator, java.util.List)
   */
  @Override
  public <OT extends PmObject, ID extends PmId> List<OT> newObjects(ObjectCreator<OT, ID> creator,
                                                                    List<ID> ids) {
    // A null id list gives an empty list instead of an exception.
    if (null == ids) return new ArrayList<OT>(0);
    List<OT> unresolvedObjects = new ArrayList<OT>(ids.size());
    for (ID uid : ids) {
      // The creator is called once per id in list order, so duplicate ids give separate creator
      // calls and the result has the same size and order as ids.
      OT obj = creator.newObject(uid);
      unresolvedObjects.add(obj);
    }
    return unresolvedObjects;
  }

  /* (non-Javadoc)
   * @see com.tibco.pvm.infra.api.factory.IpmObjectFactory#newObjectFromDatas(com.tibco.pvm.infra.api.factory.IpmObjectFactory.ObjectCreator, java.util.List)
   */
  @Override
  public <OT extends PmObject, ID extends PmId> List<OT> newObjectFromDatas(ObjectCreator<OT, ID> creator,
                                                                            List<? extends IpmObjectData> datas) {
    // default to not supported
    throw new UnsupportedOperationException();
  }
}
