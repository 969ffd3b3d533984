/*
 * Holds an in-memory process definition: flat lists of every task and link in the process in
 * creation order, its priority and its owning module. ImDefTask.createChildTask and
 * createChildLink append new controls here, using the current list size as each one's index, so
 * getTask and getLink by index match list positions. The root task must be installed with
 * setRootTask on an empty process before anything else is added. prepForSerialization prepares
 * attributes, tasks and links, while Java serialization of the process object itself is refused.
 */
package com.tibco.pvm.im.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.filters.PmFilterIndexedAttrsByDataType;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.impl.id.IpmIdWuImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.objdata.IpmProcessData;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of public interface {@link PmProcessDefinition} with additional internal methods.
 */
public class ImDefProcess extends ImDefWorkUnit implements PmProcessDefinition, IpmProcessData
{
    private static final long serialVersionUID = 1L;

    /**
     * Every task in the process in creation order; ImDefTask uses the list size as the next task's
     * index, so position and index coincide.
     */
    private List<ImDefTask> m_tasks;
    /**
     * Every link in the process, indexed the same way by createChildLink.
     */
    private List<ImDefLink> m_links;

    /** Starts at 0 */
    private int m_rootTaskIdx;

    /**
     * The enum and its integer code are kept in step by both setters; the integer can hold a code
     * that is not an enum constant.
     */
    private PmPriority m_priority;
    private int m_priorityInt;

    private short m_tag;

    /**
     * Transient, so it may be null until getModule looks it up again.
     */
    private transient ImModule m_module;

    /**
     * Set when the object is constructed.
     */
    private transient Date m_creationDate = new Date();

    private static final long NO_ID = -1;

    public ImDefProcess(PmContext context, ImModule module, long id, PmObjectType objectType, String name)
    {
        // The process id combines the module id with this process's own primary id.
        super(objectType, createId(module.getId(), id), name);

        // A new process starts at NORMAL priority with no tasks; setRootTask must run before
        // getRootTask, which otherwise throws IndexOutOfBoundsException.
        m_priority = PmPriority.NORMAL;
        m_priorityInt = m_priority.toCode();
        m_tasks = new ArrayList<ImDefTask>();
        m_links = new ArrayList<ImDefLink>();
        m_module = module;
    }

    private static IpmIdWuImpl createId(PmId moduleId, long primaryId)
    {
        // Built in the PROCESS object space from the module's URI prefix and primary id, with the
        // process id as the inner primary id.
        return new IpmIdWuImpl(moduleId.getURIPrefix(), PmObjectSpace.PROCESS, moduleId.getPrimaryId(), primaryId);
    }

    @Override
    public PmProcess getProcess(PmContext context)
    {
        return this;
    }

    @Override
    public void delete(PmContext context)
    {
        // Removal is handed to the owning module.
        ImModule module = (ImModule)getModule(context);
        module.deleteProcess(context, this);
    }

    @Override
    public IpmSerializerRegistry getSerializerRegistry(PmContext context)
    {
        ImModule module = (ImModule)getModule(context);
        return module.getSerializerRegistry(context);
    }

    @Override
    public PmModule getModule(PmContext context)
    {
        // Lazily resolves the module from the owner part of this process's id when the transient
        // reference is empty.
        if(m_module == null)
        {
            m_module = (ImModule)context.getObjectFinder().findModule(m_id.getOwnerId());
        }

        return m_module;
    }

    @Override
    public PmModule getOwnerModule(PmContext context)
    {
        return getModule(context);
    }

    @Override
    public PmTask getRootTask(PmContext context)
    {
        return m_tasks.get(m_rootTaskIdx);
    }

    @Override
    public List<PmTask> getTasks(PmContext context, Short tag)
    {
        // A null tag returns a read-only live view; otherwise a new list holds only the tasks
        // whose tag equals it.
        if(tag == null)
            return Collections.unmodifiableList(m_tasks);

        List<PmTask> tasks = new ArrayList<PmTask>();

        for(ImDefTask task : m_tasks)
        {
            if(tag.equals(task.getTag(context)))
                tasks.add(task);
        }

        return tasks;
    }

    @Override
    public List<PmLink> getLinks(PmContext context, Short tag)
    {
        if(tag == null)
            return Collections.unmodifiableList(m_links);

        List<PmLink> links = new ArrayList<PmLink>();

        for(ImDefLink link : m_links)
        {
            if(tag.equals(link.getTag(context)))
                links.add(link);
        }

        return links;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends PmControl> List<T> getControlsByName(PmContext context, Class<T> controlClass, String namePattern)
    {
        String name;
        Pattern regex;
        Matcher matcher;
        List<T> m_controls;

        // Only PmTask, PmLink and PmControl are accepted; PmControl searches tasks first, then
        // links, so tasks come first in the result.
        if (controlClass == null)
        {
            throw new NullPointerException("Control class cannot be null");
        }

        if (controlClass != PmLink.class && controlClass != PmControl.class &&
            controlClass != PmTask.class)
        {
            throw new IllegalArgumentException(String.format("Invalid control class: %s", controlClass));
        }

        if(namePattern == null)
            throw new NullPointerException("Name pattern cannot be null");

        // When createJavaPattern returns null, names are compared with equals; otherwise
        // Matcher.matches requires the pattern to cover the whole name, not a substring.
        regex = PmRegExUtil.createJavaPattern(namePattern);
        m_controls = new ArrayList<T>();

        if (controlClass == PmTask.class || controlClass == PmControl.class)
        {
            for(ImDefTask task : m_tasks)
            {
                name = task.getName(context);
                if (regex == null)
                {
                    if(name.equals(namePattern))
                        m_controls.add((T)task);
                }
                else
                {
                    matcher = regex.matcher(name);
                    if(matcher.matches())
                        m_controls.add((T)task);
                }
            }
        }

        if (controlClass == PmLink.class || controlClass == PmControl.class)
        {
            for(ImDefLink link : m_links)
            {
                name = link.getName(context);
                if (regex == null)
                {
                    if(name.equals(namePattern))
                        m_controls.add((T)link);
                }
                else
                {
                    matcher = regex.matcher(name);
                    if(matcher.matches())
                        m_controls.add((T)link);
                }
            }
        }

        return m_controls;
    }

    @Override
    public PmProcessDefinition getPrototype(PmContext context)
    {
        return this;
    }

    @Override
    public PmPriority getPriority(PmContext context)
    {
        return m_priority;
    }

    @Override
    public void setPriority(PmContext context, PmPriority priority)
    {
        // Null is rejected before the editability check.
        if (priority == null)
            throw new NullPointerException("Priority cannot be null");

        validateIsEditable(context);

      m_priority = priority;

      m_priorityInt = priority.toCode();
    }

    public void setPriorityInt(PmContext context, int priority)
    {
        // Accepts either an exact enum code or any value between the LOW and EXCEPTIONAL codes; an
        // in-range value that is not a constant keeps the exact integer while the enum becomes the
        // nearest constant.
        PmPriority priorityEnum = PmPriority.fromCode((short)priority);
        if(priorityEnum == null &&
           ((priority < PmPriority.LOW.toCode()) || (priority > PmPriority.EXCEPTIONAL.toCode())))
            throw new IllegalArgumentException(String.format("Priority %s invalid, value must be a valid enum value or must in this range [100-400]",priority));

        m_priorityInt = priority;
        m_priority = PmPriority.nearestFromCode((short)priority);
    }

    @Override
    public int getPriorityInt(PmContext context)
    {
        return m_priorityInt;
    }

    @Override
    public Date getCreationDate(PmContext context)
    {
        return m_creationDate;
    }

    @Deprecated
    @Override
    public List<PmAttribute> getAllIndexedAttributes(PmContext context, DataType dataType)
    {
        // Filters this process's attributes down to indexed ones of the given data type.
        return getAttributes(context, new PmFilterIndexedAttrsByDataType(dataType));
    }

    public ImDefTask getTask(int index)
    {
        return m_tasks.get(index);
    }

    public ImDefLink getLink(int index)
    {
        return m_links.get(index);
    }

    public List<ImDefTask> getTasks()
    {
        // Returns the live list, unlike the tag-filtered overload, so callers can modify it
        // directly.
        return m_tasks;
    }

    public List<ImDefLink> getLinks()
    {
        return m_links;
    }

    @Override
    protected Map<String, IpmProperty> getProperties()
    {
        return IpmSysProps.PROCESS_DEF.getProperties();
    }

    @Override
    public Long getRootTaskId()
    {
        // The root index widened to Long; with the root added by setRootTask this is 0.
        return (long)m_rootTaskIdx;
    }

    @Override
    public PmPriority getPriority()
    {
        return m_priority;
    }

    @Override
    public int getPriorityInt()
    {
        return m_priorityInt;
    }

    @Override
    public Date getCreationDate()
    {
        return m_creationDate;
    }

    public int linkCount()
    {
        return m_links.size();
    }

    public int taskCount()
    {
        return m_tasks.size();
    }

    public void addLink(ImDefLink link)
    {
        // Appends without checks; callers choose the link index from linkCount before adding.
        m_links.add(link);
    }

    public void setRootTask(ImDefTask task)
    {
        // Only an empty process accepts a root, which keeps the root at index 0 where getRootTask
        // reads it; a second call throws model error 102303.
        if(!m_tasks.isEmpty())
            throw new PmModelException(102303, new Object[]{getName(null)}, null, null);

        m_tasks.add(task);
    }

    public void addTask(ImDefTask task)
    {
        // Appends without checks; the caller picks the index from taskCount beforehand.
        m_tasks.add(task);
    }

    public void prepForSerialization(PmContext context)
    {
        // Attributes are serialized first, then each task and each link is prepared in list order.
        ImAttrUtil.serializeAttrs(context, this, getSerializerRegistry(context), m_attrMap);

        for(ImDefTask task : m_tasks)
        {
            task.prepForSerialization(context);
        }

        for(ImDefLink link : m_links)
        {
            link.prepForSerialization(context);
        }
    }

    /**
     * Any attempt to write this object with Java serialization throws IllegalStateException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        throw new IllegalStateException("ImDefProcess cannot be serialized");
    }
}
