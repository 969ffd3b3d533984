/*
 * Models one task in a process definition tree and builds that tree: createChildTask and
 * createChildLink create children that are appended both to the owning ImDefProcess's flat lists,
 * with an index equal to the process's current count, and to this task's own child lists.
 * Structural facts are recorded as numeric detail flags through setDetail, which hasDetail and
 * getBoundaryChildTasks later read. Ordering is held two ways: successor and predecessor links,
 * and a single direct successor and predecessor pair kept in step on both tasks by
 * setDirectSuccessor. Block membership is a shared block id pushed down the subtree, and the four
 * transient relationship lists are written and read by hand.
 */
package com.tibco.pvm.im.api;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmIllegalStructureException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;
import com.tibco.pvm.infra.util.IpmStructureValidator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImDefTask extends ImDefControl implements PmTask, IpmTaskData
{
    private static final long serialVersionUID = 2L;

    /**
     * Direct children only; every task is also held in the process's flat task list.
     */
    private transient List<PmTask> m_childTasks;
    private transient List<PmLink> m_childLinks;
    /**
     * Links arriving at this task, filled by addPredecessor.
     */
    private transient List<PmLink> m_predecessorLinks;
    /**
     * Links leaving this task, filled by addSuccessor.
     */
    private transient List<PmLink> m_successorLinks;

    public ImDefTask(PmContext context, ImDefProcess process, ImDefTask parentTask, int taskIdx,
                     PmObjectType taskType, String name, short taskClass, int blockId)
    {
        // The definition info carries the process primary id, this task's index in the process and
        // its class code, which getTaskClass later reads back.
        super(process, parentTask, taskIdx, taskType, name, new IpmDefInfoImpl(process.getId().getPrimaryId(), taskIdx, taskClass, PmObjectSpace.TASK), blockId);

        // Capacity 0 allocates no backing storage until the first element is added.
        m_childTasks = new ArrayList<PmTask>(0);
        m_childLinks = new ArrayList<PmLink>(0);
        m_predecessorLinks = new ArrayList<PmLink>(0);
        m_successorLinks = new ArrayList<PmLink>(0);
    }

    @Override
    public List<PmTask> getChildTasks(PmContext context, Short tag)
    {
        // A null tag returns a read-only live view; a non-null tag returns a new list of children
        // whose tag equals it, e.g. tag 3 keeps children tagged 3 and drops untagged ones.
        if(tag == null)
            return Collections.unmodifiableList(m_childTasks);

        List<PmTask> tasks = new ArrayList<PmTask>();

        for(PmTask task : m_childTasks)
        {
            if(tag.equals(task.getTag(context)))
                tasks.add(task);
        }

        return tasks;
    }

    @Override
    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name,
                                  PmTask fromTask, PmTask toTask, PmLinkClass linkClass)
    {
        // Checks run in order: editability, link type space, name, both ends, then that each end
        // has a parent; the first failure throws and nothing is created.
        validateIsEditable(context);

        if(linkType == null)
            throw new NullPointerException("LinkType cannot be null");

        if(linkType.getTypeName().getSpace() != PmObjectSpace.LINK)
            throw new IllegalArgumentException("Specified object type not a link type");

        if(name == null)
            throw new NullPointerException("Name cannot be null");

        if(name.isEmpty())
            throw new IllegalArgumentException("Name cannot be an empty string");

        if(fromTask == null || toTask == null)
            throw new NullPointerException((fromTask == null ? "\"From" : "\"To") + " Task\" cannot be null");

        // A task whose getParent returns null cannot be an end of a link and is rejected with
        // error 102604.
        if(fromTask.getParent(context) == null)
            throw new PmIllegalStructureException(102604, null, null, fromTask);

        if(toTask.getParent(context) == null)
            throw new PmIllegalStructureException(102604, null, null, toTask);

        // The casts require both ends to be ImDefTask instances; any other PmTask implementation
        // fails with ClassCastException.
        ImDefTask imFromTask = (ImDefTask)fromTask;
        ImDefTask imToTask = (ImDefTask)toTask;

        // The link's index is the process's link count before appending, so with 3 existing links
        // the new link gets index 3 and sits at position 3 in the process list.
        int index = m_process.linkCount();
        // A null link class defaults to DEPENDENCY.
        short linkClassCode = (linkClass == null) ? PmLinkClass.DEPENDENCY.toCode() : linkClass.toCode();
        ImDefLink link = new ImDefLink(context, m_process, this, index, linkType, name, imFromTask, imToTask, linkClassCode, m_blockId);

        m_process.addLink(link);
        m_childLinks.add(link);
        // Marks this task as owning child links, the same flag the five-argument overload sets.
        setDetail(65536, true);

        // The from-task gets the same flag that addSuccessor sets, and the to-task the same flag
        // that addPredecessor sets.
        imFromTask.setDetail(131072, true);
        imToTask.setDetail(262144, true);

        // Flag the link when its end tasks are direct children of this task.
        long taskId = m_id.getPrimaryId();
        if(taskId == imFromTask.getParentId())
            link.setDetail(8192, true);
        if(taskId == imToTask.getParentId())
            link.setDetail(4096, true);

        // Flag 524288 goes on the to-task unless both ends are direct children of this task; e.g.
        // when only the from-task is a child, the to-task is flagged.
        if(!(taskId == imFromTask.getParentId() && taskId == imToTask.getParentId()))
            imToTask.setDetail(524288, true);

        return link;
    }

    @Override
    public boolean hasChildTasks(PmContext context)
    {
        // Reads the flag that createChildTask sets, the same bit 0x8000 tested in
        // getBoundaryChildTasks.
        return hasDetail(32768);
    }

    @Override
    public List<PmLink> getChildLinks(PmContext context, Short tag)
    {
        if(tag == null)
            return Collections.unmodifiableList(m_childLinks);

        List<PmLink> links = new ArrayList<PmLink>();
        for (PmLink link : m_childLinks)
        {
            if(tag.equals(link.getTag(context)))
                links.add(link);
        }

        return links;
    }

    @Override
    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name,
                                  PmTask fromTask, PmTask toTask)
    {
        // Same validation as the six-argument overload, but the link class is always DEPENDENCY
        // and the only detail flag set is on this task.
        validateIsEditable(context);

        if(linkType == null)
            throw new NullPointerException("LinkType cannot be null");

        if(linkType.getTypeName().getSpace() != PmObjectSpace.LINK)
            throw new IllegalArgumentException("Specified object type not a link type");

        if(name == null)
            throw new NullPointerException("Name cannot be null");

        if(name.isEmpty())
            throw new IllegalArgumentException("Name cannot be an empty string");

        if(fromTask == null || toTask == null)
            throw new NullPointerException((fromTask == null ? "'From" : "'To") + " Task' cannot be null");

        if(fromTask.getParent(context) == null)
            throw new PmIllegalStructureException(102604, null, null, fromTask);

        if(toTask.getParent(context) == null)
            throw new PmIllegalStructureException(102604, null, null, toTask);

        int index = m_process.linkCount();
        ImDefLink link = new ImDefLink(context, m_process, this, index, linkType, name, (ImDefTask)fromTask, (ImDefTask)toTask, PmLinkClass.DEPENDENCY.toCode(), m_blockId);

        m_process.addLink(link);
        m_childLinks.add(link);
        setDetail(65536, true);

        return link;
    }

    @Override
    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name)
    {
        // Delegates with the BASE task class.
        return createChildTask(context, taskType, name, PmTaskClass.BASE);
    }

    @Override
    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name, PmTaskClass taskClass)
    {
        validateIsEditable(context);
        if(taskType == null)
            throw new NullPointerException("TaskType cannot be null");

        if(taskType.getTypeName().getSpace() != PmObjectSpace.TASK)
            throw new IllegalArgumentException("Specified object type not a task type");

        if(name == null)
            throw new NullPointerException("Name cannot be null");

        if(name.isEmpty())
            throw new IllegalArgumentException("Name cannot be an empty string");

        // A null class is replaced with BASE rather than rejected.
        if(taskClass == null)
            taskClass = PmTaskClass.BASE;

        // The index equals the process task count before adding; e.g. with the root at 0 and two
        // children at 1 and 2, the next child gets 3, matching its position in the process list.
        int index = m_process.taskCount();
        // The child inherits this task's block id, so a child created under a block owner joins
        // that block.
        ImDefTask task = new ImDefTask(context, m_process, this, index, taskType, name, taskClass.toCode(), m_blockId);

        m_process.addTask(task);

        m_childTasks.add(task);
        setDetail(32768, true);

        return task;
    }

    @Override
    public PmTaskClass getTaskClass()
    {
        // The class code stored at construction is read back from the control id's definition
        // info.
        short classId = ((IpmCtrlId)m_id).getDefInfo().getClassId();
        return PmTaskClass.fromCode(classId);
    }

    @Override
    public void setDirectSuccessor(PmContext context, PmTask successorTask)
    {
        validateIsEditable(context);

        // An existing direct successor blocks setting another: a non-null argument throws 102602,
        // so replacing B with C after A to B needs setDirectSuccessor with null first, which
        // clears B's back-reference and flag and this task's flag.
        if(m_toTask != null)
        {
            if(successorTask != null)
                throw new PmIllegalStructureException(102602, null, null, this);

            m_toTask.setFromTask(null);
            m_toTask.setDetail(2097152, false);
            m_toTask = null;
            setDetail(1048576, false);
        }

        if(successorTask != null)
        {
            // Validation runs before any field changes, so a rejected successor leaves both tasks
            // unchanged; on success the successor points back through setFromTask and gets flag
            // 2097152, and this task gets 1048576.
            IpmStructureValidator.validateDirectSucessor(context, this, successorTask);

            ((ImDefTask)successorTask).setFromTask(this);

            ((ImDefTask)successorTask).setDetail(2097152, true);
            m_toTask = (ImDefTask)successorTask;

            setDetail(1048576, true);
        }
    }

    @Override
    public List<PmTask> getBoundaryChildTasks(PmContext context, BoundaryType boundaryType, Short tag)
    {
        if(boundaryType == null)
            throw new NullPointerException("BoundaryType cannot be null");

        // A task without children has no boundary child tasks; skip the search.
        if((m_details & 0x8000) == 0)
            return Collections.emptyList();

        // INITIAL selects children with no predecessors; any other value selects children with no
        // successors.
        if(boundaryType == BoundaryType.INITIAL)
            return getInitialBoundaryChildTasks(context);
        else
            return getTerminalBoundaryChildTasks(context);
    }

    @Override
    public void reset(PmContext context)
    {
    }

    @Override
    public void instantiate(PmContext context)
    {
    }

    @Override
    public PmTask getPrototype(PmContext context)
    {
        return this;
    }

    @Override
    public void enableRunChildrenInBlock(PmContext context, boolean bEnable)
    {
        validateIsEditable(context);

        if(bEnable)
        {
            // Enabling is a no-op when this task already owns a block, and throws when it belongs
            // to another task's block.
            if(m_blockId == getPrimaryId())
                return;

            // Already within a block, not "top level"
            if(m_blockId > -1)
                throw new IllegalStateException("Task already under existing block");

            // This task's primary id becomes the block id; e.g. task 7 sets m_blockId to 7 and
            // every descendant task and link to 7.
            m_blockId = (int)getPrimaryId();

            propagateBlockId(context, this);
        }
        else
        {
            // Disabling only acts on the block owner; a task merely inside a block returns
            // unchanged, while the owner resets itself and its subtree to -1.
            if(m_blockId != getPrimaryId())
                return;

            m_blockId = -1;

            propagateBlockId(context, this);
        }
    }

    private void propagateBlockId(PmContext context, PmTask task)
    {
        // Walks the whole subtree depth first, always writing this task's block id rather than the
        // child's, so every descendant ends with the same value.
        List<PmTask> childTasks = task.getChildTasks(context, null);
        List<PmLink> childLinks = task.getChildLinks(context, null);

        for (PmTask childTask : childTasks)
        {
            ((ImDefControl) childTask).setBlockId(m_blockId);
            propagateBlockId(context, childTask);
        }

        for (PmLink childLink : childLinks)
        {
            ((ImDefControl) childLink).setBlockId(m_blockId);
        }
    }

    @Override
    public boolean runChildrenInBlock(PmContext context)
    {
        // True only for the task that owns the block, not for tasks inside it.
        if(m_blockId == getPrimaryId())
            return true;

        return false;
    }

    @Override
    public void scheduleModelEventStartBlock(PmContext context, PmModelEvent event)
    {
        // Always throws 102301 on a definition task.
        throw new PmModelException(102301, null, null, this);
    }

    @Override
    public boolean isXARequired(PmContext context)
    {
        // A definition task always reports false, and setXARequired ignores its argument.
        return false;
    }

    @Override
    public void setXARequired(PmContext context, boolean xa)
    {
    }

    private List<PmTask> getInitialBoundaryChildTasks(PmContext context)
    {
        ArrayList<PmTask> initialImplicits = new ArrayList<PmTask>();

        // Holds this task's monitor while scanning, then returns a new list trimmed to its size; a
        // child counts as initial when getPredecessors with PmControl returns null or an empty
        // list.
        synchronized(this)
        {
            for(PmTask task : m_childTasks)
            {
                List<PmControl> preds = task.getPredecessors(context, PmControl.class);
                if(preds == null || preds.isEmpty())
                    initialImplicits.add(task);
            }

            initialImplicits.trimToSize();
            return initialImplicits;
        }
    }

    private List<PmTask> getTerminalBoundaryChildTasks(PmContext context)
    {
        ArrayList<PmTask> terminalImplicits = new ArrayList<PmTask>();

        // Mirror of the initial case: children whose successors are null or empty, e.g. in a chain
        // of links A to B to C only C is terminal.
        synchronized(this)
        {
            for(PmTask task : m_childTasks)
            {
                List<PmControl> succs = task.getSuccessors(context, PmControl.class);
                if(succs == null || succs.isEmpty())
                    terminalImplicits.add(task);
            }

            terminalImplicits.trimToSize();
            return terminalImplicits;
        }
    }

    public PmTask getDirectSuccessor(PmContext context)
    {
        return m_toTask;
    }

    public List<PmLink> getSuccessorLinks(PmContext context)
    {
        // Read-only view; callers cannot add links through it.
        return Collections.unmodifiableList(m_successorLinks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass)
    {
        List<T> successors;

        if(controlClass == null)
            throw new NullPointerException("Argument controlClass cannot be null");

        // PmLink gives the read-only link list, PmControl a new list of links followed by the
        // direct successor, PmTask at most the one direct successor; tasks reached only through
        // links are not included, and any other class throws IllegalArgumentException.
        if(controlClass == PmLink.class)
        {
            successors = (List<T>) Collections.unmodifiableList(m_successorLinks);
        }
        else if(controlClass == PmControl.class)
        {
            successors = (List<T>) getAllSuccessors();
        }
        else if(controlClass == PmTask.class)
        {
            if (m_toTask == null)
                successors = Collections.emptyList();
            else
            {
                successors = new ArrayList<T>(1);
                successors.add((T) m_toTask);
            }
        }
        else
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));

        return successors;
    }

    private List<PmControl> getAllSuccessors()
    {
        List<PmControl> allSuccessors;
        synchronized(this)
        {
            // The extra slot holds the direct successor; e.g. 2 links and a direct successor give
            // a 3-element list with the task last.
            allSuccessors = new ArrayList<PmControl>(m_successorLinks.size() + 1);
            allSuccessors.addAll(m_successorLinks);
            if(m_toTask != null)
                allSuccessors.add(m_toTask);
        }

        return allSuccessors;
    }

    @Override
    public PmTask getDirectPredecessor(PmContext context)
    {
        return m_fromTask;
    }

    @Override
    public List<PmLink> getPredecessorLinks(PmContext context)
    {
        return Collections.unmodifiableList(m_predecessorLinks);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass)
    {
        List<T> predecessors;

        if(controlClass == null)
            throw new NullPointerException("Argument controlClass cannot be null");

        // Same dispatch as getSuccessors, using predecessor links and the direct predecessor.
        if(controlClass == PmLink.class)
        {
            predecessors = (List<T>) Collections.unmodifiableList(m_predecessorLinks);
        }
        else if(controlClass == PmControl.class)
        {
            predecessors = (List<T>) getAllPredecessors();
        }
        else if(controlClass == PmTask.class)
        {
            if (m_fromTask == null)
                predecessors = Collections.emptyList();
            else
            {
                predecessors = new ArrayList<T>(1);
                predecessors.add((T) m_fromTask);
            }
        }
        else
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));

        return predecessors;
    }

    private List<PmControl> getAllPredecessors()
    {
        List<PmControl> allPredecessors = new ArrayList<PmControl>(m_predecessorLinks.size() + 1);

        synchronized(this)
        {
            allPredecessors.addAll(m_predecessorLinks);
            if(m_fromTask != null)
                allPredecessors.add(m_fromTask);
        }

        return allPredecessors;
    }

    @Override
    protected void validateStarterStopper(PmContext context, boolean checkingPathStarter)
    {
        // Path starter and stopper checks are delegated to the shared structure validator.
        IpmStructureValidator.validatePathStarterStopper(context, this, checkingPathStarter);
    }

    @Override
    protected Map<String, IpmProperty> getProperties()
    {
        return IpmSysProps.TASK.getProperties();
    }

    @Override
    public int getNumInstances()
    {
        // Instance numbering does not apply to a definition task; both instance getters throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInstanceNum()
    {
        throw new UnsupportedOperationException();
    }

    public void addSuccessor(ImDefLink link)
    {
        // Also sets the flag that createChildLink puts on a from-task.
        m_successorLinks.add(link);
        setDetail(131072, true);
    }

    public void addPredecessor(ImDefLink link)
    {
        // Also sets the flag that createChildLink puts on a to-task.
        m_predecessorLinks.add(link);
        setDetail(262144, true);
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // The four transient lists are written as a count followed by each element, in a fixed
        // order that readObject must follow; the count is a 16-bit short, so each list round-trips
        // intact only up to 32767 entries.
        out.writeShort(m_childTasks.size());
        for(PmTask task : m_childTasks)
            out.writeObject(task);

        out.writeShort(m_childLinks.size());
        for(PmLink link : m_childLinks)
            out.writeObject(link);

        out.writeShort(m_successorLinks.size());
        for(PmLink link : m_successorLinks)
            out.writeObject(link);

        out.writeShort(m_predecessorLinks.size());
        for(PmLink link : m_predecessorLinks)
            out.writeObject(link);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads back in the same order as writeObject, rebuilding each list with its exact
        // capacity.
        int len = in.readShort();
        m_childTasks = new ArrayList<PmTask>(len);
        for(int i=0; i<len; i++)
            m_childTasks.add((PmTask)in.readObject());

        len = in.readShort();
        m_childLinks = new ArrayList<PmLink>(len);
        for(int i=0; i<len; i++)
            m_childLinks.add((PmLink)in.readObject());

        len = in.readShort();
        m_successorLinks = new ArrayList<PmLink>(len);
        for(int i=0; i<len; i++)
            m_successorLinks.add((PmLink)in.readObject());

        len = in.readShort();
        m_predecessorLinks = new ArrayList<PmLink>(len);
        for(int i=0; i<len; i++)
            m_predecessorLinks.add((PmLink)in.readObject());
    }
}
