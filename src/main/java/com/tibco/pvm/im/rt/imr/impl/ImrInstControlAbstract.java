/*
 * Gives in-memory task and link instances their shared state and behaviour. Each control holds its
 * owning process and parent task, a tag and counter copied from its compiled definition, its input
 * and output tokens, the control that entered it as a path starter, and the controls it has
 * entered. Lookups of related instances, event scheduling, value validation and serializer access
 * are all handed to the process. Serialization writes references as integer ids. readObject only
 * stores those ids, and finalizeDeserialization must be called afterwards with the process to turn
 * them back into objects.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmMemControl;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.im.rt.imr.ImrInstControl;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.id.IpmIdInstCtrlImpl;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.api.util.IpmSuccessorHolder;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;
import com.tibco.pvm.infra.util.IpmInstResolverCallback;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CO is the compiled definition type; the constructor and reset read its tag and counter.
 */
abstract public class ImrInstControlAbstract<CO extends IpmCompiledControl>
    extends ImrInstWorkUnitAbstract<CO>
    implements PmMemControl, ImrInstControl, IpmTokenUser,
               IpmSuccessorHolder, IpmInstResolverCallback
{
    private static final long serialVersionUID = 1L;

    protected ImrInstProcess m_process;
    /**
     * Set only in finalizeDeserialization, from m_fromTaskId and m_toTaskId.
     */
    protected PmTask m_fromTask;
    protected PmTask m_toTask;

    protected ImrInstTask m_parent;
    /**
     * -1 means no task. These ids are written and read as shorts.
     */
    private short m_fromTaskId;
    private short m_toTaskId;
    /**
     * Per-instance copies of the definition's tag and counter; reset copies the definition values
     * back.
     */
    private short m_propTag;
    private int m_propCounter;
    /**
     * The token this control was reached with. When it is set, findRelativeToThis searches for an
     * existing related instance under it before falling back to a proxy.
     */
    private IpmToken m_token;
    protected IpmToken m_outputToken;
    /**
     * The control that entered this one as a path starter, set by updatePathStarterEnteredBy and
     * serialized as its primary id.
     */
    private PmControl m_enteredBy;

    /**
     * Created on the first addEnteredSuccessor call, so it stays null for a control that never
     * recorded a successor. writeObject stores only the primary ids, and finalizeDeserialization
     * rebuilds the list.
     */
    private transient List<PmControl> controlsEntered;

    // Used for serialization
    private transient int parentIndex;
    /**
     * These ids are held between readObject and finalizeDeserialization. A value of -1 marks a
     * reference that was null when written.
     */
    private transient int tokenIndex;
    private transient int outputTokenIndex;
    private transient int enteredByIndex;
    private transient int[] controlsEnteredIds;

    protected ImrInstControlAbstract(ImrInstProcess process,
                                     ImrInstTask parent,
                                     CO compiledControl,
                                     IpmCtrlId id)
    {
        super(compiledControl, id);
        m_process = process;
        // Tag and counter start as the compiled definition's values; setTag and setCounter change
        // only this instance's copies.
        m_propTag = compiledControl.getTag();
        m_propCounter = compiledControl.getCounter();
        m_parent = parent;
        // With -1, finalizeDeserialization skips resolving a from or to task.
        m_fromTaskId = -1;
        m_toTaskId = -1;
    }

    /**
     * Records each entered control at most once. A link records any entering work unit, but a task
     * records only entering links. finalizeDeserialization depends on this split: it looks ids up
     * with getLink when this control is a task and with getTask otherwise. The entering unit must
     * be a PmControl, or the cast throws ClassCastException.
     */
    public void addEnteredSuccessor(PmWorkUnit entering) {
        if (controlsEntered == null) {
            controlsEntered = new ArrayList<PmControl>();
        }

        if (this.getObjectSpace() == PmObjectSpace.LINK) {
            if (!controlsEntered.contains(entering)) {
                controlsEntered.add((PmControl)entering);
            }
        } else if (entering.getObjectSpace() == PmObjectSpace.LINK &&
                   !controlsEntered.contains(entering)) {
            controlsEntered.add((PmControl)entering);
        }
    }

    /**
     * The cast throws ClassCastException unless the id given to the constructor is an instance id.
     */
    public IpmInstCtrlId getCtrlId() {
        return (IpmInstCtrlId)m_id;
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    //
    // Build an id for the instance as opposed to a definition.
    //
    protected static IpmInstCtrlId generateId(ImrInstProcess process,
                                              ImrInstTask parent,
                                              IpmDefInfo defInfo,
                                              long primaryId)
    {
        // The id combines the owning process's primary id, the new control's primary id, and the
        // parent task's primary id, or -1 for a control with no parent. It is bound to the process
        // as its id resolver, so the process must implement IpmIdResolver. For example, process 7,
        // parent task 3 and primaryId 12 give owner 7, primary 12 and parent indicator 3.
        long ownerId = process.getId().getPrimaryId();
        long parentIndicatorId = (parent==null) ? -1 : parent.getId().getPrimaryId();
        String prefix = process.getId().getURIPrefix();
        return new IpmIdInstCtrlImpl((IpmIdResolver)process,
                                     PmExecMode.IN_MEMORY,
                                     defInfo,
                                     ownerId,
                                     primaryId,
                                     parentIndicatorId,
                                     true);
    }

    /**
     * Finds the instance of controlDef that belongs with this control. With a token, the process
     * is searched under this control's parent for that definition and token. On a miss where both
     * definitions have the same parent task, the proxy is created resolved, with createUnresolved
     * set to false. Every other miss, including a control with no token, yields an unresolved
     * proxy. The unchecked cast returns the found control or proxy as T.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends PmControl> T findRelativeToThis(PmContext context, T controlDef)
    {
        PmControl control = null;
        IpmCtrlId relativeDefId = (IpmCtrlId)controlDef.getId();
        boolean isTask = (relativeDefId.getObjectSpace() == PmObjectSpace.TASK);

        // I'm only looking for a previous instance relative to me if I have been tokenized.
        // Otherwise, I'll just let the call below create me a new proxy.
        boolean createUnresolvedFlag = true;

        if (m_token != null) {
            control = findInstanceByDefToken(context, m_parent, relativeDefId.getDefInfo(), m_token);

            // If the control was not found, check whether it is in the same scope
            // as this control.
            if (control == null) {
                PmTask myParentDef = ((IpmCompiledControl)m_compiledObject).getParent(context);
                PmTask controlDefParent = controlDef.getParent(context);
                // The identity test also covers both parents being null, so two top-level
                // definitions count as sharing a scope.
                if (myParentDef == controlDefParent ||
                    (myParentDef != null && controlDefParent != null && myParentDef.equals(controlDefParent))) {
                    createUnresolvedFlag = false;
                }
            }
        }
        if (control == null) {
            // No instance was found, just create a proxy.
            control = constructRelativeObject(getCtrlId(),
                                              controlDef,
                                              IpmInstCtrlId.Kin.COUSIN,
                                              createUnresolvedFlag,
                                              isTask);
        }
        return (T)control;
    }

    public boolean isPaused(PmContext context)
    {
        // canned implementation
        return false;
    }

    @Override
    public PmProcess getProcess(PmContext context)
    {
        return m_process;
    }

    @Override
    public PmTask getParent(PmContext context)
    {
        return m_parent;
    }

    @Override
    public PmModule getModule(PmContext context)
    {
        return m_process.getModule(context);
    }

    public PmModule getOwnerModule(PmContext context)
    {
        return m_process.getOwnerModule(context);
    }

    @Override
    public int getCounter(PmContext context)
    {
        return m_propCounter;
    }

    @Override
    public void setCounter(PmContext context, int counter)
    {
        m_propCounter = counter;
    }

    @Override
    public short getTag(PmContext context)
    {
        return m_propTag;
    }

    @Override
    public void setTag(PmContext context, short tag)
    {
        // Values below -1 are clamped, so setTag(-5) stores -1, while -1 and anything above it are
        // kept.
        m_propTag = (tag < -1) ? -1 : tag;
    }

    @Override
    protected void reset()
    {
        // Drops any tag or counter set on this instance and takes the definition's values again.
        m_propTag = ((IpmCompiledControl)m_compiledObject).getTag();
        m_propCounter = ((IpmCompiledControl)m_compiledObject).getCounter();
    }

    @Override
    public boolean isPathStarter()
    {
        // Both overloads test the same bit through hasDetail and ignore the context.
        return hasDetail(0x100);
    }

    @Override
    public boolean isPathStarter(PmContext context)
    {
        return hasDetail(0x100);
    }

    public void setPathStarter(PmContext context, boolean isPathStarter)
    {
        // Path-starter status and the token blocker cannot be set on an instance. Both setters
        // throw a PmModelException with code 102399 that names this control.
        throw new PmModelException(102399,
                                   null, null, this);
    }

    public void setTokenBlocker(PmContext context, PmTokenBlocker blocker)
    {
        throw new PmModelException(102399,
                                   null, null, this);
    }

    @Override
    public boolean isPathStopper(PmContext context)
    {
        return hasDetail(0x200);
    }

    @Override
    public PmTokenBlocker getTokenBlocker(PmContext context)
    {
        PmTokenBlocker blocker = null;
        // The blocker is the value of the __TokenBlocker attribute. The result is null when the
        // attribute is absent, and the cast fails if the value has another type.
        PmAttribute attr = this.getAttribute(context, "__TokenBlocker");

        if (attr != null) {
            blocker = (PmTokenBlocker)attr.getValue();
        }
        return blocker;
    }

    @Override
    public long getParentId()
    {
        // Returns -1 without a parent, the same marker generateId and writeObject use for that
        // case.
        if (m_parent == null) {
            return -1;
        }
        return m_parent.getId().getPrimaryId();
    }

    @Override
    public void setToken(IpmToken token)
    {
        m_token = token;
    }

    @Override
    public PmToken getToken()
    {
        return m_token;
    }

    @Override
    public PmToken getToken(PmContext context)
    {
        return m_token;
    }

    @Override
    public void updateOutputToken(PmContext context, IpmToken outputToken)
    {
        // The output token is kept separately from the input token set by setToken; both are
        // serialized by id.
        m_outputToken = outputToken;
    }

    @Override
    public IpmToken getOutputToken(PmContext context)
    {
        return m_outputToken;
    }

    protected List<PmControl> getControlsEntered()
    {
        return controlsEntered;
    }

    @Override
    public void updatePathStarterEnteredBy(PmContext context, PmControl enteredBy)
    {
        // Records the pair in the process's path-starter bookkeeping and keeps the entering
        // control for getPsEnteredBy. A later call replaces the local value.
        m_process.addPathStarterInstance(this.getCtrlId(), enteredBy);
        m_enteredBy = enteredBy;
    }

    @Override
    public PmControl getPsEnteredBy()
    {
        return m_enteredBy;
    }

    private PmControl findInstanceByDefToken(PmContext ctx, PmTask parent,
                                             IpmDefInfo defInfo, PmToken token)
    {
        // Searches for an instance of another definition, given by defInfo, rather than of this
        // control's own. The parent is cast, so it must be an ImrInstTask or null.
        if (token == null) {
            throw new NullPointerException("Token cannot be null");
        }
        return m_process.findInstanceByToken(ctx,
                                             (ImrInstTask)parent,
                                             defInfo.getObjectSpace(),
                                             defInfo.getObjectDefId(),
                                             token);
    }

    @Override
    public PmControl findInstanceByToken(PmContext ctx, PmTask parent,
                                         PmToken token)
    {
        // Searches under the given parent and token for an instance of this control's own
        // definition.
        if (token == null) {
            throw new NullPointerException("Token cannot be null");
        }
        return m_process.findInstanceByToken(ctx,
                                             (ImrInstTask)parent,
                                             this.getId().getObjectSpace(),
                                             this.getCtrlId().getDefInfo().getObjectDefId(),
                                             token);
    }


    @Override
    public ImrInstProcess getProcess()
    {
        return m_process;
    }


    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event,
                                   PmPriority priority, Boolean paused)
    {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        // A missing priority defaults to NORMAL. The event is then queued on the process work with
        // this control as target, the priority's code, 0 and the paused flag.
        if (priority == null) {
            priority = PmPriority.NORMAL;
        }
        m_process.getProcessWork().scheduleModelEvent(context, this, event, priority.toCode(), 0, paused);
    }

    public Object invokeModelEvent(PmContext context, PmModelEvent event)
    {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        // Hands the event to the process work's invokeModelEvent and returns its result, with no
        // priority or pause handling.
        return m_process.getProcessWork().invokeModelEvent(context, this, event);
    }


    @Override
    protected boolean validateSetters()
    {
        // Whether setters are validated is decided by the owning process, not by each control.
        return m_process.validateSetters();
    }

    @Override
    protected void validateSet(PmContext ctx,
                               PmObject target,
                               DataType targetType,
                               Object value)
        throws PmValueValidationException
    {
        m_process.validateSet(ctx, target, targetType, value);
    }

    @Override
    protected IpmSerializerRegistry getSerializerRegistry(PmContext ctx)
    {
        // Attribute serialization uses the registry held by the process's helper, so a control
        // depends on its process being set.
        return m_process.getHelper().getSerializerRegistry();
    }

    /* (non-Javadoc)
     * @see com.tibco.pvm.api.PmControl#getStatus()
     */
    public Status getStatus()
    {
        // canned implementation, only Task instances have status
        return Status.NOT_STARTED;
    }

    /* (non-Javadoc)
     * @see com.tibco.pvm.im.rt.imr.impl.ImrInstWorkUnitAbstract#getBlockId()
     */
    @Override
    public int getBlockId()
    {
        // canned implementation, only Task instances can be blocked
        return -1;
    }

    public void setStatus(PmContext ctx, Status status)
    {
        // canned implementation, only Task instances have status

    }

    public boolean isReused() {
        return false;
    }

    public boolean isDoneProxy() {
        return false;
    }

    @Override
    public void prepForSerialization(PmContext ctx)
    {
        // Converts the attribute map with the process's serializer registry before the object is
        // written. On the read side, finalizeDeserialization calls coalesceAttrs.
        ImAttrUtil.serializeAttrs(ctx, this, getSerializerRegistry(ctx), m_attrMap);
    }

    /**
     * Writes a fixed sequence that readObject reads back in the same order: tag as a short, parent
     * id as an int, to-task and from-task ids as shorts, token id, output token id, entered-by id,
     * then a count and that many successor primary ids. Each missing reference is written as -1.
     * Long ids are narrowed to int here, so they must fit that range.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException, ClassNotFoundException
    {
        out.writeShort(m_propTag);
        int parentId = (m_parent == null) ? -1 : (int)m_parent.getId().getPrimaryId();
        out.writeInt(parentId);
        out.writeShort(m_toTaskId);
        out.writeShort(m_fromTaskId);

        int tokenId = (m_token == null) ? -1 : (int)m_token.getId();
        out.writeInt(tokenId);

        int outputTokenId = (m_outputToken == null) ? -1 : (int)m_outputToken.getId();
        out.writeInt(outputTokenId);

        int enteredById = (m_enteredBy == null) ? -1 : (int)m_enteredBy.getId().getPrimaryId();
        out.writeInt(enteredById);

        if (controlsEntered != null) {
            int succCount = controlsEntered.size();
            out.writeInt(succCount);
            for (PmControl control : controlsEntered) {
                int primaryId = (int)control.getId().getPrimaryId();
                out.writeInt(primaryId);
            }
        } else {
            // A null list is written as count 0, so readObject leaves controlsEnteredIds null and
            // no list is rebuilt.
            out.writeInt(0);
        }
    }

    /**
     * Must run after readObject, with the process whose tasks, links and tokens are already in
     * place. Parent and entered-by ids become tasks through getTask, and token ids become tokens
     * through getToken. Attributes are then coalesced and the id is rebound to the process as
     * resolver.
     */
    @Override
    public void finalizeDeserialization(PmContext ctx, ImrInstProcess process)
    {
        m_process = process;
        m_parent = (parentIndex == -1) ? null : m_process.getTask(parentIndex);
        m_enteredBy = (enteredByIndex == -1) ? null : m_process.getTask(enteredByIndex);

        m_token = process.getToken(tokenIndex);
        m_outputToken = process.getToken(outputTokenIndex);

        coalesceAttrs(ctx);
        ((IpmIdInstCtrlImpl)m_id).finalizeDerserialization((IpmIdResolver)process);

        // A task resolves its successor ids as links, and a link resolves them as tasks. For
        // example, a task that had entered links 4 and 9 gets getLink(4) and getLink(9).
        if (controlsEnteredIds != null) {
            int ct = controlsEnteredIds.length;
            controlsEntered = new ArrayList<PmControl>(ct);
            boolean isTask = (this.getObjectSpace() == PmObjectSpace.TASK);
            for (int iii=0 ; iii<ct ; iii++) {
                // A virtual control has no table entry and was written as -1, like any absent
                // reference, so it is left out.
                if (controlsEnteredIds[iii] == -1) {
                    continue;
                }
                PmControl control;
                if (isTask) {
                    control = m_process.getLink(controlsEnteredIds[iii]);
                } else {
                    control = m_process.getTask(controlsEnteredIds[iii]);
                }
                controlsEntered.add(control);
            }
        }

        // From and to tasks are looked up only when an id was set, since -1 marks none.
        if (m_fromTaskId != -1) {
            m_fromTask = m_process.getTask(m_fromTaskId);
        }
        if (m_toTaskId != -1) {
            m_toTask = m_process.getTask(m_toTaskId);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Reference ids stay in transient fields until finalizeDeserialization, because m_process
        // is not set while reading.
        m_propTag = in.readShort();
        parentIndex = in.readInt();
        m_toTaskId = in.readShort();
        m_fromTaskId = in.readShort();

        tokenIndex = in.readInt();
        outputTokenIndex = in.readInt();
        enteredByIndex = in.readInt();


        int succCount = in.readInt();
        // A count of 0 leaves controlsEnteredIds null, so finalizeDeserialization builds no
        // successor list.
        if (succCount >0) {
            controlsEnteredIds = new int[succCount];
            for (int iii=0 ; iii<succCount ; iii++) {
                controlsEnteredIds[iii] = in.readInt();
            }
        }
    }

    /**
     * Reads the output token of workingObject, not of this control, and returns -1 when there is
     * none. workingObject must implement IpmTokenUser.
     */
    public long getOutputTokenId(PmContext context,
                                 PmControl workingObject,
                                 boolean isTask)
    {
        PmToken outputToken = ((IpmTokenUser)workingObject).getOutputToken(context);
        return (outputToken == null) ? -1 : outputToken.getId();
    }

    /**
     * Returns the token id of workingObject, or -1 when it has no token.
     */
    public long getTokenId(PmContext context, PmControl workingObject, boolean isTask)
    {
        PmToken token = workingObject.getToken(context);
        return (token == null) ? -1 : token.getId();
    }


    /**
     * Looks up ctrlDefId in the task or link space under this control's own parent and token.
     */
    public PmControl find(PmContext context,
                          long ownerId,
                          long ctrlDefProcId,
                          long ctrlDefId,
                          boolean isTask,
                          long tokenId)
    {
        return m_process.findInstanceByToken(context,
                                             m_parent,
                                             (isTask) ? PmObjectSpace.TASK : PmObjectSpace.LINK,
                                             ctrlDefId,
                                             m_token );
    }

    /**
     * Proxy creation goes to ImrHelperImpl with this control as source, passing the kinship and
     * createUnresolved flag through.
     */
    public PmControl constructRelativeObject(IpmInstCtrlId sourceId,
                                             PmControl controlDef,
                                             IpmInstCtrlId.Kin kinship,
                                             boolean createUnresolved,
                                             boolean isTask)
    {
        return ImrHelperImpl.createProxy(this,
                                         controlDef,
                                         kinship,
                                         createUnresolved );
    }


}
