/*
 * Runs one in-memory process instance and keeps its tasks, links and tokens in lists whose indexes
 * also serve as their primary ids, with the root task always at index 0. The constructors build
 * the root task and a process work object, which inline sub-processes share with their parent, and
 * copyTask and copyLink then grow the lists through atomic counters. Lifecycle and model events
 * are checked here and passed to the process work to be queued or run at once. Serialization
 * writes parent, spawner and definition as ids, and finalizeDeserialization must run after reading
 * to resolve them.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.behavior.handler.PmLifeCycleHandler;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkLifeCycleException;
import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.PmProcessInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.filters.PmFilterIndexedAttrsByDataType;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.im.rt.imr.impl.taskcls.ImrInstMiTaskMasterImpl;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstLinkProxy;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstTaskProxy;
import com.tibco.pvm.im.rt.imr.runner.ImrProcessRunner;
import com.tibco.pvm.im.rt.imr.util.ImrHelper;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.im.rt.imr.util.ImrProcessInstanceCreator;
import com.tibco.pvm.im.rt.imr.util.ImrProcessManager;
import com.tibco.pvm.im.rt.imr.util.resolvers.ImrIdResolverHelper;
import com.tibco.pvm.im.rt.imr.util.work.ImrProcessWork;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.event.IpmLifeCycleEventFactory;
import com.tibco.pvm.infra.api.impl.id.IpmIdWuImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.util.IpmCrossInvocable;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.work.impl.IpmLifeCycleValidator;
import com.tibco.pvm.infra.util.IpmIdResolverCallback;
import com.tibco.pvm.infra.util.IpmImSubProcessManager;
import com.tibco.pvm.infra.util.IpmImSubProcessService;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerContext;
import com.tibco.pvm.runner.util.PmRunnerContextHolder;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Implements the functionality an instance of a process must support. It keeps a
 * reference to the definition and copies out its instances: root task, tasks
 * and links.
 */
@SuppressWarnings("nls")
public class ImrInstProcessImpl 
    extends ImrInstWorkUnitAbstract<IpmCompiledProcess> 
    implements ImrInstProcess, IpmCrossInvocable, IpmIdResolver, IpmIdResolverCallback, PmRunnerContextHolder
{
    private static final long serialVersionUID = 2L;
    /**
     * Task instances where each task's id equals its index. The constructors put the root task at
     * index 0, and getTask(int), lookupTaskInstancesParentId and lookupZerothTaskPrimaryId all
     * rely on this when they read the list by id.
     */
    private List<ImrInstTask> m_tasks;
    /**
     * Link instances where each link's id equals its index, because m_linkIdCtr starts at -1 and
     * copyLink adds every link right after taking the next id.
     */
    private List<ImrInstLink> m_links;
    /**
     * Tokens indexed by their own id, as set by createInitialToken and addToken. The list is
     * created lazily, so it stays null until the first token is added.
     */
    private List<ImrInstToken> m_tokens;
    /**
     * Primary ids of sub-processes that are tracked by id only. They are resolved through the
     * context's object finder when needed, and ids whose process is no longer found are skipped.
     */
    private List<Long> m_independentSubProcIds;
    /**
     * Last task id handed out. It starts at 0 because the root task holds id 0, so the first
     * copyTask gets id 1 at list index 1.
     */
    private AtomicInteger m_taskIdCtr;
    /**
     * Last link id handed out. It starts at -1 so the first copyLink gets id 0, which is also its
     * index in m_links.
     */
    private AtomicInteger m_linkIdCtr;
    /**
     * Enum form of the priority, kept in step with m_propPriorityInt by every setter and by
     * readObject.
     */
    private PmPriority m_propPriority;
    private int m_propPriorityInt;
    private PmPriority m_propOvPriority;
    /**
     * Raw override priority. Null means no override is set, and writeObject stores that case as
     * -1.
     */
    private Integer m_propOvPriorityInt;
    private Date m_propCreationDate;
    /**
     * Lifecycle status code. scheduleLifeCycleAction, finalizeLifeCycle and setLifeCycleStatus
     * read and change it.
     */
    private short m_propStatus;
    
    // Serialization
    private Long m_parentProcessId; 
    /**
     * Spawner task id read from the stream. It is null when none was written and is used by
     * finalizeDeserialization to find the spawner again.
     */
    private Long m_spawnerId;
    /**
     * Whether the parent was persistent when written, which picks the exec mode used to find the
     * parent and spawner again after reading.
     */
    private boolean m_isParentPersisted;
    /**
     * Primary id of the owner module. getOwnerModule resolves it through the definition cache each
     * time it is called.
     */
    private long m_ownerModuleId;
    /**
     * Live parent reference. It is not serialized, so after reading it stays null until
     * finalizeDeserialization finds the parent by m_parentProcessId.
     */
    private transient PmProcessInstance m_parentProcess;
    private transient PmTask m_spawner;

    /**
     * Definition id read by readObject and held only until finalizeDeserialization resolves it
     * into m_compiledObject.
     */
    private transient long m_defProcessId;


    /**
     * Helper and manager are not serialized. They are supplied again through
     * finalizeDeserialization.
     */
    private transient ImrHelper m_helper;
    private transient ImrProcessManager m_manager;
    /**
     * Event queue and work items for this process. An inline sub-process gets its parent's
     * instance instead of a new one.
     */
    private ImrProcessWork m_processWork;
    
    private Date m_lastWorkedOn;

    /**
     * Sub-processes kept as objects rather than ids. Created lazily by createInlineSubProcess when
     * the instance creator is not an ImrProcessRunner.
     */
    private List<ImrInstProcess> m_inlineSubProcs;
    private boolean m_isInline;
    
	// Path starter instances, keyed by the id they were entered from
	private Map<IpmCtrlId, List<PmControl>> m_pathStartersMap;

    // Set while deserialization is not yet finalized
    private transient boolean m_pendingFinalize;

    
    /**
     * Constructs a ImrInstProcessImpl instance thru the parent process
     * @param context
     * @param ownerModule optional - the owner module, otherwise taken from the parent process
     * @param process2instantiate
     * @param parentProcess
     * @param spawner optional - the task that requested/spawned this process instance
     * @param primaryId
     * @param isInline
     */
    public ImrInstProcessImpl(PmContext context, PmModule ownerModule, 
    		IpmCompiledProcess process2instantiate, ImrInstProcess parentProcess, ImrInstTask spawner, 
    		long primaryId, boolean isInline)
    {
        // The work unit id is built before anything else, because the super constructor needs it.
        super(process2instantiate, createWuId(process2instantiate, primaryId));

        m_parentProcess = parentProcess;
        m_spawner = spawner;
        
        m_isInline = isInline;
        
        // parentProcess is dereferenced here without a check, so this constructor needs a non-null
        // parent. The helper and manager come from that parent.
        m_helper = parentProcess.getHelper();
        m_manager = parentProcess.getManager();
        m_compiledObject = process2instantiate;
        m_propCreationDate = new Date();
        m_propPriority = process2instantiate.getPriority();
        m_propPriorityInt = process2instantiate.getPriorityInt();

        m_tasks = new ArrayList<ImrInstTask>();
        m_links = new ArrayList<ImrInstLink>();
        m_taskIdCtr = new AtomicInteger(0);
        // -1 makes the first link id 0; see m_linkIdCtr.
        m_linkIdCtr = new AtomicInteger(-1);

        // The root task has no parent and id 0, and it is put at index 0 so that the
        // id-equals-index rule holds from the start.
        final ImrInstTaskImpl rootTask = new ImrInstTaskImpl(this, null, 
        		(IpmCompiledTask) process2instantiate.getRootTask(context), 0);
        m_tasks.add(0, rootTask);
        m_independentSubProcIds = new ArrayList<Long>(5);

        
        // An inline instance shares the parent's process work and always takes the parent's owner
        // module. A non-inline instance gets its own work and uses the given owner module, or,
        // when that is null, the owner id from the parent's id.
        if (m_isInline) {
            m_processWork = parentProcess.getProcessWork();
            m_ownerModuleId = parentProcess.getOwnerModule(context).getId().getPrimaryId();
        } else {
            m_processWork = new ImrProcessWork(this, m_helper, m_manager);
            m_ownerModuleId = ownerModule == null ?
                parentProcess.getId().getOwnerId() : ownerModule.getId().getPrimaryId();
        }
    }
    
    /**
     * Builds a top-level instance with no parent. An ownerModuleId of -1 means the owner is taken
     * from the definition's own id.
     */
    public ImrInstProcessImpl(PmContext context, IpmCompiledProcess process2instantiate,
    		long ownerModuleId, long primaryId, ImrHelper helper, ImrProcessManager manager)
    {
    	super(process2instantiate, createWuId(process2instantiate, primaryId));

        m_helper = helper;
        m_manager = manager;
        m_ownerModuleId = ownerModuleId == -1 ?
            process2instantiate.getId().getOwnerId() : ownerModuleId;

        m_compiledObject = process2instantiate;
        m_propCreationDate = new Date();
        m_propPriority = process2instantiate.getPriority();
        m_propPriorityInt = process2instantiate.getPriorityInt();

        m_tasks = new ArrayList<ImrInstTask>();
        m_links = new ArrayList<ImrInstLink>();
        m_taskIdCtr = new AtomicInteger(0);
        m_linkIdCtr = new AtomicInteger(-1);

        final ImrInstTaskImpl rootTask = new ImrInstTaskImpl(this, null, 
        		(IpmCompiledTask) process2instantiate.getRootTask(context), 0);
        m_tasks.add(0, rootTask);
        m_independentSubProcIds = new ArrayList<Long>(5);
        m_processWork = new ImrProcessWork(this, m_helper, m_manager);
    }
    
    @Override
    public PmProcess getProcess(PmContext context)
    {
    	return this;
    }
    
    public IpmSerializerRegistry getSerializerRegistry(PmContext context)
    {
    	return m_helper.getSerializerRegistry();
    }

    /**
     * Builds an in-memory PROCESS id from the definition's URI prefix, the definition's owner id,
     * the new primary id and the definition's primary id.
     */
    private static PmWuId createWuId(IpmCompiledProcess process, long id)
    {
        PmWuId defId = process.getId();
        String uriPrefix = process.getId().getURIPrefix();

        return new IpmIdWuImpl(uriPrefix, PmExecMode.IN_MEMORY, PmObjectSpace.PROCESS, 
        		defId.getOwnerId(), id, defId.getPrimaryId());
    }
    
	/**
	 * Returns the definition's module. This can differ from getOwnerModule, which resolves
	 * m_ownerModuleId.
	 */
	public PmModule getModule(PmContext context)
	{
		return m_compiledObject.getModule(context);
	}

	public PmTask getRootTask(PmContext context)
    {
        return m_tasks.get(0);
    }

	/**
	 * With a tag, only real tasks whose tag equals it are kept. Without a tag, the live m_tasks
	 * list is passed on unfiltered. In both cases ImrHelperImpl merges the result with the
	 * definition's tasks for that tag, starting from the root task.
	 */
	@SuppressWarnings("unchecked")
	public List<PmTask> getTasks(PmContext context, Short tag)
    {
        List<PmTask> tasks;
        if (tag != null) {
            tasks = new ArrayList<PmTask>();
            for (PmTask task : m_tasks) {
                if (tag.equals(task.getTag(context))) {
                    tasks.add(task);
                }
            }
        } else {
            tasks = (List) m_tasks;
        }

        return ImrHelperImpl.unionRealsWithUnresolvedProxies(m_tasks.get(0),
                m_compiledObject.getTasks(context, tag), tasks, false);
    }

	@SuppressWarnings("unchecked")
	public List<PmLink> getLinks(PmContext context, Short tag)
    {
        List<PmLink> links;
        if (tag != null) {
            links = new ArrayList<PmLink>();
            for (PmLink link : m_links) {
                if (tag.equals(link.getTag(context))) {
                    links.add(link);
                }
            }
        } else {
            links = (List) m_links;
        }

        return ImrHelperImpl.unionRealsWithUnresolvedProxies(m_tasks.get(0),
                m_compiledObject.getLinks(context, tag), links, false);
    }

    /**
     * Accepts only PmTask, PmLink or PmControl, where PmControl returns both tasks and links. It
     * searches getTasks and getLinks, so proxies from the definition are matched along with real
     * instances.
     */
    public <T extends PmControl> List<T> getControlsByName(PmContext context, Class<T> controlClass, String namePattern) 
    {
        if (controlClass == null) {
                throw new NullPointerException("Control class cannot be null");
            }
            if (controlClass != PmLink.class && controlClass != PmControl.class &&
                    controlClass != PmTask.class) {
                throw new IllegalArgumentException(String.format("Invalid control class: %s", new Object[]{controlClass}));
            }

            if (namePattern == null){
            	throw new NullPointerException("Name pattern cannot be null");
            }

            // When createJavaPattern gives back no pattern, names are compared to namePattern
            // exactly in both loops below; otherwise the whole name must match the regex.
            Pattern p = PmRegExUtil.createJavaPattern(namePattern);

            List<T> m_controls = new ArrayList<T>();

            if (controlClass == PmTask.class || controlClass == PmControl.class) {
                for (PmTask task : getTasks(context, null)) {
                    String name = task.getName(context);

                    if (p == null) {
                        if (name.equals(namePattern)) {
                            m_controls.add((T) task);
                        }
                    } else {
                        Matcher m = p.matcher(name);
                        if (m.matches()) {
                            m_controls.add((T) task);
                        }
                    }
                }
            }

            if (controlClass == PmLink.class || controlClass == PmControl.class) {
                for (PmLink link : getLinks(context, null)) {
                    String name = link.getName(context);

                    if (p == null) {
                        if (name.equals(namePattern)) {
                            m_controls.add((T) link);
                        }
                    } else {
                        Matcher m = p.matcher(name);
                        if (m.matches()) {
                            m_controls.add((T) link);
                        }
                    }
                }
            }

            return m_controls;
    }

    public PmProcess getPrototype(PmContext context)
	{
		return (PmProcess)m_compiledObject;
	}
    
    public PmPriority getPriority(PmContext context)
    {
        return m_propPriority;
    }

    public void setPriority(PmContext context, PmPriority priority)
    {
        if (priority == null) {
            throw new NullPointerException("Priority cannot be null");
        }
        m_propPriority = priority;
        m_propPriorityInt = priority.toCode();
    }

    /**
     * A value is accepted if it is an exact enum code or lies between the LOW and EXCEPTIONAL
     * codes, both included. The raw int is stored as given and the enum becomes the nearest code.
     */
    public void setPriorityInt(PmContext context, int priority) 
    {
    	PmPriority priorityEnum = PmPriority.fromCode((short) ((priority)));
        if (priorityEnum == null
                && (priority < PmPriority.LOW.toCode() || priority > PmPriority.EXCEPTIONAL
                        .toCode())) {
            throw new IllegalArgumentException(
                    String.format(
                            "Priority %s invalid, value must be a valid enum value or must in this range [100-400]",
                            priority));
        }
        m_propPriorityInt = priority;
        m_propPriority = PmPriority.nearestFromCode((short) (priority));
    }

    public int getPriorityInt(PmContext context)
    {
        return m_propPriorityInt;
    }

    public PmPriority getOverridePriority(PmContext context)
    {
        return m_propOvPriority;
    }

    /**
     * A null priority clears both the enum and the int form of the override.
     */
    public void setOverridePriority(PmContext context, PmPriority priority)
    {
        m_propOvPriority = priority;
        if (priority == null) {
            m_propOvPriorityInt = null;
        } else {
            m_propOvPriorityInt = (int) priority.toCode();
        }
    }

    public Integer getOverridePriorityInt(PmContext context)
    {
        return m_propOvPriorityInt;
    }

    /**
     * Null clears the override. Any other value passes the same check as setPriorityInt and is
     * stored raw, with its nearest enum beside it.
     */
    public void setOverridePriorityInt(PmContext context, Integer priority)
    {
        if (priority == null) {
            m_propOvPriority = null;
            m_propOvPriorityInt = priority;
        } else {
        	PmPriority priorityEnum = PmPriority.fromCode(priority.shortValue());

            if (priorityEnum == null
                    && (priority < PmPriority.LOW.toCode() || priority > PmPriority.EXCEPTIONAL
                            .toCode())) {
                throw new IllegalArgumentException(
                        String.format(
                                "Priority %s invalid, value must be a valid enum value or must in this range [100-400]",
                                priority));
            }
            m_propOvPriorityInt = priority;
            m_propOvPriority = PmPriority.nearestFromCode(priority.shortValue());
        }

    }

    public Date getCreationDate(PmContext context)
    {
        return m_propCreationDate;
    }

    /**
     * Cached attributes are read from the compiled definition with a null context.
     */
    @Override
    protected PmAttribute _getCacheAttr(String attrName) throws PmAttributeNotFoundException
    {
        return m_compiledObject.getAttribute(null, attrName);
    }
    
    /**
     * Searches only the direct children of parent. It returns the first child whose definition id
     * equals cachedId and whose token matches, or null if none does. objectSpace TASK searches
     * child tasks, and every other value searches child links.
     */
    public PmControl findInstanceByToken(PmContext context, ImrInstTask parent, 
    		PmObjectSpace objectSpace, long cachedId, PmToken token)
    {
        assert token != null;
        assert parent != null;

        PmControl instance = null;
        if (objectSpace == PmObjectSpace.TASK) {
            final List<ImrInstTask> tasks = parent.getChildTasks();
        	for (final ImrInstTask task : tasks) {
        		if (((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId() == cachedId &&
        				tokensEqual(token, task.getToken(context))) {
        			instance = task;
        			break;
        		}
            }
        } else {
            final List<ImrInstLink> links = parent.getChildLinks();
            for (final ImrInstLink link : links) {
            	if (((IpmCtrlId)link.getId()).getDefInfo().getObjectDefId() == cachedId &&
            			tokensEqual(token, link.getToken(context))) {
            		instance = link;
            		break;
            	}
            }
        }

        return instance;
    }

    /**
     * Two null tokens count as equal. When tokenA is null and tokenB is not, the result is false;
     * otherwise tokenA.equals decides.
     */
    private static boolean tokensEqual(PmToken tokenA, PmToken tokenB)
    {
        if ((tokenA == null && tokenB == null) ||
                (tokenA != null && tokenA.equals(tokenB))) {
            return true;
        }

        return false;
    }

    /**
     * The event reaches the behavior only when the behavior implements PmLifeCycleHandler;
     * otherwise nothing happens.
     */
    public void delegateLifeCycleEvent(PmContext context, PmLifeCycleEvent event)
    {
        final PmBaseBehavior behavior = getObjectType(context).getBehavior();

        if (behavior instanceof PmLifeCycleHandler) {
            ((PmLifeCycleHandler) behavior).handleLifeCycleEvent(context, this, event);
        }
    }
    
    
    // Internal methods
    public ImrHelper getHelper()
    {
        return m_helper;
    }
    
    public ImrInstTask getTask(int i)
    {
        return m_tasks.get(i);
    }

    public ImrInstLink getLink(int i)
    {
    	return m_links.get(i);
    }

    public List<ImrInstTask> getTaskList()
    {
        return m_tasks;
    }

    public List<ImrInstLink> getLinkList()
    {
        return m_links;
    }

    /**
     * Creates a token with no second parent and code 0, and gives it the next index in m_tokens as
     * its id, so getToken(id) returns it.
     */
    public ImrInstToken createInitialToken(ImrInstToken parentToken, PmControl pathStarter)
    {
        if (m_tokens == null) {
            m_tokens = new ArrayList<ImrInstToken>();
        }

        final ImrInstToken token = new ImrInstTokenImpl(parentToken, null, pathStarter, (short) 0, this);
        token.setId(m_tokens.size());
        m_tokens.add(token);

        return token;
    }

    /**
     * Gives the token id equal to the current list size, which is the index it is added at. For
     * example, with 2 tokens stored the new one gets id 2.
     */
    public int addToken(ImrInstToken token)
    {
        if (m_tokens == null) {
            m_tokens = new ArrayList<ImrInstToken>();
        }

        final int tokenId = m_tokens.size();
        token.setId(tokenId);
        m_tokens.add(token);

        return tokenId;
    }

	@Override
	protected Map<String, IpmProperty> getProperties() {
		return IpmSysProps.PROCESS_DEF.getProperties();
	}
    
    /**
     * Builds the real task for a proxy through the object resolver, using the task resolver
     * callback with this process as the owner.
     */
    public ImrInstTask createZerothTask(PmContext context, ImrInstTaskProxy taskProxy)
    {
        return (ImrInstTask) m_helper.getObjResolver().buildoutIdObject(context, 
            m_helper.getTaskResolverCB(), (IpmInstCtrlId) taskProxy.getId(), this);
    }

    /**
     * The new task takes the next counter value, which equals the index it is added at.
     * Multi-instance classes get an MI master, which is added to m_tasks before
     * initialize(context) runs, so it already has its index during initialization. The copy is
     * then added to the parent's child list.
     */
    public ImrInstTask copyTask(PmContext context, ImrInstTask parent, IpmCompiledTask compiledTask)
    {
        if (parent == null) {
            throw new AssertionError("Can only copy instances with real parent");
        }

        // Part I: The creation of the new instance
        // Retain sequential task ID.
        final ImrInstTask taskCopy;
        if (compiledTask.getClassId() == PmTaskClass.BASE.toCode()) {
            taskCopy = new ImrInstTaskImpl(this, parent, compiledTask, m_taskIdCtr.incrementAndGet());
            m_tasks.add(taskCopy);
        } else {
            taskCopy = new ImrInstMiTaskMasterImpl(this, parent, compiledTask, m_taskIdCtr.incrementAndGet());
            m_tasks.add(taskCopy);
            ((ImrInstMiTaskMasterImpl) taskCopy).initialize(context);
        }
        
        // Part II: Adding the new instance to the list of children of its parent.
        parent.addChildTask(taskCopy);
 
        return taskCopy;
    }
    /**
     * Takes the next task id and adds the task at the end. The returned id equals the new index
     * only as long as every task addition goes through this counter.
     */
    public int addTask(ImrInstTask task)
    {
        int id = m_taskIdCtr.incrementAndGet();
        m_tasks.add(task);
        return id;
    }

	public ImrInstToken getToken(int i)
    {
		// -1 stands for no token
    	if (i == -1) {
    		return null;
    	}
        return m_tokens.get(i);
    }

    @Override
    public ImrProcessWork getProcessWork()
    {
        return m_processWork;
    }

	/**
	 * Same as createZerothTask but for links, using the link resolver callback.
	 */
	public ImrInstLink createZerothLink(PmContext context, ImrInstLinkProxy linkProxy) 
	{
		return (ImrInstLink) m_helper.getObjResolver().buildoutIdObject(context, m_helper.getLinkResolverCB(), (IpmInstCtrlId) linkProxy.getId(), this);
	}

	/**
	 * The link gets the next link id and joins the parent's child links before it is added to
	 * m_links at the index equal to that id.
	 */
	public ImrInstLink copyLink(ImrInstTask parent, IpmCompiledLink compiledLink)
    {
    	if (parent == null) {
			throw new AssertionError("Can only copy instances with real parent");
		}
		
		// Part I: The creation of the new instance
		// Retain sequential link ID.
		final ImrInstLink linkCopy = new ImrInstLinkImpl(this, parent, compiledLink, m_linkIdCtr.incrementAndGet());

		// Part II: Adding the new instance to the list of children of its parent.
        parent.addChildLink(linkCopy);

        
        m_links.add(linkCopy);
    	
        return linkCopy;
    }

    public PmProcessDefinition getDefinition(PmContext context)
    {
        return (PmProcessDefinition) m_compiledObject;
    }


    /**
     * One state value selects controls in exactly that state. Two values select states strictly
     * between them, so (100, 300) matches 200 but not 100 or 300. Only real instances in m_tasks
     * and m_links are searched, never the definition's proxies.
     */
    public <T extends PmControl> List<T> getControlsByState(PmContext context, Class<T> controlClass, Short... state)
    {
            if (controlClass == null) {
                throw new NullPointerException("Control class cannot be null");
            }

            if (controlClass != PmLink.class && controlClass != PmControl.class &&
                    controlClass != PmTask.class) {
                throw new IllegalArgumentException(String.format("Invalid control class: %s", new Object[]{controlClass}));
            }

            if (state.length < 1 || state.length > 2) {
            	throw new IllegalArgumentException("State must be either a single value or a range (2 values)");
            }
            boolean m_eq = state.length == 1;
            List<T> m_controls = new ArrayList<T>();

            if (controlClass == PmTask.class || controlClass == PmControl.class) {
                for (ImrInstTask task : m_tasks) {

                    short taskState = task.getState(context);

                    if(m_eq) {
                    	if(taskState == (state[0]))
                    		m_controls.add((T) task);
                    }else{
                        if(taskState > (state[0]) && taskState < (state[1]))
                            m_controls.add((T) task);
                    }
                }
            }

            if (controlClass == PmLink.class || controlClass == PmControl.class) {
                for (ImrInstLink link : m_links) {
                    short linkState = link.getState(context);
                    if(m_eq) {
                        if(linkState == (state[0]))
                            m_controls.add((T) link);
                    }else{
                        if(linkState > (state[0]) && linkState < (state[1]))
                            m_controls.add((T) link);
                    }
                }
            }

            return m_controls;

    }


    /**
     * Returns every real task or link made from the given definition control, matched by
     * definition id. A control whose owner is a different process definition gives an empty list,
     * and a PROCESS or MODULE control raises an AssertionError.
     */
    public <T extends PmControl> List<T> getAllInstancesOfDefinitionControl(PmContext context, T defControl)
    {
        if (defControl == null) {
            throw new NullPointerException("Definition control cannot be null");
        }

        if (defControl.getId().isInstance()) {
            throw new IllegalArgumentException("Control must be a definition control");
        }

        if (defControl.getId().getOwnerId() != m_compiledObject.getPrimaryId()) {
            return Collections.<T>emptyList();
        }

        List<T> controls = new ArrayList<T>();
        long defPrimaryId = defControl.getId().getPrimaryId();
        switch (defControl.getId().getObjectSpace()) {
            case TASK:
                for (ImrInstTask task : m_tasks) {
                    if (((IpmCtrlId) task.getId()).getDefInfo().getObjectDefId() == defPrimaryId) {
                        controls.add((T) task);
                    }
                }
                break;
            case LINK:
                for (ImrInstLink link : m_links) {
                    if (((IpmCtrlId) link.getId()).getDefInfo().getObjectDefId() == defPrimaryId) {
                        controls.add((T) link);
                    }
                }
                break;
            case PROCESS:
            case MODULE:
                throw new AssertionError("INVALID OBJECTSPACE IN SWITCH: " + defControl.getId().getObjectSpace());
            default:
                throw new AssertionError("UNKNOWN OBJECTSPACE IN SWITCH: " + defControl.getId().getObjectSpace());
        }

        return controls;
    }


    // Sub processes created here are always in-memory.
    public PmProcessInstance createInlineSubProcess(PmContext context, PmProcessDefinition processDef, 
            String name, PmTask spawner, boolean inheritOwnerModule)
    {
        if (processDef == null) {
            throw new NullPointerException("Definition cannot be null");
        }

        if (name == null){
        	throw new NullPointerException("Name cannot be null");
        }

        if (name.isEmpty()) {
        	throw new IllegalArgumentException("Name cannot be an empty string");
        }

        // A spawner must be owned by this process, so its owner id must equal this instance's
        // primary id.
        if (spawner != null && spawner.getId().getOwnerId() != getId().getPrimaryId()) {
        	throw new IllegalArgumentException("Spawner task has to be a child of this process");
        }

        PmModule ownerModule = inheritOwnerModule ? getOwnerModule(context) : null;
        final ImrProcessInstanceCreator creator = m_manager.getProcessInstanceCreator(); 
        // The creator is called with inline set to true. When the creator is an ImrProcessRunner,
        // the sub-process is stored by id and found again through the object finder; otherwise the
        // object itself is kept in m_inlineSubProcs.
        final ImrInstProcess subProcess = creator.createInstance(context, ownerModule, processDef, this, (ImrInstTask)spawner, name, true);
        if (creator instanceof ImrProcessRunner) {
        	m_independentSubProcIds.add(subProcess.getId().getPrimaryId());
        } else {
        	if (m_inlineSubProcs == null) {
        		m_inlineSubProcs = new ArrayList<ImrInstProcess>();
        	}
        	m_inlineSubProcs.add(subProcess);
        }
        
        return subProcess;
    }


    // See comment from #createInlineSubProcess()
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition processDef,
                                              String name, PmTask spawner, boolean inheritOwnerModule)
    {

        if (execMode == null) {
        	throw new NullPointerException("ExecMode cannot be null");
        }

        if (processDef == null) {
        	throw new NullPointerException("Definition cannot be null");
        }

        if (name == null){
        	throw new NullPointerException("Name cannot be null");
        }

        if (name.isEmpty()) {
        	throw new IllegalArgumentException("Name cannot be an empty string");
        }

        // Only IN_MEMORY is accepted; any other mode raises a PmModelException.
        if(execMode != PmExecMode.IN_MEMORY){
        	throw new PmModelException(102305, null, null, null);
        }

        if (spawner != null && spawner.getId().getOwnerId() != getId().getPrimaryId()) {
        	throw new IllegalArgumentException("Spawner task has to be a child of this process");
        }

        PmModule ownerModule = inheritOwnerModule ? getOwnerModule(context) : null;
        final ImrProcessInstanceCreator creator = m_manager.getProcessInstanceCreator(); 
        // The creator is called with inline set to false, and the sub-process is always recorded
        // by id.
        final ImrInstProcess subProcess = creator.createInstance(context, ownerModule, processDef, this, (ImrInstTask) spawner , name, false);
    	m_independentSubProcIds.add(subProcess.getId().getPrimaryId());

    	return subProcess;
    }

    /**
     * Only the first assignment takes effect: a spawner already set is not replaced.
     * setParentProcess follows the same rule.
     */
    public void setSpawner(PmTask spawner)
    {
        if (m_spawner == null) {
            m_spawner = spawner;
        }
    }

    public PmTask getSpawner(PmContext context)
    {
        // A persistent spawner is looked up again through the object finder by its primary id,
        // passing null as the process id, instead of returning the held reference.
        if (m_spawner != null && m_spawner.getId().getExecMode() == PmExecMode.PERSISTENT) {
            // look up the persisted spawner task
            return context.getObjectFinder().findTask(PmExecMode.PERSISTENT, null, m_spawner.getId().getPrimaryId());
        }
        return m_spawner;
    }

    public void setParentProcess(PmProcessInstance parentProcess)
    {
        if (m_parentProcess == null) {
            m_parentProcess = parentProcess;
        }
    }

    public IpmCompiledProcess getDefProcess()
    {
        return m_compiledObject;
    }

    /**
     * With a null type, the inline objects come first, followed by the independent ones still
     * found in memory. INLINE gives an unmodifiable view of the live list or an empty list, and
     * any type not handled gives an empty list.
     */
    public List<PmProcessInstance> getSubProcesses(PmContext context, SubProcessType type)
    {
        if(type == null){
            ArrayList<PmProcessInstance> subProcs = new ArrayList<PmProcessInstance>();
            if (m_inlineSubProcs != null) {
            	subProcs.addAll(m_inlineSubProcs);
            }
            subProcs.addAll(findIndependentSubProcesses(context));
            return subProcs;
        }

        switch (type) {
            case INLINE:
                return m_inlineSubProcs == null ? Collections.<PmProcessInstance>emptyList() : Collections.unmodifiableList(m_inlineSubProcs);
            case INDEPENDENT:
                return findIndependentSubProcesses(context);
        }
        return Collections.<PmProcessInstance>emptyList();
    }

    private List<PmProcessInstance> findIndependentSubProcesses(PmContext context)
    {
        final List<PmProcessInstance> subProcesses = new ArrayList<PmProcessInstance>(m_independentSubProcIds.size());
        final PmObjectFinder finder = context.getObjectFinder();

        for (Long id : m_independentSubProcIds) {
            final PmProcessInstance process = (PmProcessInstance) finder.findProcess(PmExecMode.IN_MEMORY, id);
            if (process != null) { // ignore if sub-process is no longer in memory
            	subProcesses.add(process);
            }
        }

        return subProcesses;
    }


    /**
     * Builds one PmProcessInfo for each sub-process returned by getSubProcesses with a null type.
     */
    public List<PmProcessInfo> getInfoOnSubProcesses(PmContext context, PmExecMode execMode)
    {
        final List<PmProcessInstance> instances = getSubProcesses(context, null);

        final List<PmProcessInfo> infos = new ArrayList<PmProcessInfo>(instances.size());
        for (PmProcessInstance instance : instances) {
        	infos.add(new PmProcessInfo(context, instance));
        }

        return infos;
    }

    /**
     * PERSISTENT mode raises a PmModelException. Otherwise it returns false as soon as any
     * sub-process has a status below 500, and true when there are no sub-processes.
     */
    public boolean allSubProcessesInFinalStatus(PmContext context, PmExecMode execMode)
    {
        if(execMode == PmExecMode.PERSISTENT){
            throw new PmModelException(102305, null, null, null);
        }

        final List<PmProcessInstance> instances = getSubProcesses(context, null);
        for (PmProcessInstance instance : instances) {
            if (instance.getLifeCycleStatus(context) < 500) {
            	return false;
            }
        }

        return true;
    }


    
    /**
     * With no URIs the action goes to every sub-process; otherwise it goes to each one found by
     * URI, and URIs that find nothing are skipped. Failures are collected rather than stopping the
     * loop. A single failure on a single URI is rethrown as it is, and any other set of failures,
     * such as 1 out of 3 URIs, is wrapped in a PmBulkLifeCycleException.
     */
    public void scheduleSubProcessLifeCycleAction(PmContext context, PmLifeCycle.Action lfAction,
                                                  Object actionData, String... uris)
    {
        final List<PmLifeCycleException> exceptions = new ArrayList<PmLifeCycleException>();

        if (uris == null || uris.length == 0) {
            List<PmProcessInstance> instances = getSubProcesses(context, null);
            for (PmProcessInstance instance : instances) {
                scheduleSubProcessAction(context, instance, lfAction, actionData, exceptions);
            }
        } else {
            for (String uri : uris) {
                final PmProcessInstance subProcess = findSubProcessByUri(context, uri, true);
                scheduleSubProcessAction(context, subProcess, lfAction, actionData, exceptions);
            }
        }

        if (!exceptions.isEmpty()) {
            if (exceptions.size() == 1 && uris != null && uris.length == 1) {
            	throw exceptions.get(0);
            }
            throw new PmBulkLifeCycleException(this, exceptions);
        }
    }

    private static void scheduleSubProcessAction(PmContext context, PmProcessInstance subProcess,
                                                 PmLifeCycle.Action lifeCycleAction, Object actionData,
                                                 List<PmLifeCycleException> exceptions)
    {
        if (subProcess == null) {
            return;
        }

        // Only PmLifeCycleException is caught and collected; any other exception still reaches the
        // caller.
        try {
        	// Inline sub-processes are skipped for suspend, resume, halt and cancel
            if (subProcess.isInline(context) && (lifeCycleAction == PmLifeCycle.Action.SUSPEND
            		|| lifeCycleAction == PmLifeCycle.Action.RESUME
            		|| lifeCycleAction == PmLifeCycle.Action.HALT
            		|| lifeCycleAction == PmLifeCycle.Action.CANCEL)) {
                return;
            }
            subProcess.scheduleLifeCycleAction(context,
                    lifeCycleAction, actionData);
        } catch (PmLifeCycleException e) {
        	exceptions.add(e);
        }
    }

    
    /**
     * The URI must not be empty and must name an in-memory sub-process of this process, otherwise
     * findSubProcessByUri throws. The event is created with this process as its source.
     */
    public void scheduleSubProcessModelEvent(PmContext context, int eventCode, Object eventData, PmPriority priority,
    		String uri)
    {
        PmJavaUtil.nonEmptyParam(uri, "uri");

        PmProcessInstance subProcess = findSubProcessByUri(context, uri, false);
        PmModelEvent event = PmModelEventFactory.newEvent(eventCode, this, eventData);
        subProcess.scheduleModelEvent(context, event, priority);
    }

    /**
     * A missing object returns null only when regardNullAsOk is true; otherwise it raises a
     * PmModelException. The object must be an in-memory process whose parent is this very
     * instance, checked by reference.
     */
    private PmProcessInstance findSubProcessByUri(PmContext context, String uri, boolean regardNullAsOk)
    {
        PmObject obj = context.findObject(uri);
        if (obj == null) {
            if (regardNullAsOk) {
                return null;
            }

            throw new PmModelException(102002, null, null, null);
        } else if (!(obj instanceof PmProcessInstance)) {
            throw new IllegalArgumentException("Specified URI is not a process");
        }

        PmProcessInstance subProcess = (PmProcessInstance) obj;
        if (subProcess.getId().getExecMode() == PmExecMode.PERSISTENT ||
                subProcess.getParentProcess(context) != this) {
            throw new IllegalArgumentException("Specified URI is not a sub-process of this process");
        }

        return subProcess;
    }

    /**
     * @param context 
     * @return the parent process for this process. The parent of the root process is null
     */
    @Override
    public PmProcessInstance getParentProcess(PmContext context)
    {
    	if (m_parentProcess != null) {
    		return m_parentProcess;
    	}
        
    	// When no reference is held, which can happen after deserialization if the finder did not
    	// find the parent, the parent is looked up in the manager's registry by the stored id.
    	PmProcessInstance parentProcess = null;
    	if (m_parentProcessId != null) {
    		parentProcess = m_manager.getProcessRegistry().getProcess(m_parentProcessId);
    	}
        
    	return parentProcess;
    }

    @Override
    public boolean isInline(PmContext context)
    {
        return m_isInline;
    }

    public PmModule getOwnerModule(PmContext context)
    {
        return m_helper.getDefCache().getModule(m_ownerModuleId);
    }


    @Override
    public PmTask getTask(PmContext context, long taskId)
    {
        // The id is used as an index into m_tasks, so this works because task ids equal list
        // indexes.
        return getTask((int) taskId);
    }

	@Override
    public void setDependentResource(PmContext context, PmResource attachedResource)
    {
        // no-op
    }

    @Override
    public PmResource getDependentResource(PmContext context)
    {
        return null;
    }

    @Override
    public void clearPendingEvents(PmContext context, PmTask task, Integer eventCode)
    {
        m_processWork.clearPendingEvents(context, task, eventCode);
    }

    @Override
    public void setTokenData(PmContext context, PmToken token, Integer tokenData)
    {
        ((ImrInstTokenImpl)token).setData(tokenData);
    }

    /**
     * Returns the instance of taskToTokenize carrying the token of tokenizedSibling.
     * If no such instance exists, a new one is copied from the definition of
     * taskToTokenize, added as child of the sibling's parent and tokenized.
     * 
     * @param context
     * @param tokenizedSibling - sibling task which has got a tokenized instance common for all tasks to be tokenized.
     * @param taskToTokenize - task whose instance is to be tokenized with the token of #tokenizedSibling
     * @return the tokenized task instance
     */
    public PmTask findOrCreateTokenizedTask(PmContext context, PmTask tokenizedSibling, PmTask taskToTokenize)
    {
        // The sibling's token must be an IpmToken; a sibling without a token raises
        // IllegalStateException.
        IpmToken token = (IpmToken) tokenizedSibling.getToken(context);
        if (token == null) {
            throw new IllegalStateException("tokenizedSibling does not have a token");
        }

        IpmCtrlId id = (IpmCtrlId) taskToTokenize.getId();
        
        // Lookup in children of parent of the sibling task for the taskToTokenize instance
        PmTask tokenizedTask = (PmTask) findInstanceByToken(context, 
        		(ImrInstTask) tokenizedSibling.getParent(context), PmObjectSpace.TASK, 
        		id.getObjectDefId(), token);
        
        // No instance with this token exists yet under the sibling's parent. The definition task
        // is taken from either an instance or a compiled task, and the copy is made under the
        // sibling's parent, found by using its primary id as an index into m_tasks.
        if (tokenizedTask == null) {
        	IpmCompiledTask defTask;
        	if (taskToTokenize instanceof ImrInstTaskImpl) {
        		defTask = ((ImrInstTaskImpl) taskToTokenize).m_compiledObject;
        	} else if (taskToTokenize instanceof IpmCompiledTask) {
        		defTask = (IpmCompiledTask) taskToTokenize;
        	} else {
        		throw new IllegalArgumentException("Unsupported taskToTokenize");
        	}
        	long parentId = tokenizedSibling.getParent(context).getId().getPrimaryId();
            ImrInstTask parent = getTask((int) parentId);
            final ImrInstTask taskCopy = copyTask(context, parent, defTask);
            // The copy receives the sibling's token, is marked as explicitly tokenized, and uses
            // the same token as its output token.
            taskCopy.setToken(token);
            taskCopy.explicitlyTokenized(context);
            ((ImrInstTaskImpl) taskCopy).m_outputToken = token;

            return taskCopy;
		}
        	
        return tokenizedTask;
    }
    
    public short getLifeCycleStatus()
    {
        return m_propStatus;
    }
    
    public short getLifeCycleStatus(PmContext context)
    {
        return m_propStatus;
    }

    
    /**
     * Acts only when the status lies strictly between 300 and 500. It builds event code 1000
     * carrying the current status, and runs it at once through the process work when sync is true,
     * otherwise queues it at the event's priority.
     */
    public void finalizeLifeCycle(PmContext context, boolean sync) {
		final short status = m_propStatus;
		if (status > 300 && status < 500) {
			final IpmLifeCycleEvent event = IpmLifeCycleEventFactory
					.newEvent(1000, this,
							status, null);

			if (sync) {
		        m_processWork.invokeLifeCycleEvent(context, this, event);
			} else {
		        m_processWork.scheduleEvent(context, this, (PmObjectEvent) event,
		                event.getPriority(), 0, false);
			}
		}
    }
    
    /**
     * Same status check and event as the two-argument version, but the event is always queued.
     */
    public void finalizeLifeCycle(PmContext context) {
		final short status = m_propStatus;
		if (status > 300 && status < 500) {
			final IpmLifeCycleEvent event = IpmLifeCycleEventFactory
					.newEvent(1000, this,
							status, null);
			
	        m_processWork.scheduleEvent(context, this, (PmObjectEvent) event,
	                event.getPriority(), 0, false);
		}
    }
    
    /**
     * Sets the status; a persistent parent is notified of final statuses.
     */
    public void setLifeCycleStatus(PmContext context, short status)
    {
        // The status is always stored. The sub-process service is told only when the parent is
        // persistent and the status is 500 or above.
        m_propStatus = status;
        if (m_parentProcess != null && m_parentProcess.getId().getExecMode() == PmExecMode.PERSISTENT
                && status >= 500) {
            IpmImSubProcessService m_service = IpmImSubProcessManager.getService(context);
            m_service.setStatus(context, this, status);
        }
    }

    @Override
    public void setTraits(PmContext context, Integer attributeTraits)
    {
        // Traits are set on the superclass first, and the sub-process service is told only when
        // the parent is persistent.
        super.setTraits(context, attributeTraits);
        if (m_parentProcess != null && m_parentProcess.getId().getExecMode() 
        		== PmExecMode.PERSISTENT) {
            IpmImSubProcessService m_service = IpmImSubProcessManager.getService(context);
            m_service.setTraits(context, this, attributeTraits);
        }
    }

    public void scheduleLifeCycleAction(PmContext context, PmLifeCycle.Action lifeCycleAction, Object eventData)
    {
        if (lifeCycleAction == null) {
        	throw new NullPointerException("LifeCycle Action cannot be null");
        }

        // The event records the current status as its previous status before anything changes.
        final IpmLifeCycleEvent event = IpmLifeCycleEventFactory
            .newEvent(lifeCycleAction, this, m_propStatus, eventData);

        // When the validator reports the process is already in the status this action leads to,
        // the action is logged at trace level and dropped without error.
        boolean alreadyInThisStatus = IpmLifeCycleValidator.validateLifeCycleEvent(
                context, this, event.getPreviousStatus(), event.getEventCode());

        if (alreadyInThisStatus) {
            Logger LOG = context.getSysContext().getLogger();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Ignored LifeCycle Event '%s' on Process: %s",
                event.getEventCode(), getName(context)));
            }
            return;
        }

        boolean actionAccepted;
        try {
            // Any exception from the behavior, and a plain refusal too, becomes a
            // PmLifeCycleException with code 102503. Only the first case carries a cause.
            actionAccepted = ((PmProcessBehavior) getObjectType(context).getBehavior()).
                acceptLifeCycleAction(context, this, lifeCycleAction, eventData);
        } catch (Exception e) {
           throw new PmLifeCycleException(102503, new Object[]{lifeCycleAction}, e, this);
        }

        if (!actionAccepted) {
           throw new PmLifeCycleException(102503, new Object[]{lifeCycleAction}, null, this);
        }


        // START sets the status to 50 before the event is queued, so the status changes without
        // waiting for the event to run.
        if (lifeCycleAction == PmLifeCycle.Action.START) {
            m_propStatus = 50;
        }
        //pass the event
        m_processWork.scheduleLifeCycleEvent(context, this, event);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority, Boolean gCommit)
    {
        if (event == null) {
        	throw new NullPointerException("Event cannot be null");
        }
        if (event.getEventCode() == 60) {
            // the unpause event is reserved for the engine
            throw new IllegalArgumentException("Only Engine can schedule UNPAUSE event");
        }

        // A null priority falls back to NORMAL, and the event is queued through the process work
        // using the priority's code.
        if (priority == null) {
        	priority = PmPriority.NORMAL;
        }
        m_processWork.scheduleEvent(context, this, (PmObjectEvent) event, (priority == null ? PmPriority.NORMAL.toCode() : priority.toCode()), 0, false);
    }

    /**
     * Runs the event at once through the process work and returns whatever that call returns.
     */
    public Object invokeModelEvent(PmContext context, PmModelEvent event)
    {
        if (event == null) {
        	throw new NullPointerException("Event cannot be null");
        }

        return m_processWork.invokeModelEvent(context, this, event);
    }


	/**
	 * @param enteredFromId id of the path start
	 * @return null if no path starters
	 */
	public List<PmControl> findPathStarterInstances(IpmCtrlId enteredFromId) {
		return m_pathStartersMap == null ? null : 
			m_pathStartersMap.get(enteredFromId);
	}

	/**
	 * @param linkInstance link the tasks were entered by
	 * @param taskDef task that is the target of the current link
	 * @return the task instances entered by the link, or null if there are none
	 */
	public List<PmTask> findSuccessorTasksToSiblingPathStarter(PmLink linkInstance,
			PmTask taskDef)
	{
		// Scans every task and compares getPsEnteredBy with linkInstance by reference. It returns
		// null, not an empty list, when no task matches.
		List<PmTask> successorTasks = null;
		// linear search on all tasks
		for (ImrInstTask task : m_tasks) {
			if (task.getPsEnteredBy() == linkInstance) {
				if (successorTasks == null) {
					successorTasks = new ArrayList<PmTask>();
				}
				successorTasks.add(task);
			}
		}
		return successorTasks;
	}

	public boolean validateSetters() {
		return m_helper.validateSetters();
	}
	
	/**
	 * Finds the serializer registered for the data type and lets it, as an in-memory serializer,
	 * check the value; any invalid value surfaces as PmValueValidationException.
	 */
	public void validateSet(PmContext context, PmObject prototype,
			DataType dataType, Object value) throws PmValueValidationException
    {
		IpmSerializerRegistry registry = m_helper.getSerializerRegistry();
		IpmSerializerHolder holder = registry.getSerializer(dataType, false);
		((PmMemSerializer)holder.getSerializer()).validateSetValue(context, prototype, dataType, value);
	}

	
	/**
	 * The map and each per-key list are created on first use. Adding the same instance twice
	 * stores it twice.
	 */
	public void addPathStarterInstance(IpmCtrlId enteredFromId,
			PmControl pathStartInstance) {
		List<PmControl> pathStarterInstances = null;
		if (m_pathStartersMap == null) {
			m_pathStartersMap = new HashMap<IpmCtrlId, List<PmControl>>();
		} else {
			pathStarterInstances = m_pathStartersMap.get(enteredFromId);
		}
		if (pathStarterInstances == null) {
			pathStarterInstances = new ArrayList<PmControl>();
			m_pathStartersMap.put(enteredFromId, pathStarterInstances);
		}
		pathStarterInstances.add(pathStartInstance);
	}

	// ------------------------------------------
	// Implementation of the IpmIdResolver methods
	// ------------------------------------------
	public String getUriPrefix() {
		return m_id.getURIPrefix();
	}

	public void updateParentIndicator(IpmCtrlId tokenizedId) {
		m_helper.getIndicatorResolver().updateParentIndicator(this, tokenizedId);
	}

	/**
	 * Uses the helper's own context; the overload below takes the context from the caller.
	 */
	public long lookupZerothPrimaryId(IpmCtrlId id, long parentId) {
		return ImrIdResolverHelper.lookupZerothPrimaryId(
				m_helper.getContext(), this, id, parentId);
	}

	public long lookupZerothPrimaryId(PmContext context, IpmCtrlId id,
			long parentId) {
		return ImrIdResolverHelper.lookupZerothPrimaryId(context, this, id, parentId);
	}

	
	// -------------------------------------------------------
	// Implementation of the IpmIdResolverCallback methods
	// ------------------------------------------------------- 
	/**
	 * @param context - The task context
	 * @param ownerId - id of the definition instance of the process where this task instance has its parent
	 * @param realParentId - id of the task that created the zeroth 
	 * @param virtualChildId - id of the child definition
	 */
	public long lookupZerothTaskPrimaryId(PmContext context, long ownerId, long realParentId,
			long virtualChildId) {
		// The parent is read from m_tasks by index. The first child with the given definition id
		// and no token wins, and -1 is returned when there is none.
		ImrInstTask parent = m_tasks.get((int) realParentId);
		long primaryId = -1;
		List<ImrInstTask> tasks = parent.getChildTasks();
		for (ImrInstTask task : tasks) {
			if (((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId() == virtualChildId
					&& task.getToken(context) == null) {
				primaryId = task.getId().getPrimaryId();
				break;
			}
		}
		return primaryId;
	}

	/**
	 * @param ownerId - The id of the owner of the task - the process instance
	 * @param instanceId -  The instance id whose definition id is required
	 * @return
	 */
	public long lookupTaskInstancesCachedId(long ownerId, long instanceId) {
		// The instance id is used directly as an index into m_tasks, so an id outside the list
		// raises IndexOutOfBoundsException.
		ImrInstTask task = m_tasks.get((int) instanceId);
		return ((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId();
	}

	/**
	 * @param ownerId - The id of the owner of the task - the process instance
	 * @param realChildId -  The instance id whose parent id is required
	 * @return
	 */
	public long lookupTaskInstancesParentId(long ownerId, long realChildId) {
		ImrInstTask task = m_tasks.get((int) realChildId);
		return task.getParentId();
	}

	/**
	 * @param ownerId
	 * @return the primary id of the root task
	 */
	public long lookupRootInstancesPrimaryId(long ownerId) {
		// 0 because the constructors always place the root task at index 0.
		return 0L;
	}

    @Override
    public ImrProcessManager getManager()
    {
        return m_manager;
    }
	
	public void delete(PmContext context) 
	{
		// Removes this instance from the parent's sub-process records only when the parent is this
		// same class, then unregisters it from the manager's registry.
		if (m_parentProcess instanceof ImrInstProcessImpl) {
			ImrInstProcessImpl parentImpl = (ImrInstProcessImpl) m_parentProcess;
			parentImpl.removeSubProcess(context, this);
		}
		m_manager.getProcessRegistry().unRegisterProcess(this);
	}

	private void removeSubProcess(PmContext context, ImrInstProcess instance) 
	{
		// Inline children are removed from the object list by equality. Independent ones are
		// removed by their boxed id, so List.remove(Object) takes out the first equal value.
		if (instance.isInline(context)) {
			if (m_inlineSubProcs != null) {
				m_inlineSubProcs.remove(instance);
			}
		} else {
			Long id = instance.getId().getPrimaryId();
			m_independentSubProcIds.remove(id);
		}
	}
	
    @Override
    public PmRunnerContext getRunnerContext()
    {
    	// Works only when the manager is a PmProcessRunner; any other manager raises
    	// IllegalArgumentException.
    	if (m_manager instanceof PmProcessRunner) {
    		return ((PmProcessRunner) m_manager).getRunnerContext();
    	} else {
    		throw new IllegalArgumentException("Process is not contained by a ProcessRunner");
    	}
    }


    @Override
    public void prepForSerialization(PmContext context)
    {
        // Attributes are serialized into m_attrMap with the helper's registry, then every task and
        // link prepares itself the same way.
        ImAttrUtil.serializeAttrs(context, this, m_helper.getSerializerRegistry(), m_attrMap);
        for (ImrInstTask task : m_tasks) {
            task.prepForSerialization(context);
        }
        for (ImrInstLink link : m_links) {
            link.prepForSerialization(context);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // The write order here must match the read order in readObject exactly, because each value
        // is read back by position.
        out.writeLong(m_ownerModuleId);
        out.writeShort(m_propPriorityInt);
        // A missing override is written as -1, which readObject turns back into null.
        out.writeShort(m_propOvPriorityInt == null ? -1 : m_propOvPriorityInt);
        out.writeObject(m_propCreationDate);
        out.writeShort(m_propStatus);
        out.writeLong(m_compiledObject.getId().getPrimaryId());
        // Parent and spawner are written as primary ids, or -1 when absent, together with a flag
        // telling whether the parent is persistent, so they can be looked up again after reading.
        out.writeLong(m_parentProcess == null ? -1 : m_parentProcess.getId().getPrimaryId());
    	final boolean isPersistedParent = m_parentProcess != null &&
				m_parentProcess.getId().getExecMode() == PmExecMode.PERSISTENT;
		out.writeBoolean(isPersistedParent);
        out.writeLong(m_spawner == null ? -1 : m_spawner.getId().getPrimaryId());
        out.writeObject(m_tasks);
        out.writeObject(m_links);
        out.writeObject(m_tokens);
        out.writeObject(m_independentSubProcIds);
        out.writeObject(m_processWork);
    }

    /**
     * The manager is replaced on every call, but everything else runs only once after each
     * readObject. The helper must be set first because the definition is resolved from its cache.
     * The spawner is looked up only when the parent is found. Tasks, links and tokens are
     * finalized against this process before the attributes are merged, and the process work is
     * finalized last.
     */
    public void finalizeDeserialization(PmContext context, ImrHelper helper, ImrProcessManager manager)
    {
        m_manager = manager;
        if (m_pendingFinalize) {
            m_pendingFinalize = false;
            m_helper = helper;
            m_compiledObject = m_helper.getDefCache().getDefinition(m_defProcessId);

            if (m_parentProcessId != null) {
            	final PmObjectFinder finder = context.getObjectFinder();
            	final PmExecMode execMode = m_isParentPersisted ? PmExecMode.PERSISTENT : PmExecMode.IN_MEMORY;
            	m_parentProcess = (PmProcessInstance) finder.findProcess(execMode, m_parentProcessId);
            	if (m_parentProcess != null) {
            		if (m_spawnerId != null) { 
            			m_spawner = finder.findTask(execMode, m_parentProcessId, m_spawnerId);
            		}
            	}
            }

            for (ImrInstTask task : m_tasks) {
                task.finalizeDeserialization(context, this);
            }

            for (ImrInstLink link : m_links) {
                link.finalizeDeserialization(context, this);
            }

            if (m_tokens != null) {
                for (ImrInstToken token : m_tokens) {
                    token.finalizeDeserialization(this);
                }
            }
            coalesceAttrs(context);
            m_processWork.finalizeDeserialization(m_helper, m_manager);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Marks the instance so the next finalizeDeserialization does the full restore. Until then
        // the helper, definition, parent and spawner stay unresolved.
        m_pendingFinalize = true;
        m_ownerModuleId = in.readLong();
        m_propPriorityInt = in.readShort();
        // The enum forms of both priorities are rebuilt from the stored codes with
        // nearestFromCode, and an override code of -1 becomes null.
        m_propPriority = PmPriority.nearestFromCode((short) m_propPriorityInt);
        final short ovPriorityCode = in.readShort();
        m_propOvPriorityInt = ovPriorityCode == -1 ? null : (int) ovPriorityCode;
        m_propOvPriority = ovPriorityCode == -1 ? null : PmPriority.nearestFromCode(ovPriorityCode);
        m_propCreationDate = (Date) in.readObject();
        m_propStatus = in.readShort();
        m_defProcessId = in.readLong();
        final long ppId = in.readLong();
        m_parentProcessId = ppId == -1 ? null : ppId;
        m_isParentPersisted = in.readBoolean();
        final long spId = in.readLong();
        m_spawnerId = spId == -1 ? null : spId;
        m_tasks = (List<ImrInstTask>) in.readObject();
        m_links = (List<ImrInstLink>) in.readObject();
        m_tokens = (List<ImrInstToken>) in.readObject();
        m_independentSubProcIds = (List<Long>) in.readObject();
        // Counters resume at size minus one so new ids continue from the list ends. For example,
        // after reading 4 tasks the counter is 3, and the next copyTask gets id 4 at index 4.
        m_taskIdCtr = new AtomicInteger(m_tasks.size() - 1);
        m_linkIdCtr = new AtomicInteger(m_links.size() - 1);
        m_processWork = (ImrProcessWork) in.readObject();
    }
    
    
    // Work unit methods not supported by in-memory processes
    public boolean truncate(PmContext context){
    	throw new UnsupportedOperationException();
    }
    public boolean isTruncated(PmContext context){
    	throw new UnsupportedOperationException();
    }	
    public boolean isPagedOut()
    {
    	return false;
    }

    /**
     * Delegates to the process work, so an inline sub-process reports the work it shares with its
     * parent.
     */
    @Override
    public boolean hasWork()
    {
        return m_processWork.hasWorkItems();
    }
    
    public Date lastWorkedOn(PmContext context)
    {
    	return m_lastWorkedOn;
    }
    public void reschedule(PmContext context){
    }

	public void pause(PmContext context, PmTask task) {
		// no-op
	}

	public void unpause(PmContext context) {
		// no-op
	}

	@Override
	public PmTask getPausedTaskParent(PmContext context) {
		return null;
	}

    /**
     * Returns only the independent sub-processes still found in memory; inline ones held in
     * m_inlineSubProcs are left out.
     */
    public List<PmProcessInstance> getSubProcesses(PmContext context)
    {
        final List<PmProcessInstance> subProcesses = new ArrayList<PmProcessInstance>(m_independentSubProcIds.size());
        final PmObjectFinder finder = context.getObjectFinder();

        for (Long id : m_independentSubProcIds) {
            final PmProcessInstance process = (PmProcessInstance) finder.findProcess(PmExecMode.IN_MEMORY, id);
            if (process != null) { // ignore if sub-process is no longer in memory
            	subProcesses.add(process);
            }
        }

        return subProcesses;    	
    }

    public PmTask createTokenizedTask(PmContext context, PmTask tokenizedSibling, PmTask taskToTokenize) {
    	return findOrCreateTokenizedTask(context, tokenizedSibling, taskToTokenize);    	
    }

    /**
     * Returns this instance's indexed attributes, filtered by the given data type.
     */
    public List<PmAttribute> getAllIndexedAttributes(PmContext context, DataType specificDataType) {
    	return getAttributes(context, new PmFilterIndexedAttrsByDataType(specificDataType));
    }
    
    @Deprecated
	public PmProcessInstance createInlineSubProcess(PmContext context,
			PmProcessDefinition processDef, String name, PmTask spawner)
	{
        return createInlineSubProcess(context, processDef, name, spawner, false);
    }

    @Deprecated
	public PmProcessInstance createSubProcess(PmContext context,
			PmExecMode execMode, PmModule ownerModule,
			PmProcessDefinition processDef, String name, PmTask spawner)
	{
        // The owner module is inherited only when the given module's id equals this process's
        // owner module id; a null module means no inheritance.
        boolean inherit = ownerModule != null && ownerModule.getId().getPrimaryId() == m_ownerModuleId;
        return createSubProcess(context, execMode, processDef, name, spawner, inherit);
	}

    @Deprecated
	public PmProcessInstance createSubProcess(PmContext context,
			PmExecMode execMode, PmProcessDefinition processDef, String name)
	{
        return createSubProcess(context, execMode, processDef, name, null, false);
	}

    @Deprecated
	public PmProcessInstance createSubProcess(PmContext context,
			PmExecMode execMode, PmProcessDefinition processDef, String name,
			boolean inline)
	{
        // The inline path takes the four-argument overload, so the owner module is never inherited
        // here.
        if(inline) {
        	return createInlineSubProcess(context, processDef, name, null);
        }
        return createSubProcess(context, execMode, processDef, name);
	}

    @Deprecated
	public PmProcessInstance createSubProcess(PmContext context,
			PmExecMode execMode, PmModule ownerModule,
			PmProcessDefinition processDef, String name, boolean inline)
	{
        // Same owner module rule as above, with a null spawner on both paths.
        boolean inherit = ownerModule != null && ownerModule.getId().getPrimaryId() == m_ownerModuleId;
        if(inline) {
        	return createInlineSubProcess(context, processDef, name, null, inherit);
        }
        return createSubProcess(context, execMode, processDef, name, null, inherit);
    }
}
