package com.tibco.pvm.infra.api.factory;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;

import java.util.List;

/**
 * Factory for creating work-unit objects from ids or from object data,
 * using the supplied object creators.
 * 
 * <BR>
 */
public interface IpmObjectFactory
{
    /**
     * Argument type for creating instance of a given WUComponent.
     * 
     * <BR>
     * 
     * @param <OT>
     */
    public interface ObjectCreator<OT extends PmObject, ID extends PmId>
    {
        /**
         * Builds one object for the given id; called once per id or per data entry by the factory
         * methods below.
         */
        public OT newObject(ID uid);
    }

    /**
     * call this public method for one or many objects in memory.
     * 
     * @param <OT>
     * @param <ID>
     * @param creator
     * @param uids
     * 
     */
    public <OT extends PmObject, ID extends PmId> List<OT> newObjects(
            ObjectCreator<OT, ID> creator, List<ID> uids);

    /**
     * call this public method to load one or many objects from data in memory.
     * 
     * @param <OT>
     * @param <ID>
     * @param creator
     * @param datas
     * 
     */
    public <OT extends PmObject, ID extends PmId> List<OT> newObjectFromDatas(
            ObjectCreator<OT, ID> creator, List<? extends IpmObjectData> datas);

    /**
     * Module creators take a plain PmId, unlike the work-unit creators that follow.
     */
    public ObjectCreator<PmModule, PmId> getModuleCreator();
    
    public ObjectCreator<PmProcessDefinition, PmWuId> getDefProcessCreator();

    public ObjectCreator<PmTask, PmWuId> getDefTaskCreator();

    public ObjectCreator<PmLink, PmWuId> getDefLinkCreator();

    public ObjectCreator<PmProcessInstance, PmWuId> getInstProcessCreator();

    /**
     * Instance tasks and links are created from control ids, which carry definition info, while
     * definition objects use plain work-unit ids.
     */
    public ObjectCreator<PmTask, com.tibco.pvm.infra.api.id.IpmCtrlId> getInstTaskCreator();

    public ObjectCreator<PmLink, com.tibco.pvm.infra.api.id.IpmCtrlId> getInstLinkCreator();

}
