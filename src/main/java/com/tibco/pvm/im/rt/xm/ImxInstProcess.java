/*
 * Holds the run-time state of one process instance: its compiled definition, a root task, maps of
 * tasks and links keyed by int id, priority and lifecycle status, and lists of inline and spawned
 * sub-processes. Lifecycle actions and model events are checked here and then passed to the
 * process work reached through m_processInfo, which runs them; status changes come back through
 * setLifeCycleStatus. For paging, pageOutData moves the attributes of the process and its root
 * task into a PageOutData, and pageInData puts them back, with PAGING_LOCK guarding the paging
 * flags. writeObject and readObject use a versioned stream layout that rebuilds ids, module
 * references, tasks, links and inline sub-processes, and they mark the instance as restored from a
 * checkpoint.
 */
package com.tibco.pvm.im.rt.xm;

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
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.behavior.handler.PmLifeCycleHandler;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.exceptions.PmBulkLifeCycleException;
import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.PmProcessInfo;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.filters.PmFilterIndexedAttrsByDataType;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.api.util.ImCheckpointable;
import com.tibco.pvm.im.rt.xm.util.ImxAttrHolder;
import com.tibco.pvm.im.rt.xm.util.ImxWuId;
import com.tibco.pvm.im.rt.xm.util.IntHashMap;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessS11nCtx;
import com.tibco.pvm.im.rt.xm.util.work.ImxProcessWork;
import com.tibco.pvm.im.services.paging.ImPageable;
import com.tibco.pvm.im.services.paging.ImPagedDataProvider;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.impl.event.IpmLifeCycleEventFactory;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.api.util.lifecycle.IpmLifeCycleDelagator;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkHolder;
import com.tibco.pvm.infra.support.work.impl.IpmLifeCycleValidator;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@SuppressWarnings("serial")
public class ImxInstProcess extends ImxInstWorkUnit
        implements PmProcessInstance, ImCheckpointable, ImPageable, IpmLifeCycleDelagator, WorkHolder {

    private static final long serialVersionUID = 1L;

    /**
     * Compiled definition, also returned as the prototype. In stream version 2 it is saved by
     * module name, module version and definition name rather than by id.
     */
    private IpmCompiledProcess m_definition;

    /**
     * Built from the definition's first task in the constructor and also stored in m_taskMap.
     * readObject restores it as the map entry under key 0.
     */
    private ImxInstTask m_rootTask;

    /**
     * Source of the process work and of the instance creator used throughout. Inline sub-processes
     * are created with this same object, and after deserialisation they take the shared proxy
     * instead.
     */
    ImxProcessInfo m_processInfo;

    /**
     * Saved and restored with the process by writeObject and readObject.
     */
    int m_ctrlIdGen;

    private Date m_propCreationDate;

    /**
     * Lifecycle status code. START sets it to 50 at once. allSubProcessesInFinalStatus and
     * setLifeCycleStatus treat 500 and above as final.
     */
    private short m_propStatus = 0;

    private PmPriority m_propPriority;

    /**
     * Kept in step with m_propPriority. The int can hold an in-range code that matches no enum
     * value, while the enum field then holds the nearest value.
     */
    private int m_propPriorityInt;

    private short m_tag;

    private PmPriority m_propOvPriority;

    /**
     * Null means no override. The stream stores -1 for that case.
     */
    private Integer m_propOvPriorityInt;

    private String m_propName;

    private PmModule m_ownerModule;

    private boolean m_isInline;

    /**
     * Both lists stay null until the first sub-process of their kind is created, and are then
     * synchronized lists. Only the inline list is written by writeObject.
     */
    private List<ImxInstProcess> m_inlineSubProcs;
    private List<ImxInstProcess> m_spawnedSubProcs;

    private ImxInstProcess m_parentProcess;

    /**
     * Task of the parent process that spawned this one, or null. It is saved by id and resolved
     * against the parent in readObject.
     */
    private ImxInstTask m_spawner;

    /**
     * Keyed by each control's primary id cast to int. The root task is added by the constructor.
     */
    private IntHashMap<ImxInstTask> m_taskMap = new IntHashMap<ImxInstTask>();
    private IntHashMap<ImxInstLink> m_linkMap = new IntHashMap<ImxInstLink>();

    /**
     * Set by checkpointed() and by readObject. When set, delete removes the checkpoint (unless
     * retained) and a final status triggers processFinalized.
     */
    private boolean m_beenCheckpointed;

    /**
     * Stays true once the process has been paged out once, even after it is paged back in.
     */
    private boolean m_beenPaged;

    /**
     * True from a page-out until a successful page-in. A second page-out while it is true writes
     * nothing.
     */
    private boolean m_pagedOut;

    /**
     * Saved by name, with an empty string for none, and looked up again by name on the local
     * engine.
     */
    private PmResource m_depResource;

    private boolean m_restartedFromCheckpoint;

    /**
     * Null while work is running and stamped when it stops, so lastWorkedOn returns null during
     * work.
     */
    private Date m_lastWorkedOn;

    private final Object PAGING_LOCK = new Object();

    /**
     * Guarded by PAGING_LOCK in the accessors. The value 11 makes isPagedOut and isPagingOut
     * report true, and both page operations reset it to 0.
     */
    private int m_pagingStatus;

    /**
     * When set, delete leaves this process's checkpoint in place.
     */
    private boolean m_retained;

    /**
     * Plain property with a getter and setter. It is separate from the stream format version that
     * readObject reads into a local variable.
     */
    private int version;

    /**
     * The id combines compResId, the definition's primary id, the owner module's primary id and
     * the given primaryId. Details, traits and priority start as copies of the definition's
     * values, and the creation date is the moment of construction.
     */
    public ImxInstProcess(ImxProcessInfo processInfo, IpmCompiledProcess definition, PmModule ownerModule,
            long primaryId, boolean inline, String compResId) {
        m_propCreationDate = new Date();
        m_processInfo = processInfo;
        m_definition = definition;
        m_ownerModule = ownerModule;

        long ownerId = ownerModule.getId().getPrimaryId();
        m_id = new ImxWuId(compResId, definition.getId().getPrimaryId(), ownerId, primaryId);

        m_details = m_definition.getDetails();
        m_propTraits = m_definition.getTraits();

        m_propPriority = m_definition.getPriority();
        m_propPriorityInt = m_definition.getPriorityInt();

        m_isInline = inline;

        // The root task has to be in m_taskMap so that getTask, the control queries and
        // writeObject all see it.
        m_rootTask = new ImxInstRootTask(m_definition.getTask(0), this);
        addTask(m_rootTask);
    }

    public ImxProcessWork getProcessWork() {
        return m_processInfo.getProcessWork();
    }

    @Override
    protected IpmCompiledProcess getPrototype() {
        return m_definition;
    }

    @Override
    public PmObjectSpace getObjectSpace() {
        return PmObjectSpace.PROCESS;
    }

    @Override
    public PmProcess getProcess(PmContext context) {
        return this;
    }

    @Override
    ImxInstProcess getInstProcess() {
        return this;
    }

    /**
     * Returns null when no task has that id.
     */
    public ImxInstTask getTask(int id) {
        return m_taskMap.get(id);
    }

    void addTask(ImxInstTask task) {
        // The key is the primary id narrowed to int, matching the lookups in getTask(PmContext,
        // long) and readObject.
        m_taskMap.put((int) task.getPrimaryId(), task);
    }

    void removeTask(int id) {
        m_taskMap.remove(id);
    }

    public ImxInstLink getLink(int id) {
        return m_linkMap.get(id);
    }

    void addLink(ImxInstLink link) {
        m_linkMap.put((int) link.getPrimaryId(), link);
    }

    void removeLink(int id) {
        m_linkMap.remove(id);
    }

    public String getName(PmContext context) {
        return m_propName;
    }

    public void setName(PmContext context, String name) {
        m_propName = name;
    }

    public PmProcess getPrototype(PmContext context) {
        return m_definition;
    }

    public PmProcessDefinition getDefinition(PmContext context) {
        return m_definition;
    }

    public short getLifeCycleStatus() {
        return m_propStatus;
    }

    public short getLifeCycleStatus(PmContext context) {
        return m_propStatus;
    }

    /**
     * Acts only when the status is strictly between 300 and 500. For example, a status of 400
     * builds an event with code 1000 that carries 400 as the previous status, while 300 or 500
     * returns at once. If immediate is set, the event runs through the process work on this
     * thread; otherwise it is queued at the event's own priority.
     */
    public void finalizeLifeCycle(PmContext context, boolean immediate) {
        final short status = m_propStatus;
        if (status <= 300 || status >= 500) {
            return;
        }

        IpmLifeCycleEvent event = IpmLifeCycleEventFactory.newEvent(1000, this, status, null);
        if (immediate) {
            m_processInfo.getProcessWork().invokeLifeCycleEvent(context, this, event);
        } else {
            m_processInfo.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event, event.getPriority(), 0,
                    false);
        }
    }

    /**
     * Same as finalizeLifeCycle(context, false): the event is always queued, never run inline.
     */
    public void finalizeLifeCycle(PmContext context) {
        final short status = m_propStatus;
        if (status <= 300 || status >= 500) {
            return;
        }

        IpmLifeCycleEvent event = IpmLifeCycleEventFactory.newEvent(1000, this, status, null);
        m_processInfo.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event, event.getPriority(), 0,
                false);
    }

    public PmPriority getPriority(PmContext context) {
        return m_propPriority;
    }

    /**
     * A null priority is rejected so that the int code can always be taken from the enum.
     */
    public void setPriority(PmContext context, PmPriority priority) {
        if (priority == null) {
            throw new NullPointerException("Priority cannot be null");
        } else {
            this.m_propPriority = priority;
            this.m_propPriorityInt = priority.toCode();
        }
    }

    /**
     * Accepts any exact enum code, or any value from the LOW code to the EXCEPTIONAL code
     * inclusive. A value inside that range that matches no enum is stored as given, and the enum
     * field becomes the nearest value to it. The lookup casts to short before comparing.
     */
    public void setPriorityInt(PmContext context, int priority) {
        PmPriority priorityEnum = PmPriority.fromCode((short) priority);
        if (priorityEnum == null) {
            if (priority < PmPriority.LOW.toCode() || priority > PmPriority.EXCEPTIONAL.toCode()) {
                throw new IllegalArgumentException(String.format(
                        "Priority %s invalid, value must be a valid enum value or must in this range [100-400]",
                        priority));
            }
        }
        this.m_propPriorityInt = priority;
        this.m_propPriority = PmPriority.nearestFromCode((short) priority);
    }

    public int getPriorityInt(PmContext context) {
        return this.m_propPriorityInt;
    }

    public PmPriority getOverridePriority(PmContext context) {
        return m_propOvPriority;
    }

    /**
     * Passing null clears both the enum form and the int form of the override.
     */
    public void setOverridePriority(PmContext context, PmPriority priority) {

        this.m_propOvPriority = priority;
        if (priority == null) {
            this.m_propOvPriorityInt = null;
        } else {
            this.m_propOvPriorityInt = (int) priority.toCode();
        }
    }

    @Override
    public Integer getOverridePriorityInt(PmContext context) {
        return this.m_propOvPriorityInt;
    }

    /**
     * Null clears both fields. A non-null value goes through the same check as setPriorityInt: an
     * exact enum code, or a value inside the LOW to EXCEPTIONAL range.
     */
    @Override
    public void setOverridePriorityInt(PmContext context, Integer priority) {
        if (priority == null) {
            this.m_propOvPriority = null;
            this.m_propOvPriorityInt = priority;
        } else {
            PmPriority priorityEnum = PmPriority.fromCode(priority.shortValue());
            if (priorityEnum == null) {
                if (priority.intValue() < PmPriority.LOW.toCode()
                        || priority.intValue() > PmPriority.EXCEPTIONAL.toCode()) {
                    throw new IllegalArgumentException(String.format(
                            "Priority %s invalid, value must be a valid enum value or must in this range [100-400]",
                            priority));
                }
            }
            this.m_propOvPriorityInt = priority;
            this.m_propOvPriority = PmPriority.nearestFromCode(priority.shortValue());
        }
    }

    public Date getCreationDate(PmContext context) {
        return m_propCreationDate;
    }

    @Override
    public PmTask getRootTask(PmContext context) {
        return m_rootTask;
    }

    /**
     * A null tag returns every task. Otherwise the tag is compared with equals against each task's
     * tag. The order is the iteration order of the map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PmTask> getTasks(PmContext context, Short tag) {
        List<PmTask> tasks = new ArrayList<PmTask>();

        Collection<ImxInstTask> allTasks = this.m_taskMap.values();
        for (ImxInstTask task : allTasks) {
            if (tag == null || tag.equals(task.getTag(context))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    public List<PmLink> getLinks(PmContext context, Short tag) {
        throw new UnsupportedOperationException();
    }


    /**
     * Only PmTask, PmLink or PmControl may be asked for; PmControl returns matching tasks followed
     * by matching links. A single state matches by equality, and two states form an open range:
     * for the pair 100 and 300, a control in state 200 matches but one in 100 or 300 does not. Any
     * other number of states is rejected.
     */
    public <T extends PmControl> List<T> getControlsByState(PmContext context, Class<T> controlClass, Short... state) {
        if (controlClass == null) {
            throw new NullPointerException("Control class cannot be null");
        }
        if (controlClass == PmLink.class || controlClass == PmControl.class || controlClass == PmTask.class) {
            // OK
        } else {
            throw new IllegalArgumentException(String.format("Invalid control class: %s", controlClass));
        }

        if (state.length < 1 || state.length > 2) {
            throw new IllegalArgumentException("State must be either a single value or a range (2 values)");
        }

        boolean eq = (state.length == 1);

        List<T> controls = new ArrayList<T>();

        if (controlClass == PmTask.class || controlClass == PmControl.class) {
            Collection<ImxInstTask> tasks = m_taskMap.values();
            for (ImxInstTask task : tasks) {
                short taskState = task.getState(context);
                if (eq) {
                    if (taskState == state[0]) {
                        controls.add((T) task);
                    }
                } else {
                    if (taskState > state[0] && taskState < state[1]) {
                        controls.add((T) task);
                    }
                }
            }
        }

        if (controlClass == PmLink.class || controlClass == PmControl.class) {
            Collection<ImxInstLink> links = m_linkMap.values();
            for (ImxInstLink link : links) {
                short linkState = link.getState(context);
                if (eq) {
                    if (linkState == state[0]) {
                        controls.add((T) link);
                    }
                } else {
                    if (linkState > state[0] && linkState < state[1]) {
                        controls.add((T) link);
                    }
                }
            }
        }
        return controls;
    }

    public <T extends PmControl> List<T> getAllInstancesOfDefinitionControl(PmContext context, T defControl) {
        // TODO: Implement
        return null;
    }

    /**
     * Checks that the definition and name are present and that the name is not empty. A spawner
     * counts as belonging to this process when its owner id equals this process's primary id. The
     * new instance is built by the instance creator with this process's own process info, linked
     * to this parent and spawner, and added to the inline list.
     */
    @Override
    public PmProcessInstance createInlineSubProcess(PmContext context, PmProcessDefinition definition, String name,
            PmTask spawner, boolean inheritOwnerModule) {
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        if (spawner != null && spawner.getId().getOwnerId() != this.getId().getPrimaryId()) {
            throw new IllegalArgumentException("Spawner task has to be a child of this process");
        }

        if (this.m_inlineSubProcs == null) {
            m_inlineSubProcs = Collections.synchronizedList(new ArrayList<ImxInstProcess>());
        }

        // When the owner module is not inherited, null is passed to the instance creator.
        PmModule ownerModule = inheritOwnerModule ? this.m_ownerModule : null;
        ImxInstProcess subProcess = (ImxInstProcess) this.m_processInfo.getInstanceCreator().createInstance(context,
                ownerModule, definition, name, this.m_processInfo);

        subProcess.m_parentProcess = this;
        // The spawner must be an ImxInstTask, or this cast fails. A null spawner is allowed.
        subProcess.m_spawner = (ImxInstTask) spawner;
        
        this.m_inlineSubProcs.add(subProcess);
        return subProcess;
    }
    
    /**
     * Null arguments and an empty name are rejected first. Then any execution mode other than
     * IN_MEMORY raises a model exception, and finally the spawner must belong to this process.
     * Unlike the inline case, the instance creator is not given this process's info.
     */
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition,
            String name, PmTask spawner, boolean inheritOwnerModule) {
        if (execMode == null) {
            throw new NullPointerException("ExecMode cannot be null");
        }
        if (definition == null) {
            throw new NullPointerException("Definition cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        if (execMode != PmExecMode.IN_MEMORY) {
            throw new PmModelException(102305, null, null, null);
        }

        if (spawner != null && spawner.getId().getOwnerId() != this.getId().getPrimaryId()) {
            throw new IllegalArgumentException("Spawner task has to be a child of this process");
        }

        PmModule ownerModule = inheritOwnerModule ? this.m_ownerModule : null;

        if (this.m_spawnedSubProcs == null) {
            m_spawnedSubProcs = Collections.synchronizedList(new ArrayList<ImxInstProcess>());
        }

        ImxInstProcess subProcess = (ImxInstProcess) this.m_processInfo.getInstanceCreator().createInstance(context,
                ownerModule, definition, name);
        subProcess.m_parentProcess = this;
        subProcess.m_spawner = (ImxInstTask) spawner;
        this.m_spawnedSubProcs.add(subProcess);

        return subProcess;
    }

    @Override
    public PmTask getSpawner(PmContext context) {
        return this.m_spawner;
    }

    /**
     * Returns a new list with the inline sub-processes first and the spawned ones after. Changing
     * the returned list does not affect this process.
     */
    @SuppressWarnings("unchecked")
    @Override
    @Deprecated
    public List<PmProcessInstance> getSubProcesses(PmContext context) {
        List<ImxInstProcess> subProcs = new ArrayList<ImxInstProcess>();

        if (this.m_inlineSubProcs != null) {
            subProcs.addAll(m_inlineSubProcs);
        }
        if (this.m_spawnedSubProcs != null) {
            subProcs.addAll(m_spawnedSubProcs);
        }


        return (List<PmProcessInstance>) (List<?>) subProcs;
    }

    /**
     * A null type gives the same fresh combined list as the deprecated overload. INLINE and
     * INDEPENDENT instead return read-only views over the live lists, so later additions show up
     * in them. An empty list stands in when a list was never created.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PmProcessInstance> getSubProcesses(PmContext context, SubProcessType type) {
        if (type == null) {
            List<ImxInstProcess> subProcs = new ArrayList<ImxInstProcess>();

            if (this.m_inlineSubProcs != null) {
                subProcs.addAll(m_inlineSubProcs);
            }
            if (this.m_spawnedSubProcs != null) {
                subProcs.addAll(m_spawnedSubProcs);
            }


            return (List<PmProcessInstance>) (List<?>) subProcs;
        }

        List<?> subProcs;
        switch (type) {
        case INLINE:
            subProcs = (m_inlineSubProcs == null) ?
                    Collections.emptyList() :
                    Collections.unmodifiableList(m_inlineSubProcs);
            break;
        case INDEPENDENT:
            subProcs = (m_spawnedSubProcs == null) ?
                    Collections.emptyList() :
                    Collections.unmodifiableList(m_spawnedSubProcs);
            break;
        default:
            subProcs = Collections.emptyList();
        }

        return (List<PmProcessInstance>) subProcs;
    }

    /**
     * Builds one PmProcessInfo for each sub-process returned by getSubProcesses with a null type,
     * keeping the same order.
     */
    @Override
    public List<PmProcessInfo> getInfoOnSubProcesses(PmContext context, PmExecMode ignoreExecMode) {
        List<PmProcessInstance> instances = getSubProcesses(context, null);
        List<PmProcessInfo> infos = new ArrayList<PmProcessInfo>(instances.size());
        for (PmProcessInstance instance : instances) {
            infos.add(new PmProcessInfo(context, instance));
        }
        return infos;
    }

    /**
     * PERSISTENT mode is rejected. Otherwise the result is true when there are no sub-processes,
     * and false at the first sub-process whose status is below 500. For example, statuses 500 and
     * 600 give true, while 499 and 600 give false.
     */
    @Override
    public boolean allSubProcessesInFinalStatus(PmContext context, PmExecMode ignoreExecMode) {
        if (ignoreExecMode == PmExecMode.PERSISTENT) {
            throw new PmModelException(102305, null, null, null);
        }
        List<PmProcessInstance> instances = getSubProcesses(context, null);
        for (PmProcessInstance instance : instances) {
            if (instance.getLifeCycleStatus(context) < 500) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no URIs the action goes to every sub-process. With URIs, each one is resolved and
     * unknown ones are skipped, but a URI that names a non-process or someone else's sub-process
     * throws straight away. Failures of the action itself are collected, so one failure does not
     * stop the rest, and all of them are reported at the end. For example, two failures with no
     * URIs produce a bulk exception holding both.
     */
    @Override
    public void scheduleSubProcessLifeCycleAction(PmContext context, PmLifeCycle.Action lifeCycleAction,
            Object actionData, String... uris) {
        List<PmLifeCycleException> exceptions = new ArrayList<PmLifeCycleException>();
        if (uris == null || uris.length == 0) {
            List<PmProcessInstance> subProcesses = getSubProcesses(context, null);
            for (PmProcessInstance subProcess : subProcesses) {
                applySubProcessLifeCycleAction(context, subProcess, lifeCycleAction, actionData, exceptions);
            }
        } else {
            for (String uri : uris) {
                PmProcessInstance subProcess = findSubProcess(context, uri, true);
                applySubProcessLifeCycleAction(context, subProcess, lifeCycleAction, actionData, exceptions);
            }
        }
        if (!exceptions.isEmpty()) {
            if (exceptions.size() == 1 && uris != null && uris.length == 1) {
                // A single requested URI rethrows its own exception unwrapped.
                throw exceptions.get(0);
            } else {
                throw new PmBulkLifeCycleException(this, exceptions);
            }
        }
    }

    /**
     * An inline sub-process never receives SUSPEND, RESUME, HALT or CANCEL from here, although it
     * still receives every other action. An independent sub-process receives any action. A null
     * sub-process, meaning an unknown URI, is skipped.
     */
    private static void applySubProcessLifeCycleAction(PmContext context, PmProcessInstance subProcess,
            PmLifeCycle.Action lifeCycleAction, Object actionData, List<PmLifeCycleException> exceptions) {
        if (subProcess == null) {
            // ignore
            return;
        }
        try {
            if (!subProcess.isInline(context) || (lifeCycleAction != PmLifeCycle.Action.SUSPEND
                    && lifeCycleAction != PmLifeCycle.Action.RESUME
                    && lifeCycleAction != PmLifeCycle.Action.HALT && lifeCycleAction != PmLifeCycle.Action.CANCEL)) {
                subProcess.scheduleLifeCycleAction(context, lifeCycleAction, actionData);
            }
        } catch (PmLifeCycleException ex) {
            exceptions.add(ex);
        }
    }

    /**
     * The URI must be non-empty and must resolve, so an unknown URI raises a model exception
     * rather than being skipped. The event is built with this parent as its source and queued on
     * the sub-process at the given priority.
     */
    @Override
    public void scheduleSubProcessModelEvent(PmContext context, int eventCode, Object eventData, PmPriority priority,
            String uri) {
        PmJavaUtil.nonEmptyParam(uri, "uri");
        PmProcessInstance subProcess = findSubProcess(context, uri, false);
        PmModelEvent event = PmModelEventFactory.newEvent(eventCode, this, eventData);
        subProcess.scheduleModelEvent(context, event, priority);
    }

    /**
     * @param context
     * @param uri
     * @param ignoreNull Whether will ignore the null process.
     * @return The instance pointed by the uri.
     */
    private PmProcessInstance findSubProcess(PmContext context, String uri, boolean ignoreNull) {
        // The URI has to name a process instance that is not PERSISTENT and whose parent is this
        // very object, compared by identity. Otherwise IllegalArgumentException is thrown.
        PmObject obj = context.findObject(uri);
        if (obj == null) {
            if (ignoreNull) {
                return null;
            }
            throw new PmModelException(102002, null, null, null);
        }
        if (!(obj instanceof PmProcessInstance)) {
            throw new IllegalArgumentException("Specified URI is not a process");
        }
        PmProcessInstance proc = (PmProcessInstance) obj;
        if (proc.getId().getExecMode() == PmExecMode.PERSISTENT || proc.getParentProcess(context) != this) {
            throw new IllegalArgumentException("Specified URI is not a sub-process of this process");
        }
        return proc;
    }

    @Override
    public PmProcessInstance getParentProcess(PmContext context) {
        return this.m_parentProcess;
    }

    @Deprecated
    @Override
    public PmTask createTokenizedTask(PmContext context, PmTask tokenizedSibling, PmTask taskToTokenize) {
        throw new UnsupportedOperationException();
    }

    public boolean isInline(PmContext context) {
        return this.m_isInline;
    }

    public PmModule getOwnerModule(PmContext context) {
        return this.m_ownerModule;
    }

    /**
     * The long id is narrowed to int to match the keys in m_taskMap.
     */
    @Override
    public PmTask getTask(PmContext context, long id) {
        return this.getTask((int) id);
    }

    public void setDependentResource(PmContext context, PmResource resource) {
        this.m_depResource = resource;
    }

    public PmResource getDependentResource(PmContext context) {
        return this.m_depResource;
    }

    public void clearPendingEvents(PmContext context, PmTask task, Integer eventCode) {
        m_processInfo.getProcessWork().clearPendingEvents(context, task, eventCode);
    }

    public void setTokenData(PmContext context, PmToken token, Integer tokenData) {
        throw new UnsupportedOperationException();
    }

    public PmTask findOrCreateTokenizedTask(PmContext context, PmTask tokenizedSibling, PmTask taskToTokenize) {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks happen in a fixed order: a null action is rejected, the event is built, an action
     * that would leave the status unchanged is ignored, and the behaviour may refuse. A refusal or
     * an exception from the behaviour becomes a PmLifeCycleException with code 102503, and the
     * exception is kept as its cause. Only START changes state before scheduling. The event then
     * goes to the process work.
     */
    public void scheduleLifeCycleAction(PmContext context, PmLifeCycle.Action lifeCycleAction, Object eventData)
            throws PmLifeCycleException {
        if (lifeCycleAction == null) {
            throw new NullPointerException("LifeCycle Action cannot be null");
        }

        // The event records the status before any change below, so for START its previous status
        // is the old value and not 50.
        IpmLifeCycleEvent event = IpmLifeCycleEventFactory.newEvent(lifeCycleAction, this, this.m_propStatus,
                eventData);

        // Ignore lifecycle if the work unit is already in that state
        boolean alreadyInThisState = IpmLifeCycleValidator.validateLifeCycleEvent(context, this,
                event.getPreviousStatus(),
                event.getEventCode());
        if (alreadyInThisState) {
            Logger LOG = context.getSysContext().getLogger();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Ignored LifeCycle Event '%s' on Process: %s", event.getEventCode(),
                        getName(context)));
            }
            return;
        }

        // Ask behavior whether to proceed
        boolean accept = true;
        try {
            // A behaviour that is not a PmProcessBehavior fails this cast. The resulting exception
            // is caught below and wrapped like any other.
            accept = ((PmProcessBehavior) getObjectType(context).getBehavior()).acceptLifeCycleAction(context, this,
                    lifeCycleAction, eventData);
        } catch (Exception e) {
            throw new PmLifeCycleException(102503, new Object[] { lifeCycleAction }, e, this);
        }
        if (!accept) {
            throw new PmLifeCycleException(102503, new Object[] { lifeCycleAction }, null, this);
        }

        if (lifeCycleAction == PmLifeCycle.Action.START) {
            // Set the status right away instead of waiting on the worker.
            this.m_propStatus = 50;

            // Only top-level processes are reported as created. delete reports processDeleted for
            // the same set.
            if (m_parentProcess == null) {
                // Top-level processes counted
                m_processInfo.getInstanceCreator().processCreated(this);
            }
        }

        this.m_processInfo.getProcessWork().scheduleLifeCycleEvent(context, this, event);
    }

    /**
     * Accepts the same control classes as getControlsByState, and lists tasks before links. When
     * PmRegExUtil gives no pattern for namePattern, names are compared for exact equality;
     * otherwise each name is matched against the pattern.
     */
    public <T extends PmControl> List<T> getControlsByName(PmContext context, Class<T> controlClass,
            String namePattern) {

        PmJavaUtil.nonNullParam(controlClass, "controlClass");
        PmJavaUtil.nonEmptyParam(namePattern, "namePattern");

        if (controlClass == PmLink.class || controlClass == PmControl.class || controlClass == PmTask.class) {
            // OK
        } else {
            throw new IllegalArgumentException(String.format("Invalid control class: %s", controlClass));
        }
        Pattern regex = PmRegExUtil.createJavaPattern(namePattern);
        List<T> m_controls = new ArrayList<T>();

        if (controlClass == PmTask.class || controlClass == PmControl.class) {
            Collection<ImxInstTask> tasks = m_taskMap.values();
            for (ImxInstTask task : tasks) {
                String name = task.getName(context);
                if (regex == null) {
                    if (name.equals(namePattern)) {
                        m_controls.add((T) task);
                    }
                } else {
                    // matches() requires the whole name to fit the compiled pattern, not just a
                    // part of it.
                    Matcher matcher = regex.matcher(name);
                    if (matcher.matches()) {
                        m_controls.add((T) task);
                    }
                }
            }
        }

        if (controlClass == PmLink.class || controlClass == PmControl.class) {
            Collection<ImxInstLink> links = m_linkMap.values();
            for (ImxInstLink link : links) {
                String name = link.getName(context);
                if (regex == null) {
                    if (name.equals(namePattern)) {
                        m_controls.add((T) link);
                    }
                } else {
                    Matcher matcher = regex.matcher(name);
                    if (matcher.matches()) {
                        m_controls.add((T) link);
                    }
                }
            }
        }

        return m_controls;
    }

    /**
     * Runs the event on the calling thread through the process work and returns whatever that
     * gives back.
     */
    @Override
    public Object invokeModelEvent(PmContext context, PmModelEvent event) {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        return m_processInfo.getProcessWork().invokeModelEvent(context, this, event);
    }

    /**
     * Event code 60 is refused, as the exception message explains. A null priority defaults to
     * NORMAL, and the event is queued through the process work with that priority code.
     */
    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority, Boolean pause) {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        if (event.getEventCode() == 60) {
            throw new IllegalArgumentException("Only Engine can schedule UNPAUSE event");
        }

        m_processInfo.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event,
                (priority != null ? priority : PmPriority.NORMAL).toCode(), 0, false);
    }

    /**
     * Steps run in order: the process is unregistered from the instance creator, then either
     * detached from its parent or, if top-level, reported as deleted. Only non-inline processes
     * delete the process work; inline ones were given their parent's process info when they were
     * created. A checkpoint is removed only if one was made and retain was not called, and only
     * when a checkpoint service is present.
     */
    @Override
    public void delete(PmContext context) {
        Logger logger = context.getSysContext().getLogger();
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("Deleting Process: ").append(m_id.getURI()).toString());
        }

        m_processInfo.getInstanceCreator().unregisterProcess(this);

        if (this.m_parentProcess != null) {
            // The parent reference is cleared only after the parent has dropped this process from
            // its list.
            this.m_parentProcess.removeSubProcess(this);
            this.m_parentProcess = null;
        } else {
            this.m_processInfo.getInstanceCreator().processDeleted(this);
        }

        if (!this.m_isInline) {
            this.m_processInfo.getProcessWork().delete();
        }

        if (m_beenCheckpointed && !m_retained) {
            PmCheckpointService cpService = (PmCheckpointService) context
                    .getService("Checkpoint", PmCheckpointService.class);
            if (cpService != null) {
                cpService.removeCheckpoint(context, this);
            }
        }
    }

    /**
     * Chooses the list by the sub-process's own inline flag. A list that was never created is
     * ignored.
     */
    private void removeSubProcess(ImxInstProcess subProcess) {
        if (subProcess.m_isInline) {
            if (m_inlineSubProcs != null) {
                m_inlineSubProcs.remove(subProcess);
            }
        } else {
            if (m_spawnedSubProcs != null) {
                m_spawnedSubProcs.remove(subProcess);
            }
        }
    }

    /**
     * The status is always stored. A status of 500 or more triggers the checkpoint notice, while
     * 499 does not.
     */
    public void setLifeCycleStatus(PmContext context, short status) {
        this.m_propStatus = status;

        if (status >= 500) {
            // Notify the checkpoint service that the process has reached a final status.
            // Strategy: only proceeds for processes that have been checkpointed before.
            if (this.m_beenCheckpointed) {
                PmCheckpointService cpService = (PmCheckpointService) context
                        .getService("Checkpoint", PmCheckpointService.class);
                if (cpService != null) {
                    cpService.processFinalized(context, this);
                }
            }
        }
    }

    /**
     * Only a behaviour that implements PmLifeCycleHandler receives the event; for any other
     * behaviour the event is dropped.
     */
    @Override
    public void delegateLifeCycleEvent(PmContext context, PmLifeCycleEvent event) {
        PmBaseBehavior behavior = this.getObjectType(context).getBehavior();
        if (behavior instanceof PmLifeCycleHandler) {
            ((PmLifeCycleHandler) behavior).handleLifeCycleEvent(context, this, event);
        }
    }

    @Override
    public String toString() {
        return String.format("ImxInstProcess[%s]", m_id.getURI());
    }

    public boolean truncate(PmContext context) {
        throw new UnsupportedOperationException();
    }

    public boolean isTruncated(PmContext context) {
        return false;
    }

    @Override
    public Work getWork() {
        return m_processInfo.getProcessWork();
    }

    /**
     * Together with stopWorking, this makes lastWorkedOn return null while work runs and the stop
     * time afterwards.
     */
    @Override
    public void startWorking() {
        m_lastWorkedOn = null;
    }

    @Override
    public void stopWorking() {
        m_lastWorkedOn = new Date();

    }

    @Override
    public void reschedule(PmContext context) {
        m_processInfo.getProcessWork().rescheduleWork(context);
    }

    @Override
    public void pageInProcessScheduled() {
        m_processInfo.getInstanceCreator().processScheduled(this);
    }

    @Override
    public void released() {
        m_processInfo.getInstanceCreator().processReleased(this);
    }

    // PAUSE and UNPAUSE
    @Override
    public void pause(PmContext context, PmTask task) {
    }

    @Override
    public void unpause(PmContext context) {

    }

    @Override
    public PmTask getPausedTaskParent(PmContext context) {
        return null;
    }

    /**
     * Looks up the serializer registry bean by name on every call, so there is no cached copy to
     * keep up to date.
     */
    private static IpmSerializerRegistry getSerializerRegistry(PmContext context) {
        IpmBeanAccessor ba = IpmAccessorHelper.getBeanAccessor(context);
        return (IpmSerializerRegistry) ba.getBean("pvm-serializer-registry", IpmSerializerRegistry.class);
    }

    /**
     * Under PAGING_LOCK, only the process's own attributes and the root task's are taken from
     * their holders, serialised through the registry and wrapped in a PageOutData. Other tasks and
     * links are not touched here. Returns null if the process is already paged out, so the caller
     * can tell that nothing was produced.
     */
    @Override
    public Object pageOutData(PmContext context) {
        synchronized (PAGING_LOCK) {
            if (m_pagedOut) {
                return null;
            }

            // The flags are set before serialising, so a concurrent page-in that takes the lock
            // next sees the process as paged out.
            m_pagedOut = true;
            m_beenPaged = true;

            IpmSerializerRegistry s11nReg = getSerializerRegistry(context);
            List<IpmAttribute> processAttrs = m_attrHolder.pageOutAttrs();
            ImAttrUtil.serializeAttrs(context, this, s11nReg, processAttrs);

            List<IpmAttribute> rootTaskAttrs = m_rootTask.m_attrHolder.pageOutAttrs();
            ImAttrUtil.serializeAttrs(context, m_rootTask, s11nReg, rootTaskAttrs);
            PageOutData pgData = new PageOutData(processAttrs, rootTaskAttrs);

            m_pagingStatus = 0;

            return pgData;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean pageInData(PmContext context, ImPagedDataProvider pagedDataProvider) {
        // A page-in that overtook the page-out, which then skipped the write, finds the process
        // still in memory: its held work is rescheduled.
        if (!m_pagedOut) {
            setPagingStatus(0);
            return true;
        }

        Logger logger = context.getSysContext().getLogger();
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Looking for paged in data for process: %d", this.getProcessId()));
        }

        PageOutData pageOutData = null;
        int loop = 0;
        // The provider may not have the data yet, so this retries up to 15 times, 300 ms apart, or
        // about 4.5 seconds in all. The lock is released while sleeping, and an interrupt ends the
        // retries with the interrupt status kept.
        while (pageOutData == null && loop < 15) {
            // The lock is held only for the lookup, so a page-out or page-in on another thread can
            // run between attempts.
            synchronized (PAGING_LOCK) {
                pageOutData = (PageOutData) pagedDataProvider.getPagedData(this);
            }
            if (pageOutData == null) {
                loop++;
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // After the retries run out, the error is logged and the process stays paged out.
        if (pageOutData == null) {
            logger.error(new StringBuilder("Paging: Retry mechanism could not find paged-in job for processId: ")
                    .append(this.getId().getPrimaryId()).toString());
            return false;
        }

        // For both the process and the root task, the values are deserialised before the holders
        // take them back, matching the reverse of pageOutData.
        synchronized (PAGING_LOCK) {
            IpmSerializerRegistry s11nReg = getSerializerRegistry(context);
            ImAttrUtil.deserializeAttrs(context, this, s11nReg, pageOutData.processAttrs);

            m_attrHolder.pageInAttrs(pageOutData.processAttrs);
            ImAttrUtil.deserializeAttrs(context, m_rootTask, s11nReg, pageOutData.rootAttrs);

            m_rootTask.m_attrHolder.pageInAttrs(pageOutData.rootAttrs);

            // The provider is told only after both attribute sets are restored, and only then are
            // the flag and status cleared.
            pagedDataProvider.markedPagedIn(this);

            m_pagingStatus = 0;
            m_pagedOut = false;

            return true;
        }
    }

    /**
     * Unlike the provider overload, this one returns false when the process is not paged out. The
     * data must be the PageOutData produced by pageOutData, or the cast fails. The provider is not
     * notified here.
     */
    @Override
    public boolean pageInData(PmContext context, Object pagedData) {
        synchronized (PAGING_LOCK) {
            if (!m_pagedOut) {
                return false;
            }

            PageOutData pageOutData = (PageOutData) pagedData;

            IpmSerializerRegistry s11nReg = getSerializerRegistry(context);
            ImAttrUtil.deserializeAttrs(context, this, s11nReg, pageOutData.processAttrs);

            m_attrHolder.pageInAttrs(pageOutData.processAttrs);
            ImAttrUtil.deserializeAttrs(context, m_rootTask, s11nReg, pageOutData.rootAttrs);

            m_rootTask.m_attrHolder.pageInAttrs(pageOutData.rootAttrs);

            m_pagingStatus = 0;
            m_pagedOut = false;

            return true;
        }
    }

    @Override
    public boolean hasBeenPagedOut() {
        return m_beenPaged;
    }

    /**
     * A page-out in progress, shown by status 11, already counts as paged out.
     */
    @Override
    public boolean isPagedOut() {
        if (m_pagedOut
                || m_pagingStatus == 11) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isPagingOut() {
        if (m_pagingStatus == 11) {
            return true;
        }

        return false;
    }

    @Override
    public boolean hasWork() {
        return this.m_processInfo.getProcessWork().hasWorkItems();
    }

    @Override
    public int getPagingStatus() {
        synchronized (PAGING_LOCK) {
            return m_pagingStatus;
        }
    }

    /**
     * Returns whether the value changed. For example, going from 0 to 11 gives true, and setting
     * 11 again gives false.
     */
    @Override
    public boolean setPagingStatus(int pagingStatus) {
        synchronized (PAGING_LOCK) {
            boolean changed = (m_pagingStatus == pagingStatus ? false : true);

            m_pagingStatus = pagingStatus;

            return changed;
        }
    }

    @Override
    public Date lastWorkedOn(PmContext context) {
        return m_lastWorkedOn;
    }

    /**
     * Once set, delete and final statuses involve the checkpoint service.
     */
    @Override
    public void checkpointed() {
        m_beenCheckpointed = true;
    }

    @Override
    public boolean hasBeenCheckpointed() {
        return m_beenCheckpointed;
    }

    @Override
    public boolean restartedFromCheckpoint() {
        return m_restartedFromCheckpoint;
    }

    @Override
    public void retain() {
        m_retained = true;
    }

    @Override
    public boolean retained() {
        return m_retained;
    }

    public long getProcessId() {
        return this.m_id.getPrimaryId();
    }

    void setParentProcess(ImxInstProcess parentProcess) {
        m_parentProcess = parentProcess;
    }

    /**
     * Writes the stream in version 2 layout, and every write must stay in the same order as the
     * version 2 reads in readObject. The serialization context is created by the outermost object
     * and reused by the nested tasks, links and sub-processes. Missing parent, spawner, traits,
     * dates and override priority are written as -1, and a missing dependent resource as an empty
     * string.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeShort(2);
        PmObjectOutputStream pmoos = PmSerializationUtil.getOOS(oos);

        PmContext context = pmoos.getContext();

        ImxProcessS11nCtx s11nCtx = (ImxProcessS11nCtx) pmoos.getSerializationCtx();
        if (s11nCtx == null) {
            s11nCtx = new ImxProcessS11nCtx(context, this);
            pmoos.setSerializationCtx(s11nCtx);
        }

        // The definition is saved by module name, module version and definition name, so
        // readObject can find it through the module manager.
        oos.writeUTF(this.m_definition.getModule(context).getName(context));
        oos.writeInt(this.m_definition.getModule(context).getVersion(context));
        oos.writeUTF(this.m_definition.getName());

        oos.writeLong(this.m_id.getPrimaryId());
        oos.writeLong(m_parentProcess == null ? -1 : m_parentProcess.getId().getPrimaryId());
        // readObject reads this boolean and discards it.
        oos.writeBoolean(false);
        oos.writeLong(m_spawner == null ? -1 : m_spawner.getId().getPrimaryId());
        oos.writeInt(m_details);
        oos.writeInt(m_propTraits == null ? -1 : m_propTraits.intValue());
        oos.writeLong(m_propStartDate == null ? -1 : m_propStartDate.getTime());
        oos.writeLong(m_propCompletionDate == null ? -1 : m_propCompletionDate.getTime());
        oos.writeShort(m_propState);

        // Attribute values go through the serializer registry before the holder itself is written.
        ImAttrUtil.serializeAttrs(context, this, s11nCtx.getSerializerRegistry(), m_attrHolder.getAttrMap());
        oos.writeObject(m_attrHolder);

        oos.writeLong(m_propCreationDate.getTime());
        oos.writeShort(m_propStatus);
        // The int priority is written as a short, so only its low 16 bits are kept.
        oos.writeShort(m_propPriorityInt);
        oos.writeShort(m_propOvPriorityInt == null ? -1 : m_propOvPriorityInt.intValue());
        oos.writeUTF(m_propName);
        oos.writeUTF(m_ownerModule.getName(context));
        oos.writeInt(m_ownerModule.getVersion(context));
        oos.writeUTF(m_depResource == null ? "" : m_depResource.getName(context));
        oos.writeInt(m_ctrlIdGen);
        oos.writeBoolean(m_isInline);

        // Each count comes before its entries so readObject knows how many objects to read. Tasks
        // come first, then links, then inline sub-processes.
        int size = m_taskMap.size();
        oos.writeInt(size);
        Collection<ImxInstTask> taskVals = m_taskMap.values();
        for (ImxInstTask taskVal : taskVals) {
            oos.writeObject(taskVal);
        }

        size = m_linkMap.size();
        oos.writeInt(size);
        Collection<ImxInstLink> linkVals = m_linkMap.values();
        for (ImxInstLink linkVal : linkVals) {
            oos.writeObject(linkVal);
        }

        // Spawned sub-processes are not written; only inline ones travel with their parent.
        if (m_inlineSubProcs != null) {
            oos.writeInt(m_inlineSubProcs.size());
            for (ImxInstProcess subProc : m_inlineSubProcs) {
                oos.writeObject(subProc);
            }
        } else {
            oos.writeInt(0);
        }

        oos.writeObject(m_processInfo);
    }

    /**
     * The leading short selects the layout: version 1 finds the definition, owner module and
     * resource by id through the object finder, and any other version finds them by name. The
     * outermost object creates the deserialisation context, nested ones push themselves onto it,
     * and each pops itself at the end. The local version is separate from the field of the same
     * name.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int version = ois.readShort();
        PmObjectInputStream pmois = PmSerializationUtil.getOIS(ois);

        PmContext context = pmois.getContext();
        PmObjectFinder of = pmois.getContext().getObjectFinder();
        // The URI prefix becomes the first part of the rebuilt id.
        String compResId = of.getUriPrefix();

        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) pmois.getDeserializationCtx();
        if (dsCtx == null) {
            dsCtx = new ImxProcessDsCtx(context, this);
            pmois.setDeserializationCtx(dsCtx);
        } else {
            dsCtx.pushWorkingObject(this);
        }

        long processId;
        // Version 1 stores the definition id and process id followed by one more long, which is
        // skipped. It holds no parent or spawner data.
        if (version == 1) {
            long definitionId = ois.readLong();
            m_definition = (IpmCompiledProcess) of.findProcess(null, definitionId);

            processId = ois.readLong();
            ois.readLong();
        } else {
            PmModuleManager moduleMgr = (PmModuleManager) context.getSession().getModuleManager();

            String moduleName = ois.readUTF();
            int moduleVersion = ois.readInt();
            PmModule module = moduleMgr.getModule(context, moduleName, moduleVersion);

            String defName = ois.readUTF();
            m_definition = (IpmCompiledProcess) module.getPrototype(context).getDefinition(context, defName);

            processId = ois.readLong();
            long parentId = ois.readLong();
            ois.readBoolean();
            long spawnerTaskId = ois.readLong();

            // The parent is looked up among IN_MEMORY processes. The spawner is resolved only when
            // the parent was found and a spawner id was stored.
            if (parentId != -1) {
                m_parentProcess = (ImxInstProcess) of.findProcess(PmExecMode.IN_MEMORY, parentId);
                if (m_parentProcess != null && spawnerTaskId != -1) {
                    m_spawner = m_parentProcess.getTask((int) spawnerTaskId);
                }
            }
        }

        m_details = ois.readInt();
        int nTraits = ois.readInt();
        m_propTraits = nTraits == -1 ? null : nTraits;
        long startDate = ois.readLong();
        m_propStartDate = startDate == -1 ? null : new Date(startDate);
        long completionDate = ois.readLong();
        m_propCompletionDate = completionDate == -1 ? null : new Date(completionDate);
        m_propState = ois.readShort();

        m_attrHolder = (ImxAttrHolder) ois.readObject();
        IpmSerializerRegistry s11nRegistry = dsCtx.getSerializerRegistry();
        ImAttrUtil.deserializeAttrs(context, this, s11nRegistry, m_attrHolder.getAttrMap());

        long creationDate = ois.readLong();
        // writeObject always writes a real time, but -1 is still mapped to null.
        m_propCreationDate = creationDate == -1 ? null : new Date(creationDate);
        m_propStatus = ois.readShort();
        m_propPriorityInt = ois.readShort();
        // Only the int form is stored, so the enum is derived again as the nearest value.
        m_propPriority = PmPriority.nearestFromCode((short) m_propPriorityInt);
        short ovPriorityInt = ois.readShort();
        m_propOvPriorityInt = ovPriorityInt == -1 ? null : Integer.valueOf(ovPriorityInt);
        m_propOvPriority = ovPriorityInt == -1 ? null : PmPriority.nearestFromCode((short) ovPriorityInt);
        m_propName = ois.readUTF();

        // Version 1 stores the owner module id and a resource id, with -1 meaning none. Version 2
        // stores names, with an empty resource name meaning none.
        if (version == 1) {
            long moduleId = ois.readLong();
            m_ownerModule = of.findModule(moduleId);

            long depResId = ois.readLong();
            m_depResource = depResId == -1 ? null
                    : (PmResource) of.findObject(PmObjectSpace.RESOURCE, depResId);
        } else {
            String moduleName = ois.readUTF();
            int moduleVersion = ois.readInt();
            m_ownerModule = context.getSession().getModuleManager().getModule(context, moduleName, moduleVersion);

            String depResName = ois.readUTF();
            if (!depResName.isEmpty()) {
                m_depResource = context.getSession().getResourceManager().getResource(context,
                        context.getLocalEngine(), depResName);
            }
        }

        // The id can only be rebuilt after both the definition and the owner module are known.
        this.m_id = new ImxWuId(compResId, this.m_definition.getId().getPrimaryId(), this.m_ownerModule.getId()
                .getPrimaryId(), processId);

        // Any restored process counts as checkpointed, so delete and a final status will involve
        // the checkpoint service.
        m_beenCheckpointed = true;

        m_ctrlIdGen = ois.readInt();
        m_isInline = ois.readBoolean();

        // Registration happens before tasks, links and inline sub-processes are read, so it is
        // already in place while they are deserialised.
        dsCtx.getProcessRegistry().registerProcess(this);

        // Java deserialisation does not run this class's field initialisers, so the maps have to
        // be created here before they are filled.
        m_taskMap = new IntHashMap<ImxInstTask>();
        m_linkMap = new IntHashMap<ImxInstLink>();

        int size = ois.readInt();
        for (int i = 0; i < size; i++) {
            ImxInstTask task = (ImxInstTask) ois.readObject();
            m_taskMap.put((int) task.getPrimaryId(), task);
        }

        size = ois.readInt();
        for (int i = 0; i < size; i++) {
            ImxInstLink link = (ImxInstLink) ois.readObject();
            m_linkMap.put((int) link.getPrimaryId(), link);
        }

        // References are resolved only after every task and link has been read, so a reference to
        // a control later in the stream can still be found.
        for (ImxInstTask task : m_taskMap.values()) {
            task.resolveTaskRefs(dsCtx);
            if (task.m_attrHolder != null) {
                ImAttrUtil.deserializeAttrs(context, this, s11nRegistry, task.m_attrHolder.getAttrMap());
            }
        }
        for (ImxInstLink link : m_linkMap.values()) {
            link.resolveRefs(dsCtx);
            if (link.m_attrHolder != null) {
                ImAttrUtil.deserializeAttrs(context, this, s11nRegistry, link.m_attrHolder.getAttrMap());
            }
        }

        m_rootTask = m_taskMap.get(0);

        // Each inline sub-process is read after resetting the context's reference data. Its parent
        // is set here directly.
        int numSubs = ois.readInt();
        if (numSubs > 0) {
            m_inlineSubProcs = Collections.synchronizedList(new ArrayList<ImxInstProcess>(numSubs));
            for (int i = 0; i < numSubs; i++) {
                dsCtx.resetRefData();

                ImxInstProcess instSub = (ImxInstProcess) ois.readObject();
                instSub.m_parentProcess = this;
                m_inlineSubProcs.add(instSub);
            }
        }

        // A non-inline process reads its own process info and hands it to the shared proxy. Inline
        // sub-processes, which were read just above, keep that proxy as their process info.
        if (!m_isInline) {
            m_processInfo = (ImxProcessInfo) ois.readObject();
            dsCtx.getProcessInfoProxy().setProcessInfo(m_processInfo);
        } else {
            m_processInfo = dsCtx.getProcessInfoProxy();
        }

        dsCtx.popWorkingObject();

        m_restartedFromCheckpoint = true;
    }

    @Deprecated
    @Override
    public List<PmAttribute> getAllIndexedAttributes(PmContext context, DataType dataType) {
        // Selects, through the attribute filter, the attributes indexed with the given data type.
        PmFilterIndexedAttrsByDataType filter = new PmFilterIndexedAttrsByDataType(dataType);
        return getAttributes(context, filter);
    }

    @Deprecated
    @Override
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition,
            String name) {
        // Delegates with no spawner and with the owner module inherited.
        return createSubProcess(context, execMode, definition, name, null, true);
    }

    @Deprecated
    @Override
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition,
            String name, boolean inline) {
        // Picks the inline or the independent path. In both cases there is no spawner and the
        // owner module is inherited.
        if (inline) {
            return createInlineSubProcess(context, definition, name, null, true);
        } else {
            return createSubProcess(context, execMode, definition, name, null, true);
        }
    }

    @Deprecated
    @Override
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmModule ownerModule,
            PmProcessDefinition definition, String name, boolean inline) {

        // The owner module is inherited only when the one passed in has the same primary id as
        // this process's owner. For example, ids 7 and 7 inherit, while null or a different id
        // does not.
        boolean inherit = (ownerModule != null
                && ownerModule.getId().getPrimaryId() == this.m_ownerModule.getId().getPrimaryId());

        if (inline) {
            return createInlineSubProcess(context, definition, name, null, inherit);
        } else {
            return createSubProcess(context, execMode, definition, name, null, inherit); 
        }
    }

    @Deprecated
    @Override
    public PmProcessInstance createInlineSubProcess(PmContext context, PmProcessDefinition definition, String name,
            PmTask spawner) {
        return createInlineSubProcess(context, definition, name, spawner, true);
    }

    @Deprecated
    @Override
    public PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmModule ownerModule,
            PmProcessDefinition definition, String name, PmTask spawner) {
        // Same inheritance rule as the overload above, but the given spawner is passed on.
        boolean inherit = (ownerModule != null
                && ownerModule.getId().getPrimaryId() == this.m_ownerModule.getId().getPrimaryId());
        return createSubProcess(context, execMode, definition, name, spawner, inherit);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Holds the attributes taken out by pageOutData: the process's own list and the root task's
     * list. Its stream starts with a version int of 1, which readObject reads and ignores,
     * followed by the two lists in that order.
     */
    private static class PageOutData implements Serializable {

        private static final long serialVersionUID = 1L;

        List<IpmAttribute> processAttrs;
        List<IpmAttribute> rootAttrs;

        PageOutData(List<IpmAttribute> processAttrs, List<IpmAttribute> rootAttrs) {
            this.processAttrs = processAttrs;
            this.rootAttrs = rootAttrs;
        }

        private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
            oos.writeInt(1); // version
            oos.writeObject(processAttrs);
            oos.writeObject(rootAttrs);
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ois.readInt();
            processAttrs = (List<IpmAttribute>) ois.readObject();
            rootAttrs = (List<IpmAttribute>) ois.readObject();
        }
    }
}
