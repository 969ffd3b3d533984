/*
 * Represents one task inside a running process instance, built from a compiled task definition
 * (m_compiledObject) and holding its own lists of child task and child link instances. Navigation
 * calls such as getSuccessors or getPredecessorLinks go through IpmInstResolverUtil, which is
 * passed this object as its callback; the cb* methods then match each definition against real
 * instances on the parent task and fall back to proxies for definitions that have no instance yet.
 * Bits in m_details decide which child lists are mutable and which neighbours can be resolved.
 * Methods that would change the model's structure throw PmModelException. For serialization only
 * child primary ids are written; finalizeDeserialization must run after readObject, with the
 * owning process, to turn those ids back into objects.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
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
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.util.IpmInstResolverUtil;
import com.tibco.pvm.infra.util.IpmInstTaskResolverCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the runtime task and the resolver callback, so each resolver call made here passes
 * this twice: once as the task being resolved and once as the callback.
 */
public class ImrInstTaskImpl extends ImrInstControlAbstract<IpmCompiledTask> implements
        ImrInstTask, IpmInstTaskResolverCallback {
    private static final long serialVersionUID = 1L;

    /**
     * Child task instances in the order they were added; the list is handed out directly by
     * getChildTasks(), so callers see later additions.
     */
    private List<ImrInstTask>  m_childTasks;
    private List<ImrInstLink>  m_childLinks;

    /**
     * Filled by readObject and read by finalizeDeserialization; between those two calls the child
     * lists themselves are not restored.
     */
    private transient int childTaskIds[];   // only needed for serialization
    private transient int childLinkIds[];   // only needed for serialization

    /**
     * The child lists are fixed at construction from flag bits that the superclass sets in
     * m_details, so a task built without a flag can never gain children of that kind.
     */
    public ImrInstTaskImpl(ImrInstProcess process,
                           ImrInstTask parent,
                           IpmCompiledTask defTask,
                           long primaryId) {
        // generateId is evaluated before the superclass constructor runs, so it can only use its
        // arguments and never the fields of this object.
        super(process, parent, defTask, generateId(process, parent, defTask, primaryId));
        
        // 0x10000: has child links
        if ((m_details & 0x10000) == 0) {
            // Collections.emptyList() rejects add, so addChildLink on a task without bit 0x10000
            // throws UnsupportedOperationException instead of storing the link.
            m_childLinks = Collections.emptyList();
        } else {
            m_childLinks = new ArrayList<ImrInstLink>();
        }

        // 0x8000: has child tasks
        if ((m_details & 0x8000) == 0) {
        	m_childTasks = Collections.emptyList();
        } else {
        	m_childTasks = new ArrayList<ImrInstTask>();
        }

    }

    /**
     * Attribute lookups are answered from the compiled definition with a null context, so every
     * instance of the same definition reports the same cached attribute.
     */
    @Override
    protected PmAttribute _getCacheAttr(String attrName) throws PmAttributeNotFoundException {
        return m_compiledObject.getAttribute(null, attrName);
    }

    /**
     * Resolves and caches the direct successor task on first use; later calls return the cached
     * value, unwrapping a proxy once its id is no longer virtual.
     */
    public PmTask getDirectSuccessor(PmContext context) {
        if (m_toTask == null) {
            // Without bit 0x100000 in the instance details nothing is resolved and null is
            // returned on every call.
            if ( (m_details & 0x100000) != 0) {
                PmTask succTaskDef = m_compiledObject.getDirectSuccessor(context);            
                // The definition's successor is mapped to an instance by the resolver, which may
                // return a proxy when no real instance exists yet.
                m_toTask = IpmInstResolverUtil.getDirectSuccessorTask(context,
                                                                             this,
                                                                             succTaskDef,
                                                                             this);
            }
        } else {
            // A cached proxy whose id is not virtual is swapped for the object it wraps, so
            // callers stop going through the proxy once a real target is behind it.
            if (((ImrInstControl)m_toTask).isProxy() && ((IpmInstCtrlId)m_toTask.getId()).isVirtual() == false) {
                m_toTask = ((ImrInstTaskProxy)m_toTask).getProxiedObject();
            }
        } 

        return m_toTask;
    }

    /**
     * Mirrors getDirectSuccessor, gated by bit 0x200000; the resolver is given the compiled
     * definition itself rather than a predecessor definition.
     */
    public PmTask getDirectPredecessor(PmContext context) {
        if (m_fromTask == null) {
            if ( (m_details & 0x200000) != 0) {            
                m_fromTask = IpmInstResolverUtil.getTaskDirectPredecessor(context,
                                                                      this,
                                                                      m_compiledObject,
                                                                      this);
            }
        } else {
            if (((ImrInstControl)m_fromTask).isProxy() && ((IpmInstCtrlId)m_fromTask.getId()).isVirtual() == false) {
                m_fromTask = ((ImrInstTaskProxy)m_fromTask).getProxiedObject();
            }
            
        } 

        return m_fromTask;
    }

    public PmTaskClass getTaskClass() {
        // The task class is not stored on the instance; it is decoded from the class id carried in
        // the definition info of this instance's id.
        short classId = ((IpmCtrlId) m_id).getDefInfo().getClassId();
        return PmTaskClass.fromCode(classId);
    }

    public void setDirectSuccessor(PmContext context,
                                   PmTask successorTask) {
        // Always throws PmModelException, so m_toTask can only be set by resolution in
        // getDirectSuccessor.
        throw new PmModelException(102399, null, null, this);
    }

    /**
     * Unlike getSuccessors, this calls the resolver without checking bit 0x20000; the raw list is
     * returned as List<PmLink> unchecked.
     */
    public List<PmLink> getSuccessorLinks(PmContext context) {
        List successorList = new ArrayList();
        IpmInstResolverUtil.getTaskSuccessorLinks(context,
                                                  successorList,
                                                  this,
                                                  m_compiledObject,
                                                  this);
        return successorList;
    }

    /**
     * Collects successors of the requested kind: PmLink gives only links, PmTask gives only the
     * direct successor task, PmControl gives links followed by the direct task.
     */
    public <T extends PmControl> List<T> getSuccessors(PmContext context,
                                                       Class<T> controlClass) {
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        // Only the three listed classes are accepted; a subclass or any other control type is
        // rejected with IllegalArgumentException.
        if (controlClass != PmLink.class &&
            controlClass != PmControl.class &&
            controlClass != PmTask.class) {
            throw new IllegalArgumentException(String.format("Invalid control class: %s",controlClass));
        }
        // The gating bits here come from the compiled definition, while getDirectSuccessor tests
        // the instance's own m_details bit 0x100000.
        int details = m_compiledObject.getDetails();
        List successorList = new ArrayList();
        boolean justLinks = PmLink.class.equals(controlClass);
        // For example, with PmControl.class and both bits 0x20000 and 0x100000 set, the list holds
        // the successor links first and then the direct successor; with PmTask.class only the task
        // is added.
        boolean addLinks = (details & 0x20000) != 0
                           && (justLinks || PmControl.class.equals(controlClass));
        if (addLinks) {
            IpmInstResolverUtil.getTaskSuccessorLinks(context,
                                                     successorList,
                                                     this,
                                                     m_compiledObject,
                                                     this);
        }
        boolean addDirectTask = !justLinks &&
                                (details & 0x100000) != 0;
        if (addDirectTask) {
            PmTask task = getDirectSuccessor(context);
            // The result of getDirectSuccessor is added even if it is null.
            successorList.add(task);
        }
        return successorList;
    }

    /**
     * m_details is passed through so the resolver can branch on this instance's own bits when
     * gathering predecessor links.
     */
    public List<PmLink> getPredecessorLinks(PmContext context) {
        List predecessorList = new ArrayList();
        IpmInstResolverUtil.getTaskPredecessorLinks(context,
                                                   predecessorList,
                                                   this,
                                                   m_compiledObject,
                                                   this,
                                                   m_details);
        return predecessorList;
    }

    /**
     * Same shape as getSuccessors but gated by bits 0x40000 for links and 0x200000 for the direct
     * predecessor task.
     */
    public <T extends PmControl> List<T> getPredecessors(PmContext context,
                                                         Class<T> controlClass) {
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        if (controlClass != PmLink.class &&
            controlClass != PmControl.class &&
            controlClass != PmTask.class) {
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s",controlClass));
        }
        List predecessorList = new ArrayList();
        boolean justLinks = PmLink.class.equals(controlClass);
        int details = m_compiledObject.getDetails();
        boolean addLinks = (details & 0x40000) != 0
                           && (justLinks || PmControl.class.equals(controlClass));
        if (addLinks) {
            IpmInstResolverUtil.getTaskPredecessorLinks(context,
                                                       predecessorList,
                                                       this,
                                                       m_compiledObject,
                                                       this,
                                                       m_details);
        }
        boolean addDirectTask = !justLinks
                                && (details & 0x200000) != 0;
        if (addDirectTask) {
            PmTask task = getDirectPredecessor(context);
            predecessorList.add(task);
        }
        return predecessorList;
    }

    /**
     * Answers from the flag bit alone, so it returns true even when no child task has been added
     * yet.
     */
    public boolean hasChildTasks(PmContext context) {
    	if ( (m_details & 0x8000) != 0) {
            return true;
    	}
		return false;
    }
    
    public List<PmTask> getChildTasks(PmContext context, Short tag) {
        return _getChildTasks(context, tag);
    }

    /**
     * Returns the definition's children combined with this instance's children; when a tag is
     * given both sides are restricted to that tag.
     */
    protected List<PmTask> _getChildTasks(PmContext context, Short tag) {
        if ((m_details & 0x8000) == 0) {
            return Collections.emptyList();
        }

        // Definition children are fetched with the same tag so both lists passed to the helper are
        // filtered alike.
        List defTasks = m_compiledObject.getChildTasks(context, tag);
        
        // each element in the m_childTasks list is either a fully resolved real task
        // or a proxy for a real task which could not be resolved
        // Note: the proceeding code works regardless of number of proxies, that is, even if ALL
        // of the children are only proxies
        List tasks = m_childTasks;
        // Tags are compared by short value, so a child matches only when its tag equals
        // tag.shortValue(); without a tag the live m_childTasks list is passed on unfiltered.
        if (tag != null) {
        	tasks = new ArrayList<ImrInstTask>();
        	for (ImrInstTask childTask : m_childTasks) {
        		if (childTask.getTag(context) == tag.shortValue()) {
        			tasks.add(childTask);
        		}
        	}
        }

        // The definition list and the instance list go to the helper, and its result is returned
        // unchanged.
        return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defTasks, tasks, true);
    }
    
    public PmTask getPrototype(PmContext context) {
        return m_compiledObject;
    }

    public void enableRunChildrenInBlock(PmContext context,
                                         boolean enable) {
        throw new PmModelException(102399, null, null, this);
    }

    /**
     * Block execution is a definition property; enableRunChildrenInBlock throws, so the value
     * always comes from the compiled task.
     */
    public boolean runChildrenInBlock(PmContext context) {
        return m_compiledObject.runChildrenInBlock(context);
    }

    public void scheduleModelEventStartBlock(PmContext context,
                                             PmModelEvent event) {
        scheduleModelEvent(context, event);
    }

    /**
     * Always reports false; setXARequired below ignores its argument, so the value cannot be
     * changed on an instance.
     */
    public boolean isXARequired(PmContext context) {
    	return false;
    }

    public void setXARequired(PmContext context, boolean required) {
    }

    /**
     * Returns the child tasks that lie on the requested boundary, with null boundaryType rejected
     * before the flag check.
     */
    public List<PmTask> getBoundaryChildTasks(PmContext context,
                                              PmTask.BoundaryType boundaryType,
                                              Short tag) {
        if (boundaryType == null) {
            throw new NullPointerException("BoundaryType cannot be null");
        }
        if ( (m_details & 0x8000) == 0) {
            return Collections.emptyList();
        }
        
        // INITIAL uses mask 2359296 (0x200000 | 0x40000, the predecessor bits tested in
        // getPredecessors) and the other type uses 1179648 (0x100000 | 0x20000, the successor
        // bits); filterChildTasks keeps children that have none of the mask's bits.
        List tasks = new ArrayList<ImrInstTask>();
        
        // filter out the resolved child tasks based on the boundary type
        // unresolved children are always boundaries
        int detail = (boundaryType == PmTask.BoundaryType.INITIAL) ? 2359296 : 1179648;
        tasks.addAll( filterChildTasks(context, detail) );
        
        // Definition boundary children are fetched with a null tag, so the tag argument does not
        // narrow either list here.
        List defTasks = m_compiledObject.getBoundaryChildTasks(context, boundaryType, null);
        return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defTasks, tasks, true);
    }

    @Override
    public void reset(PmContext context) {
    	super.reset();
    }

	public void instantiate(PmContext context) {
		// currently no-op
	}

	/**
	 * Keeps each child whose details share no bit with the mask; for example, with mask 0x240000 a
	 * child with details 0x200000 is dropped and one with details 0x100000 is kept.
	 */
	private List<PmTask> filterChildTasks(PmContext context, int detail) {
		List<PmTask> tasks = new ArrayList<PmTask> ();
		for (PmTask task : this.m_childTasks) {
			int taskDetail = ((IpmObjectExt) task).getDetails(context);
			if (! ((taskDetail & detail) != 0) ) {
				tasks.add(task);
			}
		}
		return tasks;	}

    /**
     * Same union as _getChildTasks but for links, gated by bit 0x10000.
     */
    public List<PmLink> getChildLinks(PmContext context, Short tag) {
        if ( (m_details & 0x10000) == 0) {
            return Collections.emptyList();
        }
        
        // each element in the links and m_childLinks lists is either a fully resolved real link
        // or a proxy for a real link which could not be resolved
        
        List links = m_childLinks;
        if (tag != null) {
        	links = new ArrayList<ImrInstLink>();
        	for (ImrInstLink childLink : m_childLinks) {
        		if (childLink.getTag(context) == tag.shortValue()) {
        			links.add(childLink);
        		}
        	}
        }
        // Get the definition child-links and union with the instance child-links
        List defLinks = m_compiledObject.getChildLinks(context, tag);
        // The tag-filtered instance links and the tag-filtered definition links are combined by
        // the same helper as child tasks.
        return ImrHelperImpl.unionRealsWithUnresolvedProxies(this, defLinks, links, true);    }

    /**
     * Makes a fresh copy of this task's definition under the task whose id is parentId and
     * attaches the given token to it; the long id is narrowed to int for the process lookup.
     */
    @Override
    public PmControl newTokenizedInstance(PmContext context,
    	                                 long parentId,
    	                                 IpmToken token) {
        ImrInstTask parent = m_process.getTask((int)parentId);
        ImrInstTask taskCopy = m_process.copyTask(context, parent, m_compiledObject);
        taskCopy.setToken(token);
    	return taskCopy;
    }

    /**
     * Like newTokenizedInstance, but the copy receives a new initial token derived from
     * parentToken, which must be an ImrInstToken or the cast fails.
     */
    public PmControl newInitialPathStarter(PmContext context,
    		                               long parentId,
    		                               IpmToken parentToken) {
        ImrInstTask parent = m_process.getTask((int)parentId);
        ImrInstTask taskCopy = m_process.copyTask(context, parent, m_compiledObject);
        ImrInstToken newToken = m_process.createInitialToken((ImrInstToken)parentToken, taskCopy);
        taskCopy.setToken(newToken);
        return taskCopy;
    }

    /**
     * All createChild* variants always throw, so child links and tasks of an instance are only
     * added through addChildLink and addChildTask.
     */
    public PmLink createChildLink(PmContext context,
                                  PmObjectType linkType,
                                  String name,
                                  PmTask fromTask,
                                  PmTask toTask,
                                  PmLinkClass linkClass) {
        throw new PmModelException(102399, null, null, this);
    }

    public PmLink createChildLink(PmContext context,
                                  PmObjectType linkType,
                                  String name,
                                  PmTask fromTask,
                                  PmTask toTask) {
        throw new PmModelException(102399, null, null, this);
    }

    public PmTask createChildTask(PmContext context,
                                  PmObjectType taskType,
                                  String name) {
        throw new PmModelException(102399, null, null, this);
    }

    public PmTask createChildTask(PmContext context,
                                  PmObjectType taskType,
                                  String name,
                                  PmTaskClass taskcls) {
        throw new PmModelException(102399, null, null, this);
    }

    @Override
    protected Map<String, IpmProperty> getProperties() {
        // The property table is shared by all task instances rather than built per object.
        return IpmSysProps.TASK.getProperties();
    }

    /**
     * Valid only when bit 0x8000 was set at construction; otherwise the list is immutable and add
     * throws.
     */
    public void addChildTask(ImrInstTask task) {
    	m_childTasks.add(task);
    }
    
    public List<ImrInstTask> getChildTasks() {
        return m_childTasks;
    }    
    
    public void addChildLink(ImrInstLink link) {
    	m_childLinks.add(link);
    }
    
    public List<ImrInstLink> getChildLinks() {
        return m_childLinks;
    }

	@Override
	public void explicitlyTokenized(PmContext context) {
		// Setting the bit is idempotent; repeated calls leave m_details unchanged.
		m_details |= 0x4000000;
	}

    /**
     * Writes child task ids, then child link ids, each block as a short count followed by int
     * primary ids, then two trailing shorts (0 and -1) that readObject reads and discards.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {

        // Counts are written as shorts and read back with readShort, so the format holds at most
        // 32767 entries per list; ids are narrowed from long to int.
        out.writeShort(m_childTasks.size());
        for (PmTask task : m_childTasks) {
            out.writeInt((int)task.getId().getPrimaryId());
        }

        out.writeShort(m_childLinks.size());
        for (PmLink link : m_childLinks) {
            out.writeInt((int)link.getId().getPrimaryId());
        }

        out.writeShort(0);
        out.writeShort(-1);
    }

	/**
	 * Must run after readObject and the superclass's own restore, since it needs the process to
	 * look up the definition task and the child instances by the ids read from the stream.
	 */
	@Override
	public void finalizeDeserialization(PmContext context, ImrInstProcess process) {
		super.finalizeDeserialization(context, process);

        IpmIdInstCtrlImpl id = (IpmIdInstCtrlImpl) m_id;
	    // The compiled definition is recovered from the process definition by the object
	    // definition id stored in this instance's id.
	    m_compiledObject = process.getDefProcess().getTask((int)id.getDefInfo().getObjectDefId());

	    // Child lists are rebuilt as mutable ArrayLists in stream order, whatever flag bits are
	    // set.
	    int len = childTaskIds.length;
	    m_childTasks = new ArrayList<ImrInstTask>(len);
	    for (int i = 0 ; i < len; i++) {
	    	m_childTasks.add(process.getTask(childTaskIds[i]));
	    }

	    len = childLinkIds.length;
	    m_childLinks = new ArrayList<ImrInstLink>(len);
	    for (int i = 0 ; i < len; i++) {
	    	m_childLinks.add(process.getLink(childLinkIds[i]));
	    }
	}

	/**
	 * Reads the exact sequence writeObject produces; a stream written any other way would misalign
	 * the counts and ids.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int len = in.readShort();
        childTaskIds = new int[len];
	    for (int i = 0 ; i < len; i++) {
	    	childTaskIds[i] = in.readInt();
	    }

	    len = in.readShort();
        childLinkIds = new int[len];
	    for (int i = 0 ; i < len; i++) {
	    	childLinkIds[i] = in.readInt();
	    }
        // The two trailing shorts are consumed so the stream position matches what writeObject
        // wrote.
        in.readShort();
        in.readShort();
    }

	/**
	 * For each predecessor link definition, adds the parent's child link instantiated from it, or
	 * a proxy when the parent has none; the parent must exist since m_parent is dereferenced.
	 */
	public void cbSimpleUnionPredecessorDefsWithRealInstances(
			PmContext context, List predecessorList,
			PmTask workingControl, List<PmLink> predecessorDefs) {
		List allChildren = m_parent.getChildLinks();

		if (predecessorDefs != null && predecessorDefs.isEmpty() == false) {
			for (PmLink linkDef : predecessorDefs) {
				ImrInstLink defsInstance = null;
				
				// First check to see if we have an instance of this predecessor on the parent.
				for (ImrInstLink child : (List<ImrInstLink>) allChildren) {
					// A child matches when its object definition id equals the definition's
					// primary id; the first match in the parent's list wins.
					if (linkDef.getId().getPrimaryId() == ((IpmInstCtrlId)child.getId()).getObjectDefId()) {
						defsInstance = child;
						break;
					}
				}
				
				if (defsInstance != null) {
					// We've found the linkDef instance on the parent.
					predecessorList.add(defsInstance);
					
				} else {
	                // Determine whether the predecessor definition is a sibling or cousin and create a proxy
                    boolean isSibling = (((IpmObjectExt)linkDef).getDetails(context) & 0x1000) != 0;
                    // Bit 0x1000 in the definition's details selects SIBLING kinship for
                    // predecessor proxies, otherwise COUSIN.
                    IpmInstCtrlId.Kin kinship = isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
                    PmLink linkProxy = ImrHelperImpl.createProxy((ImrInstControl)workingControl, linkDef, kinship, true);
                    predecessorList.add(linkProxy);
				}
			}
		}

	}

	/**
	 * Like cbSimpleUnionPredecessorDefsWithRealInstances, but at most one real instance is taken
	 * and proxies are created with false as the last argument.
	 */
	public void cbUnionPredecessorsToPathStarter(
			PmContext context, List predecessorList,
			PmTask workingControl, List<PmLink> predecessorDefs) {
		
		List allChildren = m_parent.getChildLinks();

		if (predecessorDefs == null  ||  predecessorDefs.isEmpty()) {
			return;
		}
		// Once one definition has matched, later definitions skip the search and become proxies;
		// for defs A and B both instantiated on the parent, the result is A's instance followed by
		// a proxy for B.
		boolean foundInstance = false;
		for (PmLink linkDef : predecessorDefs) {
			ImrInstLink defsInstance = null;
			// First check to see if we have an instance of this predecessor on the parent.
			if (foundInstance == false) {
				for (ImrInstLink child : (List<ImrInstLink>) allChildren) {
					if (linkDef.getId().getPrimaryId() == ((IpmWuId)child.getId()).getObjectDefId()) {
						defsInstance = child;
						foundInstance = true;
						break;
					}
				}
			}
			if (defsInstance != null) {
				// We've found the linkDef instance on the parent.
				predecessorList.add(defsInstance);

			} else {
                // Determine whether the predecessor definition is a sibling or cousin and create a proxy
                boolean isSibling = (((IpmObjectExt)linkDef).getDetails(context) & 0x1000) != 0;
                IpmInstCtrlId.Kin kinship = isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
                PmLink controlProxy = ImrHelperImpl.createProxy((ImrInstControl)workingControl, linkDef, kinship, false);
                predecessorList.add(controlProxy);
			}
		}		
	}

	/**
	 * Matches a predecessor only when both the definition id and the child's output token id equal
	 * tokenId, so instances on other token paths are skipped.
	 */
	public void cbUnionPredecessorDefsWithLookedUpTokenizedInstances(
			PmContext context,
			List precessorList,
			PmTask workingControl,
			List<PmLink> predecessorDefs,
			long tokenId,
			boolean createUnresolved) {
		List allChildren = m_parent.getChildLinks();
        if (predecessorDefs == null  ||  predecessorDefs.isEmpty()) {
            return;
        }
        for (PmLink predecessorDef : predecessorDefs) {
            
            ImrInstLink defsInstance = null;
            // Hunt for the real instance on the parent, if it's not there, 
            // remember that we have one to resolve and leave it unresolved
            // so we don't break out of the loop
            for (ImrInstLink child : (List<ImrInstLink>) allChildren) {
                if (predecessorDef.getId().getPrimaryId() != ((IpmWuId)child.getId()).getObjectDefId()) {
                    continue;
                }

                // A child with no output token never matches and the search moves on to the next
                // child.
                IpmToken ptoken = ((IpmTokenUser)child).getOutputToken(context);
                if (ptoken == null || ptoken.getId() != tokenId) {
                    continue;
                }
                defsInstance = child;
                break;
            }
            if (defsInstance != null) {

                precessorList.add(defsInstance);
            } else {
                
                // Determine whether the predecessor definition is a sibling or cousin and create a proxy
                boolean isSibling = (((IpmObjectExt)predecessorDef).getDetails(context) & 0x1000) != 0;
                IpmInstCtrlId.Kin kinship = isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
                // Whether the proxy is created unresolved is left to the caller through
                // createUnresolved.
                PmLink controlProxy = ImrHelperImpl.createProxy((ImrInstControl)workingControl, predecessorDef, kinship, createUnresolved);
                precessorList.add(controlProxy);
            }
        }	}

	/**
	 * Resolves successors against the controls this task has entered, matching by definition id
	 * only.
	 */
	public void cbUnionSuccessorDefsWithZerothInstances(PmContext context,
			List successorList, PmTask workingControl, List<PmLink> successorDefs) {
        // controlsEntered comes from the superclass and may be null or empty;
        // resolveZerothSuccessors handles both.
        List controlsEntered = getControlsEntered();
        // TODO Currently it isn't checking the o/p token but adopting the definition successor
        resolveZerothSuccessors(context, successorList, m_process, workingControl, successorDefs, controlsEntered);
	}

	/**
	 * Resolves successors for a specific output token, first from the controls entered and then
	 * from the parent's child links.
	 */
	public void cbUnionTaskSuccessorsWithLookedUpTokenizedInstances(
			PmContext context, List successorList, PmTask workingControl,
			List<PmLink> successorDefs, long tokenId) {
        List controlsEntered = getControlsEntered();
        resolveTokenizedSuccessors(context, successorList, workingControl, successorDefs, controlsEntered, tokenId);
	}

    /**
     * Builds the successor list for the no-token case from three outcomes: no controls entered, no
     * definitions, or a mix of both.
     */
    private static void resolveZerothSuccessors(
            PmContext context,
            List successorList,
            ImrInstProcess process,
            PmTask workingControl,
            List<PmLink> successorDefs,
            List<PmControl> controlsEntered) {
        // With no controls entered every definition goes to the helper as an unresolved proxy;
        // 8192 is 0x2000, the bit used below to mark a successor definition as a sibling.
        if (controlsEntered == null  ||  controlsEntered.isEmpty()) {
        	// we have no controlsEntered so set the entried that can't be resolved as
        	// unresolvedProxies
        	ImrHelperImpl.copyToUnresolvedProxyList(context, process, workingControl, successorList,
        			successorDefs, 8192);
        	return;
        }
        // With controls entered but no definitions, the entered controls are the whole answer.
        if (successorDefs == null  ||  successorDefs.isEmpty()) {
            successorList.addAll(controlsEntered);
            return;
        }
        // We have at least one controlsEntered and at least one successorDefs so we have
        // to mix the controlsEntered with successors which have not been created.
        successorList.addAll(controlsEntered);
        // Entered controls come first, then a proxy for each definition no entered control was
        // built from; for entered {X from def 5} and defs {5, 7} the list is [X, proxy of 7].
        for (PmLink successorDef : successorDefs) {
            boolean found = false;
            for (PmControl control : controlsEntered) {
                if (successorDef.getId().getPrimaryId() == ((IpmWuId)control.getId()).getObjectDefId()) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                // Determine whether the successor definition is a sibling or cousin and create a proxy
                boolean isSibling = (((IpmObjectExt)successorDef).getDetails(context) & 0x2000) != 0;
                // Successor proxies use bit 0x2000 for SIBLING kinship, not the 0x1000 used for
                // predecessors, and are created with true as the last argument.
                PmLink controlProxy = ImrHelperImpl.createProxy((ImrInstControl)workingControl, successorDef, isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN, true);
                successorList.add(controlProxy);
            }
        }
    }

    /**
     * Entered controls are added first, then for each unmatched definition the parent's child link
     * with that definition and token, or a proxy when none exists.
     */
    private void resolveTokenizedSuccessors(
    		PmContext context,
    		List successorList,
    		PmTask workingControl,
    		List<PmLink> successorDefs,
    		List<PmControl> controlsEntered,
    		long outputTokenId) {

    	// Entered controls are added before the workingControl check, so on
    	// IllegalArgumentException the caller's list already holds them.
    	if (controlsEntered != null) {
    		successorList.addAll(controlsEntered);
    	}
    	// The search uses this task's parent, so the working control must be this task itself.
    	if (workingControl != this) {
    		throw new IllegalArgumentException( String.format("input task not equal to this task in resolver") );
    	}

    	// get the real child links of the parent
    	List realChildren = m_parent.getChildLinks();

    	// Each definition matched by an entered control is skipped here, since that control is
    	// already in the list.
    	for (PmLink successorDef : successorDefs) {
    		boolean found = false;
    		long defPrimaryId = successorDef.getId().getPrimaryId();
    		if (controlsEntered != null) {
    			for (PmControl control : controlsEntered) {
    				if (defPrimaryId == ((IpmWuId)control.getId()).getObjectDefId()) {
    					found = true;
    					break;
    				}
    			}
    		}
            if (found == false) {
            	// We didn't find it in the controls entered list so search through the real children
            	PmLink successor = null;
            	// A real child link matches only when its definition id equals the definition's
            	// and its token id equals outputTokenId; the first such child is used.
            	for (ImrInstLink realChild : (List<ImrInstLink>) realChildren) {
            		if (defPrimaryId != ((IpmWuId)realChild.getId()).getObjectDefId()) {
            			continue;
            		}
            		// It matches the definition id, so check tokenId
            		PmToken token = realChild.getToken(context);
            		// This checks the link's token via getToken, whereas the predecessor search
            		// checks the child's output token.
            		if (token == null || token.getId() != outputTokenId) {
            			continue;
            		}
            		// It matches the tokenId so keep it and stop looking for matches
            		successor = realChild;
            		break;
            	}

            	// If we didn't find a match in the real children create a proxy
            	if (successor == null) {
            		// Determine whether the successor definition is a sibling or cousin and create a proxy
            		boolean isSibling = (((IpmObjectExt)successorDef).getDetails(context) & 0x2000) != 0;
            		// No matching real link leads to a proxy built with false as the last
            		// argument, with kinship from bit 0x2000.
            		successor = ImrHelperImpl.createProxy((ImrInstControl)workingControl, successorDef, isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN, false);
            	}
            	successorList.add(successor);
            }
    	}

    }

    /**
     * Turns every given definition into a proxy owned by this task; the caller chooses which
     * detail bit marks a sibling.
     */
    public void cbCreateUnresolvedControlList(PmContext context, List controlList,
			IpmInstCtrlId workingId, List<PmLink> controlDefs, int siblingFlag) {
		
		for (PmLink controlDef : controlDefs) {
                        // Determine whether the linkdef from task is a sibling or cousin and create a proxy
                        boolean isSibling = (((IpmObjectExt)controlDef).getDetails(context) & siblingFlag) != 0;
                        // The proxy is always created with true as the last argument, and the
                        // definitions are added in their given order.
                        PmControl linkProxy = ImrHelperImpl.createProxy(this, controlDef, isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN, true);
                        controlList.add(linkProxy);
		}		
		
		
	}
}
