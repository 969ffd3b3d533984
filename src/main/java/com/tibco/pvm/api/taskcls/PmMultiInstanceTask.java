package com.tibco.pvm.api.taskcls;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * Task with a master and numbered child instances; per-instance data is kept on the master.
 */
public interface PmMultiInstanceTask extends PmTask
{
    /**
     * If not a master, returns ourself. (the invoking context holds the lock)
     */
    public PmMultiInstanceTask getMaster(PmContext context);
    
    public PmWuId getMasterId(PmContext context);
    
    /**
     * If not a master, returns ourself. (the invoking context holds the lock)
     */
    @Deprecated
    public PmMultiInstanceTask getMaster();
    
    /**
     * If not a master, returns ourself. (Does not hold invoking context's lock)
     */
    @Deprecated
    public PmWuId getMasterId();

    //----------------------------------------------------
    //
    // These methods assume the master instance holds the data
    // and methods for creating new instances and returning
    // data by instance state.
    //
    // NOTE: Master instances cannot create nor reference child
    // instances directly using the Java object; getMasterId()
    // should be used if needed, and the object dereferenced
    // after establishing an execution context.  
    //
    //----------------------------------------------------

    public void createInstances(PmContext context, int count);

    /**
     * Count of instances created so far by createInstances on the master.
     */
    public int getNumInstancesCreated(PmContext context);

    public int getInstanceNum(PmContext context);
    
    /**
     * Child instances are fetched by number through the context, never referenced directly by the
     * master.
     */
    public PmMultiInstanceTask getInstance(PmContext context, int num);

    public void setInstanceState(PmContext context, short state);

    public short getInstanceState(PmContext context);

    public void setInstanceStatus(PmContext context, PmControl.Status status);

    public PmControl.Status getInstanceStatus(PmContext context);

    public void resetInstance(PmContext context);

    public short[] getAllInstanceStates(PmContext context);

    /**
     * A null state presumably means no state filter; the shown interface does not say.
     */
    public List<PmTask> getInstanceChildTasks(PmContext context, Short state);

    public List<PmLink> getInstanceChildLinks(PmContext context, Short state);

    public List<PmTask> getInstanceBoundaryChildTasks(PmContext context, BoundaryType type,
                                                      Short state);
}
