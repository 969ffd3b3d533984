/*
 * Represents one numbered slave of a multi-instance task. It keeps only its own id, instance
 * number, instance state and per-instance child task and link lists; nearly every other task,
 * attribute, token, state and navigation call is forwarded to the master instance given at
 * construction. The per-instance child queries merge these local children with the master's
 * compiled definition children through ImrHelperImpl. After Java deserialization the object holds
 * only saved ids, so finalizeDeserialization must run with the owning process before the master or
 * children are used. Status calls return fixed values, and the status setters do nothing.
 */
package com.tibco.pvm.im.rt.imr.impl.taskcls;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstMITask;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An ImrInstMITask implementation for slave instances.
 */
public class ImrInstMiTaskSlaveImpl
	implements ImrInstMITask, IpmTokenUser, IpmObjectExt, Serializable
{
	/**
	 * Fixed version for the custom stream format written by writeObject and read back by
	 * readObject.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Identity of this slave; equals, hashCode, toString, getId and getObjectSpace all depend on
	 * it, and it stays null until setId is called.
	 */
	private IpmInstCtrlId						m_id;
	/**
	 * Target of almost every delegated call. writeObject does not write it directly, so after
	 * readObject it stays null until finalizeDeserialization resolves it.
	 */
	private ImrInstMITask					    m_masterMI;
	/**
	 * Instance number supplied by the creator and returned unchanged by getInstanceNum.
	 */
	private int									m_instanceId;
	/**
	 * Held locally per slave, separate from getState/setState, which go to the master.
	 */
	private short								m_instanceState;
	/**
	 * Either a mutable ArrayList or an immutable empty list, chosen by a master detail bit in the
	 * constructor; after readObject it is always a mutable ArrayList.
	 */
	private List<ImrInstTask>  					m_childTasks;
	private List<ImrInstLink>  					m_childLinks;

    /**
     * Ids held between readObject and finalizeDeserialization; they are transient because
     * writeObject writes them explicitly.
     */
    private transient int							savedMasterId;
	private transient int[] 					savedChildTaskIds;
	private transient int[] 					savedChildLinkIds;

	/**
	 * Creates a slave bound to its master; the id is not assigned here and must be supplied later
	 * through setId.
	 */
	public ImrInstMiTaskSlaveImpl(PmContext ctx, ImrInstMITask instanceOfMasterTask, int instanceNum)
	{
		// Must be assigned before the hasDetail calls below, because hasDetail asks the master for
		// its details.
		m_masterMI = instanceOfMasterTask;
		m_instanceId = instanceNum;

        // Detail bit 65536 enables per-instance child links
        if( hasDetail(ctx, 65536) ) {
		m_childLinks = new ArrayList();
        } else {
            // Collections.emptyList is immutable, so addChildLink throws
            // UnsupportedOperationException on a slave built without this detail bit.
            m_childLinks = Collections.emptyList();
        }

        // Detail bit 32768 enables per-instance child tasks
        if( hasDetail(ctx, 32768) ) {
		    m_childTasks = new ArrayList();
        } else {
		    // Same rule for tasks: addChildTask fails on this immutable list.
		    m_childTasks = Collections.emptyList();
        }
	}


	/**
	 * Resolves def to a proxy positioned relative to this slave with COUSIN kinship, so lookups
	 * are scoped to this instance rather than to the master.
	 */
	public <T extends PmControl> T findRelativeToThis (PmContext ctx, T def)
    {
        return ImrHelperImpl.createProxy(this, def, IpmInstCtrlId.Kin.COUSIN, true );
    }

	/**
	 * A slave always reports that it is not paused.
	 */
	public boolean isPaused(PmContext ctx)
    { return false; }

	// ********************** PM API ***********************

	public PmControl getPsEnteredBy() {
		return m_masterMI.getPsEnteredBy();
	}

	/**
	 * Package-private; the creator must call it before the slave is compared, hashed, printed or
	 * asked for its object space.
	 */
	void setId(IpmInstCtrlId id)
	{
		m_id = id;
	}

	public PmMultiInstanceTask getMaster()
	{
		return m_masterMI;
	}

	public PmWuId getMasterId()
	{
		return m_masterMI.getId();
	}

    /**
     * The context is ignored, so this overload returns the same master as the no-argument
     * overload.
     */
    public PmMultiInstanceTask getMaster(PmContext ctx)
    {
        return m_masterMI;
    }

    public PmWuId getMasterId(PmContext ctx)
    {
        return m_masterMI.getId();
    }

    public void createInstances(PmContext ctx, int instanceCount)
	{
		m_masterMI.createInstances(ctx, instanceCount);
	}

	public int getNumInstancesCreated(PmContext ctx)
	{
		return m_masterMI.getNumInstancesCreated(ctx);
	}
	public int getInstanceNum(PmContext ctx) {return m_instanceId;}

	public PmMultiInstanceTask getInstance(PmContext ctx, int instanceNum)
	{
		return m_masterMI.getInstance(ctx, instanceNum);
	}

	/**
	 * Only this slave's field changes; getAllInstanceStates below asks the master instead.
	 */
	public void setInstanceState(PmContext ctx, short instanceState)
	{
		m_instanceState = instanceState;
	}

	public short getInstanceState(PmContext ctx)
	{
		return m_instanceState;
	}

    /**
     * No-op; getInstanceStatus always answers NOT_STARTED whatever is passed here.
     */
    public void setInstanceStatus(PmContext ctx , PmControl.Status status) {
    }

    public PmControl.Status getInstanceStatus(PmContext ctx) {
        return PmControl.Status.NOT_STARTED;
    }

    /**
     * No-op for slaves.
     */
    public void resetInstance(PmContext ctx) {
    }


    public short[] getAllInstanceStates(PmContext ctx)
	{
		return m_masterMI.getAllInstanceStates(ctx);
	}

	/**
	 * Merges the definition's child tasks, fetched from the master's compiled task with the same
	 * tag, with this slave's own child tasks. A null tag uses the local list as is; otherwise only
	 * children whose tag matches are kept. For example, with tag 3 a child tagged 3 is kept and a
	 * child tagged 5 is dropped.
	 */
	public List<PmTask> getInstanceChildTasks(PmContext ctx, Short tag)
	{
        List<PmTask> defTasks = m_masterMI.getDefTask().getChildTasks(ctx, tag);
        List<ImrInstTask> chldrn = m_childTasks;
        if( tag != null ) {
            chldrn = new ArrayList<ImrInstTask>();
            for (ImrInstTask childTask : m_childTasks) {
                if( childTask.getTag(ctx) == tag.shortValue() ) {
                    chldrn.add(childTask);
                }
            }
        }

        // The raw List cast lets the ImrInstTask list pass where a PmTask list is expected.
        return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defTasks, (List) chldrn, true);
	}

	/**
	 * Same tag filtering and merge as getInstanceChildTasks, applied to links against the
	 * definition's child links.
	 */
	public List<PmLink> getInstanceChildLinks(PmContext ctx, Short tag)
	{
        List<ImrInstLink> chldrn = m_childLinks;
        if( tag != null ) {
            chldrn = new ArrayList<ImrInstLink>();
            for (ImrInstLink childrenLink : m_childLinks) {
                if( childrenLink.getTag(ctx) == tag.shortValue() ) {
                    chldrn.add(childrenLink);
                }
            }
        }
        List<PmLink> defLinks = m_masterMI.getDefTask().getChildLinks(ctx, tag);

		return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defLinks, (List) chldrn, true);
	}

    public List<PmTask> getInstanceBoundaryChildTasks(PmContext ctx, PmTask.BoundaryType boundaryType, Short tag)
    {
        // Combines the definition's boundary children with this instance's child tasks
        // that lack the detail bits selected by the boundary type.
        List<PmTask> chldrn = new ArrayList<PmTask>();
        // A local child is dropped when its details share any bit with the mask. 2359296 is
        // 0x240000 and 1179648 is 0x120000, so a child with details 0x40000 is excluded for
        // INITIAL but kept for the other boundary type.
        int detailConstant = (boundaryType == PmTask.BoundaryType.INITIAL) ? 2359296
                : 1179648;
        chldrn.addAll(getChildTasksWithoutDetail(ctx, detailConstant));

        List<PmTask> defTasks = m_masterMI.getDefTask().getBoundaryChildTasks(ctx, boundaryType, null);
        return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defTasks, chldrn, true);
    }


    /**
     * Each child is cast to IpmObjectExt to read its details, so every entry in m_childTasks must
     * implement that interface.
     */
    private List<PmTask> getChildTasksWithoutDetail(PmContext ctx, int details)
    {
        List<PmTask> chldrn = new ArrayList<PmTask>();
        for(PmTask task : m_childTasks)
        {
            int detailsObj = ((IpmObjectExt) task).getDetails(ctx);
            // One overlapping bit is enough to exclude the task; only children with none of the
            // given bits set pass.
            if( (detailsObj & details) == 0 ) {
                chldrn.add(task);
            }

        }
        return chldrn;
    }


    public IpmCtrlId getId()
	{
		return m_id;
	}

	public PmObjectSpace getObjectSpace()
	{
		return m_id.getObjectSpace();
	}

	public void addChildTask(ImrInstTask task)
	{
		m_childTasks.add(task);
	}

	/**
	 * Returns the field itself, so callers see later additions and, when the list is mutable, can
	 * alter it.
	 */
	public List<ImrInstTask> getChildTasks()
	{
		return m_childTasks;
	}

	public void addChildLink(ImrInstLink link)
	{
		m_childLinks.add(link);
	}

	public List<ImrInstLink> getChildLinks()
	{
		return m_childLinks;
	}

	public void explicitlyTokenized(PmContext ctx)
	{
		m_masterMI.explicitlyTokenized(ctx);
	}

	/**
	 * Two objects are equal when the other is any PmObject whose id equals this slave's id; null
	 * or a non-PmObject yields false.
	 */
	public boolean equals(Object obj)
	{
		boolean theSame = false;
		if( obj instanceof PmObject ) {
			PmId thatId = ((PmObject)obj).getId();
			theSame = m_id.equals(thatId);
		}
		return theSame;
	}

	/**
	 * Hashes the id so that it agrees with equals; it fails if setId was never called.
	 */
	public int hashCode()
	{
		return m_id.hashCode();
	}

	public String toString()
	{
		return m_id.toString();
	}

	/**
	 * From here the attribute methods forward to the master, so all slaves read and write the
	 * master's attribute set.
	 */
	public List<PmAttribute> getAttributes(PmContext ctx, PmAttrFilter filter)
	{
		return m_masterMI.getAttributes(ctx, filter);
	}

	public void delete(PmContext ctx)
	{
		m_masterMI.delete(ctx);
	}

	public void defineAttribute(PmContext ctx, PmAttribute attrDef)
	{
		m_masterMI.defineAttribute(ctx, attrDef);
	}

	public void defineAttribute(PmContext ctx, String attrName, DataType dataType, Object attrValue, Short traitFlags)
	{
		m_masterMI.defineAttribute(ctx, attrName, dataType, attrValue, traitFlags);
	}

	/**
	 * Casts the master to IpmObjectExt; a master that does not implement it raises
	 * ClassCastException.
	 */
	public void defineSysAttribute(PmContext ctx, String attrName, DataType dataType, Object attrValue, Short traitFlags)
	{
		((IpmObjectExt) m_masterMI).defineSysAttribute(ctx, attrName, dataType, attrValue, traitFlags);
	}

	public void removeAttribute(PmContext ctx, String attrName)
	{
		m_masterMI.removeAttribute(ctx, attrName);
	}

	public void setAttributeTraits(PmContext ctx, String attrName, Short traitFlags)
		throws PmAttributeNotFoundException
	{
		m_masterMI.setAttributeTraits(ctx, attrName, traitFlags);
	}

	public void setAttributeValue(PmContext ctx, String attrName, Object value)
		throws PmModelException
	{
		m_masterMI.setAttributeValue(ctx, attrName, value);
	}

    public PmAttribute updateAttributeValue( PmContext ctx, String name, Object value )
			throws PmModelException
	{
		return m_masterMI.updateAttributeValue( ctx, name, value );
	}


	public void setAttributeValues(PmContext ctx, Map<String, Object> attrValues)
		throws PmModelException
	{
		m_masterMI.setAttributeValues(ctx, attrValues);
	}

	public void setAttributeValues(PmContext ctx, Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy)
		throws PmBulkSetException
	{
		m_masterMI.setAttributeValues(ctx, attrValues, strategy);
	}

	public PmTask getDirectSuccessor(PmContext ctx)
	{
		return m_masterMI.getDirectSuccessor(ctx);
	}

	public PmTask getDirectPredecessor(PmContext ctx)
	{
		return m_masterMI.getDirectPredecessor(ctx);
	}

	public PmTaskClass getTaskClass()
	{
		return m_masterMI.getTaskClass();
	}

	public void setDirectSuccessor(PmContext ctx, PmTask successor)
	{
		m_masterMI.setDirectSuccessor(ctx, successor);
	}

	public List<PmLink> getSuccessorLinks(PmContext ctx)
	{
		return m_masterMI.getSuccessorLinks(ctx);
	}

	public List<PmLink> getPredecessorLinks(PmContext ctx)
	{
		return m_masterMI.getPredecessorLinks(ctx);
	}

    public <T extends PmControl> List<T> getSuccessors(PmContext ctx, Class<T> defClass)
    {
        return m_masterMI.getSuccessors(ctx, defClass);
    }

	public <T extends PmControl> List<T> getPredecessors(PmContext ctx, Class<T> defClass)
    {
        return m_masterMI.getPredecessors(ctx, defClass);
    }

    public boolean hasChildTasks(PmContext ctx)
	{
		return m_masterMI.hasChildTasks(ctx);
	}

	/**
	 * Returns the master's children, not m_childTasks; getInstanceChildTasks is the per-instance
	 * view.
	 */
	public List<PmTask> getChildTasks(PmContext ctx, Short tag)
	{
		return m_masterMI.getChildTasks(ctx, tag);
	}

	public PmLink createChildLink(PmContext ctx, PmObjectType linkType, String linkName, PmTask from, PmTask to, PmLinkClass linkClass)
	{
		return m_masterMI.createChildLink(ctx, linkType, linkName, from, to, linkClass);
	}

	public PmTask getPrototype(PmContext ctx)
	{
		return m_masterMI.getPrototype(ctx);
	}

	public void enableRunChildrenInBlock(PmContext ctx, boolean enable)
	{
		m_masterMI.enableRunChildrenInBlock(ctx, enable);
	}

	public boolean runChildrenInBlock(PmContext ctx)
	{
		return m_masterMI.runChildrenInBlock(ctx);
	}

	public List<PmTask> getBoundaryChildTasks(PmContext ctx, PmTask.BoundaryType boundary, Short tag)
	{
		return m_masterMI.getBoundaryChildTasks(ctx, boundary, tag);
	}

	/**
	 * Reset and instantiate do nothing for a slave.
	 */
	public void reset(PmContext ctx) { }
	public void instantiate(PmContext ctx) { }

	public List<PmLink> getChildLinks(PmContext ctx, Short tag)
	{
		return m_masterMI.getChildLinks(ctx, tag);
	}

	
	// ******************* Token stuff *****************
	public PmControl newTokenizedInstance(PmContext ctx, long pathID, IpmToken token)
	{
		// The token methods cast the master to IpmTokenUser and forward to it, so the master must
		// implement that interface.
		return ((IpmTokenUser) m_masterMI).newTokenizedInstance(ctx, pathID, token);
	}

	public void updateOutputToken(PmContext ctx, IpmToken token) {

		((IpmTokenUser) m_masterMI).updateOutputToken(ctx, token);
	}

	public IpmToken getOutputToken(PmContext ctx) {
		return ((IpmTokenUser) m_masterMI).getOutputToken(ctx);
	}

	public void updatePathStarterEnteredBy(PmContext ctx, PmControl predecessor) {

		((IpmTokenUser) m_masterMI).updatePathStarterEnteredBy(ctx, predecessor);
	}

	public PmControl newInitialPathStarter(PmContext ctx, long pathID, IpmToken token) {

		return ((IpmTokenUser) m_masterMI).newInitialPathStarter(ctx, pathID, token);
	}

	/////////////// Implementation specific ////////////////////////

	public PmLink createChildLink(PmContext ctx, PmObjectType linkType, String linkName, PmTask predecessor, PmTask successor)
	{
		return m_masterMI.createChildLink(ctx, linkType, linkName, predecessor, successor);
	}

	public PmTask createChildTask(PmContext ctx, PmObjectType taskType, String name)
	{
		return m_masterMI.createChildTask(ctx, taskType, name);
	}

	public PmTask createChildTask(PmContext ctx, PmObjectType taskType, String name, PmTaskClass taskClass)
	{
		return m_masterMI.createChildTask(ctx, taskType, name, taskClass);
	}

	public String getName(PmContext ctx)
	{
		return m_masterMI.getName(ctx);
	}

	public void setName(PmContext ctx, String name)
	{
		m_masterMI.setName(ctx, name);
	}

	public PmObjectType getObjectType(PmContext ctx)
	{
		return m_masterMI.getObjectType(ctx);
	}

    public int getDetails(PmContext ctx) {
        // Details come from the master, so the constructor's detail checks reflect the master's
        // settings.
        return ((IpmObjectExt) m_masterMI).getDetails(ctx);
    }

    public boolean hasDetail(PmContext ctx, int detail) {
        return ((IpmObjectExt) m_masterMI).hasDetail(ctx, detail);        
    }

    public void setTraits(PmContext ctx, Integer traits)
	{
		m_masterMI.setTraits(ctx, traits);
	}

	public Integer getTraits(PmContext ctx)
	{
		return m_masterMI.getTraits(ctx);
	}

	public boolean isAttributeDefined(PmContext ctx, String name)
	{
		return m_masterMI.isAttributeDefined(ctx, name);
	}

	public PmAttribute getAttribute(PmContext ctx, String name)
	{
		return m_masterMI.getAttribute(ctx, name);
	}

	public Object getAttributeValue(PmContext ctx, String name)
		throws PmModelException
	{
		return m_masterMI.getAttributeValue(ctx, name);
	}

	public Object getAttributeRawValue(PmContext ctx, String name)
		throws PmModelException
	{
		// No separate raw value is kept; this returns the master's attribute value through
		// getAttributeValue.
		return getAttributeValue(ctx, name);
	}

	public boolean isProxy()
	{
		return false;  // False cuz we're a true instance !
	}

	public PmProcess getProcess(PmContext ctx)
	{
		return m_masterMI.getProcess(ctx);
	}

	public PmTask getParent(PmContext ctx)
	{
		return m_masterMI.getParent(ctx);
	}

	public PmModule getModule(PmContext ctx)
	{
		return m_masterMI.getModule(ctx);
	}

	public PmModule getOwnerModule(PmContext ctx)
	{
		return m_masterMI.getOwnerModule(ctx);
	}

	/**
	 * The counter is shared through the master rather than kept per slave.
	 */
	public int getCounter(PmContext ctx)
	{
		return m_masterMI.getCounter(ctx);
	}

	public void setCounter(PmContext ctx, int counter)
	{
		m_masterMI.setCounter(ctx, counter);
	}

	public short getTag(PmContext ctx)
	{
		return m_masterMI.getTag(ctx);
	}

	public void setTag(PmContext ctx, short tag)
	{
		m_masterMI.setTag(ctx, tag);
	}

	public boolean isPathStarter()
	{
		return m_masterMI.isPathStarter();
	}

	public boolean isPathStarter(PmContext ctx)
	{
		return m_masterMI.isPathStarter(ctx);
	}

	public void setPathStarter(PmContext ctx, boolean isPathStarter)
	{
		m_masterMI.setPathStarter(ctx, isPathStarter);
	}

	public void setTokenBlocker(PmContext ctx, PmTokenBlocker tokenBlocker)
	{
		m_masterMI.setTokenBlocker(ctx, tokenBlocker);
    }

	public boolean isPathStopper(PmContext ctx)
    {
		return m_masterMI.isPathStopper(ctx);
    }
    
    public PmTokenBlocker getTokenBlocker(PmContext ctx)
	{
		return m_masterMI.getTokenBlocker(ctx);
	}

	public long getParentId()
	{
		return m_masterMI.getParentId();
	}

	public void setToken(IpmToken token)
	{
		m_masterMI.setToken(token);
	}

	public PmToken getToken()
	{
		return m_masterMI.getToken();
	}

	public PmToken getToken(PmContext ctx)
	{
		return m_masterMI.getToken(ctx);
	}

	public PmControl findInstanceByToken(PmContext ctx, PmTask target, PmToken token)
	{
		return ((IpmTokenUser) m_masterMI).findInstanceByToken(ctx, target, token);
	}




	public void setState(PmContext ctx, short state)
	{
		// Unlike the instance state, the general task state is the master's.
		m_masterMI.setState(ctx, state);
	}

	public short getState(PmContext ctx)
	{
		return m_masterMI.getState(ctx);
	}

	public boolean isFinished(PmContext ctx)
	{
		return m_masterMI.isFinished(ctx);
	}

	public boolean isBehaviorInstanceof(PmContext ctx, Class behaviorClass)
	{
		return m_masterMI.isBehaviorInstanceof(ctx, behaviorClass);
	}

	public Date getStartDate(PmContext ctx)
	{
		return m_masterMI.getStartDate(ctx);
	}

	public void stampStartDate(PmContext ctx)
	{
		m_masterMI.stampStartDate(ctx);
	}

	public Date getCompletionDate(PmContext ctx)
	{
		return m_masterMI.getCompletionDate(ctx);
	}


	public void ensureReal(PmContext ctx){
		((IpmObjectExt) m_masterMI).ensureReal(ctx);
	}

	
	public void stampCompletionDate(PmContext ctx)
	{
		m_masterMI.stampCompletionDate(ctx);
	}


	/**
	 * The scheduling overloads all funnel into the four-argument version, defaulting to NORMAL
	 * priority and a null entry-point flag.
	 */
	public void scheduleModelEvent(PmContext ctx, PmModelEvent modelEvent)
	{
		scheduleModelEvent(ctx, modelEvent, PmPriority.NORMAL);
	}

   /**
    * Schedules the model event with normal priority and no explicit pause flag.
    */
    public void scheduleModelEventStartBlock(PmContext ctx, PmModelEvent modelEvent) {
        scheduleModelEvent(ctx, modelEvent, PmPriority.NORMAL, null);
    }

/**
 * XA is never required for a slave instance.
 */
public boolean isXARequired(PmContext ctx) {return false;}

/**
 * Ignored for slave instances.
 */
public void setXARequired(PmContext ctx, boolean newValue) { }


	/**
	 * The explicit entry-point flag is passed through unchanged with NORMAL priority.
	 */
	public void scheduleModelEvent(PmContext ctx, PmModelEvent modelEvent, Boolean modelEventIsEntryPoint)
	{
		scheduleModelEvent(ctx, modelEvent, PmPriority.NORMAL, modelEventIsEntryPoint);
	}

	public void scheduleModelEvent(PmContext ctx, PmModelEvent modelEvent, PmPriority scheduledPriority)
	{
		scheduleModelEvent(ctx, modelEvent, scheduledPriority, null);
	}

	
	/**
	 * Rejects a null event first and turns a null priority into NORMAL. It then schedules on the
	 * process work of the master's process, with this slave, not the master, as the event target.
	 */
	public void scheduleModelEvent(PmContext ctx, PmModelEvent modelEvent, PmPriority priority, Boolean modelEventIsEntryPoint)
	{
	    if( modelEvent == null) throw new NullPointerException("Event cannot be null");

        if (priority == null)	{
			priority = PmPriority.NORMAL;
		}

		getProcess().getProcessWork().scheduleModelEvent(ctx, this, modelEvent,
				priority.toCode(),
				0,
                modelEventIsEntryPoint
		);
	}

	
	/**
	 * Rejects a null event, then hands it to the process helper's event director with this slave
	 * as the target and returns that director's result.
	 */
	public Object invokeModelEvent (PmContext ctx, PmModelEvent event)
	{
        if( event == null) throw new NullPointerException("Event cannot be null");

        return getProcess().getHelper().getEventDirector().invokeModelEvent(ctx, this, event);
	}
	
	
	public void delegateUnhandledException (PmContext ctx, PmWorkUnit eventTarget, PmEvent event, Exception unhandled)
    {
        m_masterMI.delegateUnhandledException(ctx, eventTarget, event, unhandled);
	}



	/**
	 * No preparation step is needed; all stream handling is in writeObject.
	 */
	public void prepForSerialization(PmContext ctx)
	{
	}
    
	/**
	 * Writes the id object, instance number and state, then the master's primary id. Next come a
	 * short count and an int id for each child task, then the same for links; readObject must read
	 * in exactly this order. The (int) casts keep only the low 32 bits of each primary id.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException
	{
		stream.writeObject(m_id);

		stream.writeInt(m_instanceId);
		stream.writeShort(m_instanceState);

		// Save ID only, we'll find the objects later
		stream.writeInt((int)m_masterMI.getId().getPrimaryId());

		// writeShort keeps only the low 16 bits of the size; readObject reads the count back with
		// readShort.
		stream.writeShort(m_childTasks.size());
		for( PmTask task : m_childTasks ){
			stream.writeInt((int)task.getId().getPrimaryId());
		}

		stream.writeShort(m_childLinks.size());
		for( PmLink link : m_childLinks){
			stream.writeInt((int)link.getId().getPrimaryId());
		}
	}

	/**
	 * Must be called after readObject and before the slave is used. It looks up the master and
	 * each saved child id in the given process, and appends the results to the lists that
	 * readObject created, so each call appends again.
	 */
	public void finalizeDeserialization(PmContext ctx, ImrInstProcess process)
	{
		// Find all the corresponding working objects
		m_masterMI  = (ImrInstMITask)process.getTask(savedMasterId);

		int len = savedChildTaskIds.length;
		for( int i = 0; i < len; i ++ ){
			m_childTasks.add(process.getTask(savedChildTaskIds[i]));
		}

		len = savedChildLinkIds.length;
		for(int i = 0; i < len; i ++ ){
			m_childLinks.add(process.getLink(savedChildLinkIds[i]));
		}

	}

	/**
	 * Mirrors writeObject field for field and stores the master and child ids for
	 * finalizeDeserialization.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		m_id = (IpmInstCtrlId)stream.readObject();

		m_instanceId = stream.readInt();
		m_instanceState = stream.readShort();

		// Only the master's ID is read here; the master is resolved in finalizeDeserialization
		savedMasterId = stream.readInt();

		// readShort sign-extends, so the count comes back exactly as writeObject's 16-bit value
		// was read.
		int len = stream.readShort();
		// Always a mutable list here, whatever detail bits the master has, so that
		// finalizeDeserialization can add to it.
		m_childTasks = new ArrayList<ImrInstTask>(len);
		savedChildTaskIds = new int[len];
		for( int i = 0; i < len; i++ ){
			savedChildTaskIds[i] = stream.readInt();
		}

		len = stream.readShort();
		m_childLinks = new ArrayList<ImrInstLink>(len);
		savedChildLinkIds = new int[len];
		for( int i = 0; i < len; i ++ ){
			savedChildLinkIds[i] = stream.readInt();
		}
	}

    /**
     * The master's process, used by scheduleModelEvent and invokeModelEvent to reach the process
     * work and event director.
     */
    public ImrInstProcess getProcess()
    {
        return m_masterMI.getProcess();
    }

    /**
     * The master's compiled definition, which the getInstance*Child methods merge with local
     * children.
     */
    public IpmCompiledTask getDefTask() {
        return m_masterMI.getDefTask();
    }


    /**
     * Fixed answer; setStatus below does not change it.
     */
    public PmControl.Status   getStatus() {
        return PmControl.Status.NOT_STARTED;
    }

    public void setStatus( PmContext ctx, PmControl.Status status ){
    }

    /**
     * A constant -1 block id is reported for every slave.
     */
    public int getBlockId()  {
        return -1;
    }
}
