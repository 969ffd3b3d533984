/*
 * Runtime instance of a link between two tasks in a process instance, backed by a compiled link
 * definition. Endpoint tasks are resolved lazily through IpmInstResolverUtil and cached, and
 * cached proxies are swapped for real task instances once those exist. Successor and predecessor
 * queries also go through that utility, which calls back into the cb methods here (this object is
 * passed as the callback) to add matching child task instances or proxies to the result list. New
 * tokenized or path-starting copies are made through the owning process. After deserialization,
 * the compiled definition is looked up again from the process definition.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.im.rt.imr.ImrInstControl;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstTaskProxy;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.impl.id.IpmIdInstCtrlImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.util.IpmInstLinkResolverCallback;
import com.tibco.pvm.infra.util.IpmInstResolverUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of Instance Link.
 */
public class ImrInstLinkImpl extends
		ImrInstControlAbstract<IpmCompiledLink> implements ImrInstLink,
		IpmInstLinkResolverCallback
{
	private static final long serialVersionUID = 1L;

	public
	ImrInstLinkImpl(ImrInstProcess process, 
	                ImrInstTask parent,
	                IpmCompiledLink defLink,
	                long primaryId)
	{
		// The id is built by the static generateId before the superclass constructor runs, from
		// the process, parent task, link definition and primary id.
		super(process, parent, defLink, generateId(process, parent, defLink, primaryId));
	}

	@Override
	public PmTask getToTask(PmContext ctx)
	{
		// The first call resolves the target task and caches it in m_toTask, passing this object
		// both as the link and as the resolver callback.
		if (m_toTask == null) {
			m_toTask = IpmInstResolverUtil.getLinkToTask(ctx, this, m_compiledObject, this);
		}
		else
		{
			// On later calls, a cached proxy whose id is not virtual is replaced by its proxied
			// task, but only if that task already has an instance id. Otherwise the proxy stays
			// cached and is checked again next time.
			if(((ImrInstControl)m_toTask).isProxy())
			{
				if (!((IpmInstCtrlId)m_toTask.getId()).isVirtual())
				{
					PmTask realTask = ((ImrInstTaskProxy)m_toTask).getProxiedObject();

					if(realTask.getId().isInstance())
					{
						m_toTask = ((ImrInstTaskProxy)m_toTask).getProxiedObject();
					}
				}
		    }
		}
		
		return m_toTask;
	}

	@Override
	public PmTask getFromTask(PmContext ctx)
	{
		// This mirrors getToTask: resolve and cache on first use, then upgrade a non-virtual proxy
		// to its real instance task once one exists.
		if (m_fromTask == null) {
			m_fromTask = IpmInstResolverUtil.getLinkFromTask(ctx, this, m_compiledObject, this);
		}
		else
		{
			if(((ImrInstControl)m_fromTask).isProxy())
			{
				if (!((IpmInstCtrlId)m_fromTask.getId()).isVirtual())
				{
		            PmTask realTask = ((ImrInstTaskProxy)m_fromTask).getProxiedObject();
		            
					if(realTask.getId().isInstance())
					{
						m_fromTask = ((ImrInstTaskProxy)m_fromTask).getProxiedObject();
					}
				}
		    }
		}
		
		return m_fromTask;
	}

	public boolean mayHaveMultipleSuccessors(PmContext ctx)
	{
		return IpmInstResolverUtil.mayHaveMultipleSuccessors(ctx, m_compiledObject);
	}

	public boolean mayHaveMultiplePredecessors(PmContext ctx)
	{
		return IpmInstResolverUtil.mayHaveMultiplePredecessors(ctx, m_compiledObject);
	}

	public PmLinkClass getLinkClass()
	{
		// The link class comes from the class id in the instance id's definition info, not from
		// the compiled object.
		short code = ((IpmCtrlId)m_id).getDefInfo().getClassId();
		return PmLinkClass.fromCode(code);
	}

	@Override
	public PmLink getPrototype(PmContext ctx)
	{
		return m_compiledObject;
	}

	@Override
	public <T extends PmControl> List<T> getSuccessors(PmContext ctx, Class<T> theClass)
	{
		List<T> list = new ArrayList<T>();

		// Only task or control requests produce results. Any other class, including PmLink,
		// silently returns an empty list, whereas getPredecessors throws for unknown classes.
		if (PmTask.class.equals(theClass) || PmControl.class.equals(theClass)) 
		{
			IpmInstResolverUtil.getLinkSuccessorTasks(ctx, list, this, m_compiledObject, this);
		}
		
		return list;
	}

	@Override
	public <T extends PmControl> List<T> getPredecessors(PmContext ctx, Class<T> cls)
	{
		if (cls == null)
		{
			throw new NullPointerException("Argument controlClass cannot be null");
		}

		List<T> list = new ArrayList<T>();

		// Classes are compared by identity, so a subtype of PmTask other than PmTask itself falls
		// through to the exception below.
		if (cls == PmControl.class || cls == PmTask.class)
		{
			IpmInstResolverUtil.getLinkPredecessorTasks(ctx, this, m_compiledObject, list, this);
		}
		else if (cls == PmLink.class)
		{
			// links never precede a link; the list stays empty
		}
		else
		{
			throw new IllegalArgumentException(String.format("Invalid controlClass: %s", cls));
		}

		return list;
	}

	@Override
	protected Map<String, IpmProperty> getProperties()
	{
		return IpmSysProps.LINK.getProperties();
	}
	
	@Override
	protected PmAttribute _getCacheAttr(String name) throws PmAttributeNotFoundException
	{
		// Attribute lookups read the compiled definition directly, with a null context.
		return m_compiledObject.getAttribute(null, name);
	}

	@Override
	public PmControl newTokenizedInstance(PmContext ctx, long parentId,
			IpmToken theToken)
	{
		// parentId is narrowed to int for the task lookup, so values outside the int range are
		// truncated by the cast.
		ImrInstTask parent = m_process.getTask((int)parentId);
		ImrInstLink newInst = m_process.copyLink(parent, m_compiledObject);
		// The caller's token is attached unchanged, unlike newInitialPathStarter, which derives a
		// fresh initial token.
		newInst.setToken(theToken);
		return newInst;
	}

	@Override
	public PmControl newInitialPathStarter(PmContext ctx, long parentId,
			IpmToken theToken)
	{
		ImrInstTask parent = m_process.getTask((int)parentId);
		ImrInstLink newInst = m_process.copyLink(parent, m_compiledObject);
		// The given token must be an ImrInstToken. The process creates a new initial token for the
		// copy from it.
		ImrInstToken newToken = m_process.createInitialToken((ImrInstToken) theToken, newInst);
		newInst.setToken(newToken);
		return newInst;
	}

	@Override
	public void finalizeDeserialization(PmContext ctx, ImrInstProcess theProcess)
	{
		// The superclass is restored first. Then m_compiledObject is fetched again from the
		// process definition, using the object def id stored in this link's id.
		super.finalizeDeserialization(ctx, theProcess);
		IpmIdInstCtrlImpl inst = (IpmIdInstCtrlImpl) m_id;
		m_compiledObject = theProcess.getDefProcess().getLink((int)inst.getDefInfo().getObjectDefId());
	}


	public void cbAddUnresolvedControl(List list, PmLink workingLink,
			PmTask controlDef, int flag)
	{
		// Any bit shared between flag and getDetails() makes the proxy a SIBLING, and no shared
		// bit makes it a COUSIN. The final true argument marks this as the unresolved-reference
		// form of proxy.
		boolean isSibling = ((getDetails() & flag) != 0);
		
		PmControl unresolvedRefProxy = ImrHelperImpl.createProxy(this,
		        									controlDef,
		        									isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN,
		        									true);
		
		list.add(unresolvedRefProxy);
	}

	public void cbAddListofEnteredSuccessors(PmContext ctx, List list,
			PmLink startingControl, PmTask controlDef)
	{
		List controlsEntered = getControlsEntered();
		// Entered controls, when present, are the successors. Otherwise the single definition is
		// wrapped in a one-element list and converted into unresolved proxies.
		if (controlsEntered != null && !controlsEntered.isEmpty())
		{
			list.addAll(controlsEntered);
		}
		else
		{
			List defDestinations = new ArrayList(1);
			defDestinations.add(controlDef);
			
			ImrHelperImpl.copyToUnresolvedProxyList(ctx, m_process, startingControl,
					list, defDestinations, 8192);
		}
	}

	@SuppressWarnings("unchecked")
	public void cbSimpleUnionPredecessorDefWithPathStopperInstancesWithNoOutputToken(
			PmContext ctx, List predecessors, PmLink startControl,
			PmTask predDef)
	{
		List children = m_parent.getChildTasks();
		
		// Only instances of the predecessor def that have no output token
		// are taken as predecessors.
		//
		long predDefId = predDef.getId().getPrimaryId();
		
		// A child counts when its object def id equals the predecessor definition's primary id and
		// it has produced no output token yet.
		for (Object value: children)
		{
			ImrInstTask child = (ImrInstTask)value;
			if (predDefId == ((IpmWuId)child.getId()).getObjectDefId())
			{
				IpmToken predDefToken = ((IpmTokenUser)child).getOutputToken(ctx);
				if (predDefToken == null)
				{
					predecessors.add(child);
				}
			}
		}
		// The check covers the whole list, so entries the caller already placed in predecessors
		// also prevent the exception.
		if (predecessors.isEmpty()) 
		{
			throw new PmModelException(102457, null, null, startControl);
		}
	}

	public void cbAddTokenizedSuccessorInstance(PmContext ctx, List list,
			                                    PmLink workingControl, 
			                                    PmTask successorDef,
			                                    long tokenId)
	{
		List children = m_parent.getChildTasks();
		
		if (successorDef != null)
		{
            ImrInstTask mySuccessor = null;
            
            for (Object value: children)
            {
	    		ImrInstTask child = (ImrInstTask)value;
	    		
	    		// Children created from other definitions are skipped.
	    		if (successorDef.getId().getPrimaryId() != ((IpmWuId)child.getId()).getObjectDefId())
				{
	    			continue;
				}
	    		
	            // Now see child's token matches token of this in-transition.
	            IpmToken token = ((IpmTokenUser)child).getOutputToken(ctx);
	            // The first child whose output token id equals tokenId is taken, and children with
	            // no output token are ignored.
	            if (token != null && token.getId() == tokenId)
	            {
	            	mySuccessor = child;
	            	break;
	            }
            }

            if (mySuccessor != null)
            {
            	list.add(mySuccessor);
            	return;
            }

            // Slow path - add proxy
            
    		boolean isSibling = ((getDetails() & 0x1000) != 0);
            IpmInstCtrlId.Kin kinship = 
            		isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
            
            // The proxy is anchored to workingControl rather than this, and the false argument
            // distinguishes it from the unresolved proxies made in cbAddUnresolvedControl.
            PmTask controlProxy = ImrHelperImpl.createProxy((ImrInstControl) workingControl,
    				                                        successorDef,
                                                            kinship,
                                                            false);

            list.add(controlProxy);
		}
	}

	public void cbAddPathStarterEnteredBy(List list, PmLink startingControl,
			PmTask predDef)
	{
		ImrInstLink link = (ImrInstLink) startingControl;
		// startingControl must be an ImrInstLink. Its entered-by task is the only predecessor, and
		// a missing one is a model error.
		PmTask task = (PmTask) link.getPsEnteredBy();
		if (task == null)
		{
			throw new PmModelException(102456, null, null, link);
		}
		list.add(task);
	}

	public void cbAddTokenizedPredecessors(PmContext ctx, List list,
			PmLink startingControl, PmTask predecessorDef, long tokenId)
	{
		// For a path stopper every child with a matching token is collected, and otherwise the
		// scan stops at the first match.
		boolean isPathStopper = predecessorDef.isPathStopper(ctx);
		
        List children = m_parent.getChildTasks();
        
        long predDefId = predecessorDef.getId().getPrimaryId();
        
        for (Object value: children)
        {
    		ImrInstTask child = (ImrInstTask)value;
    		
    		if (predDefId != ((IpmWuId)child.getId()).getObjectDefId())
    		{
    			continue;
    		}
    		
            // Now see child's token matches token of this in-transition.
            PmToken token = ((IpmTokenUser)child).getOutputToken(ctx);
            if (token != null && token.getId() == tokenId)
            {
                list.add(child);
                
                if (!isPathStopper)
                {
                	// In this case can connect to only one.
                	break;
                }
            }
        }

        // As in the union callback, the exception fires only when the list is empty overall,
        // including entries added before this call.
        if (list.isEmpty())
        {
			throw new PmModelException(102458, null, null, startingControl);
        }
	}

	public PmTask cbFindEnteredByTask(IpmInstCtrlId id)
	{
		// The id argument is not used. The answer is always this link's own entered-by control.
		return (PmTask) getPsEnteredBy();
	}

}
