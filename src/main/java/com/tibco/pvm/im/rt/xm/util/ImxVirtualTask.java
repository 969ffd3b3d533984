/*
 * Stands in for a task of a running process before that task has an instance of its own, wrapping
 * a prototype task and putting off finding or creating the real instance until a call needs it.
 * Until then, getId returns a control id built from the process and the prototype, and the
 * navigation queries throw UnsupportedOperationException. Each setter, stamp and event-scheduling
 * method first calls resolveTarget and then forwards the call to the resolved task. Reads such as
 * getState, getName or getAttribute forward without resolving, so before resolution they answer
 * from the prototype.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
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
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.api.id.IpmCtrlId;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImxVirtualTask implements PmTask {
    /**
     * Holds the prototype until resolveTarget replaces it with the task the mapper returns or
     * creates; after that it is not reassigned.
     */
    private PmTask target;
    /**
     * True from construction until the first resolveTarget call. The navigation methods check it
     * so they do not return the prototype's links and children in place of this process's.
     */
    private boolean unresolved;
    private final ImxInstProcess process;
    private final ImxCtrlId ctrlId;

    public ImxVirtualTask(ImxInstProcess p, PmTask prototype) {
        process = p;
        target = prototype;
        unresolved = true;
        PmId procId = process.getId();
        // The prototype's id must be an IpmCtrlId, or this cast throws ClassCastException. The
        // interim id takes the URI prefix and primary id from the process and the definition info
        // from the prototype, with -1 as the last argument.
        ctrlId = new ImxCtrlId(procId.getURIPrefix(), ((IpmCtrlId)prototype.getId()).getDefInfo(), procId.getPrimaryId(), -1);
    }

    /**
     * Resolves once per wrapper: the flag is cleared before the lookup, so each later call returns
     * at once, whatever the lookup did.
     */
    private void resolveTarget(PmContext ctx) {
        if (unresolved) {
            unresolved = false;
            // The process root task must be an ImxCtrlMapper. Tasks are looked up by the
            // prototype's primary id, narrowed to int.
            ImxCtrlMapper ctrlMapper = (ImxCtrlMapper) process.getRootTask(ctx);
            PmTask taskToFind = ctrlMapper.getTask((int) target.getId().getPrimaryId());
            if (taskToFind == null) {
                // not known to the mapper yet: instantiate it from the prototype
                taskToFind = ImxInstantiationUtil.instantiateTask(ctx, ctrlMapper, target);
            }

            // From here on, every forwarded call, including getId, goes to the mapper's task
            // rather than the prototype.
            target = taskToFind;
        }
    }

    @Override
    public PmTaskClass getTaskClass() {
        return target.getTaskClass();
    }

    public void setDirectSuccessor(PmContext context, PmTask successorTask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PmTask getDirectSuccessor(PmContext context) {
        // Throws while unresolved because target is still the prototype, and plain getters never
        // resolve; a caller must trigger resolution first, for example through instantiate or any
        // setter.
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getDirectSuccessor(context);
        }
    }

    public PmTask getDirectPredecessor(PmContext context) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getDirectPredecessor(context);
        }
    }

    @Override
    public List<PmLink> getSuccessorLinks(PmContext context) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getSuccessorLinks(context);
        }
    }

    @Override
    public List<PmLink> getPredecessorLinks(PmContext context) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getPredecessorLinks(context);
        }
    }

    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name, PmTaskClass taskClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<PmTask> getChildTasks(PmContext context, Short tag) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getChildTasks(context, tag);
        }
    }

    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name, PmTask fromTask,
            PmTask toTask, PmLinkClass linkClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<PmLink> getChildLinks(PmContext context, Short tag) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getChildLinks(context, tag);
        }
    }

    /**
     * Unlike getChildTasks, there is no unresolved check here, so before resolution this answers
     * for the prototype.
     */
    @Override
    public boolean hasChildTasks(PmContext context) {
        return target.hasChildTasks(context);
    }

    @Override
    public List<PmTask> getBoundaryChildTasks(PmContext context, BoundaryType boundaryType, Short tag) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getBoundaryChildTasks(context, boundaryType, tag);
        }
    }

    /**
     * Does nothing; there is no state to reset in the wrapper itself.
     */
    public void reset(PmContext context) {
        return;
    }

    /**
     * Resolves without changing anything else, so callers can force the real task into being
     * before they navigate from it.
     */
    public void instantiate(PmContext context) {
        resolveTarget(context);
    }

    @Override
    public PmWuId getId() {
        // The id a caller sees changes once resolution happens. An id taken earlier is the interim
        // ctrlId, not the instance's id.
        if (unresolved) {
            return ctrlId;
        } else {
            return target.getId();
        }
    }

    @Override
    public PmObjectSpace getObjectSpace() {
        return PmObjectSpace.TASK;
    }

    @Override
    public PmProcess getProcess(PmContext context) {
        // Always the process given to the constructor, both before and after resolution.
        return process;
    }

    @Override
    public PmModule getModule(PmContext context) {
        return target.getModule(context);
    }

    /**
     * Taken from the process, not from the target, so the answer does not depend on resolution.
     */
    public PmModule getOwnerModule(PmContext context) {
        return process.getOwnerModule(context);
    }

    @Override
    public Date getStartDate(PmContext context) {
        return target.getStartDate(context);
    }

    @Override
    public void stampStartDate(PmContext context) {
        // Resolves first so the start date is stamped on the task instance rather than on the
        // prototype held before resolution.
        resolveTarget(context);
        target.stampStartDate(context);
    }

    @Override
    public Date getCompletionDate(PmContext context) {
        return target.getCompletionDate(context);
    }

    public void stampCompletionDate(PmContext context) {
        resolveTarget(context);
        target.stampCompletionDate(context);
    }

    @Override
    public short getState(PmContext context) {
        // Does not resolve. Before resolution this is the prototype's state.
        return target.getState(context);
    }

    @Override
    public boolean isFinished(PmContext context) {
        return target.isFinished(context);
    }

    @Override
    public void setState(PmContext context, short state) {
        // State changes resolve first, so they land on the task the mapper holds for this process.
        resolveTarget(context);
        target.setState(context, state);
    }

    @Override
    public boolean isBehaviorInstanceof(PmContext ctx, Class clazz) {
        return target.isBehaviorInstanceof(ctx, clazz);
    }

    @Override
    public Object invokeModelEvent(PmContext context, PmModelEvent meob) {
        // Events are invoked and scheduled only after resolution, so the handler runs against the
        // resolved task.
        resolveTarget(context);
        return target.invokeModelEvent(context, meob);
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent meob) {
        resolveTarget(context);
        target.scheduleModelEvent(context, meob);
    }

    /**
     * The isPassThrough flag is forwarded.
     */
    public void scheduleModelEvent(PmContext ctx, PmModelEvent meob, Boolean isPassThrough) {
        resolveTarget(ctx);
        target.scheduleModelEvent(ctx, meob, isPassThrough);
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent meob, PmPriority ePri) {
        resolveTarget(context);
        target.scheduleModelEvent(context, meob, ePri);
    }

    /**
     * Both the priority and isPassThrough are forwarded.
     */
    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent meob, PmPriority ePri, Boolean isPassThrough) {
        resolveTarget(context);
        target.scheduleModelEvent(context, meob, ePri, isPassThrough);
    }

    @Override
    public void delegateUnhandledException(PmContext context, PmWorkUnit pwTarget, PmEvent evTarget, Exception e) {
        // The exception is delegated after resolution, so the resolved task's handling applies.
        resolveTarget(context);
        target.delegateUnhandledException(context, pwTarget, evTarget, e);
    }

    public void delete(PmContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PmTask getPrototype(PmContext context) {
        return target.getPrototype(context);
    }

    public void enableRunChildrenInBlock(PmContext ctx, boolean bRunInBlock) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean runChildrenInBlock(PmContext ctx) {
        // Reads the flag from the target's prototype rather than from the target itself.
        return target.getPrototype(ctx).runChildrenInBlock(ctx);
    }

    public void scheduleModelEventStartBlock(PmContext ctx, PmModelEvent meob) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always false; setXARequired below ignores its argument, so this never changes.
     */
    public boolean isXARequired(PmContext context) {
        return false;
    }

    public void setXARequired(PmContext context, boolean isXARequired) {
        // ignore
    };

    public PmTask createChildTask(PmContext ctx, PmObjectType taskType, String name) {
        throw new UnsupportedOperationException();
    }

    public PmLink createChildLink(PmContext ctx, PmObjectType linkType, String name, PmTask fromTask, PmTask toTask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PmTask getParent(PmContext ctx) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getParent(ctx);
        }
    }

    @Override
    public <T extends PmControl> List<T> getSuccessors(PmContext ctx, Class<T> controlType) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getSuccessors(ctx, controlType);
        }
    }

    @Override
    public <T extends PmControl> List<T> getPredecessors(PmContext ctx, Class<T> controlType) {
        if (unresolved) {
            throw new UnsupportedOperationException();
        } else {
            return target.getPredecessors(ctx, controlType);
        }
    }

    @Override
    public int getCounter(PmContext ctx) {
        return target.getCounter(ctx);
    }

    @Override
    public void setCounter(PmContext ctx, int counter) {
        resolveTarget(ctx);
        target.setCounter(ctx, counter);
    }

    @Override
    public void setTag(PmContext ctx, short tag) {
        resolveTarget(ctx);
        target.setTag(ctx, tag);
    }

    @Override
    public short getTag(PmContext ctx) {
        return target.getTag(ctx);
    }

    @Override
    public <T extends PmControl> T findRelativeToThis(PmContext ctx, T target) {
        // while unresolved, delegate to the process root task
        if (unresolved) {
            // The parameter named target shadows the field, so the branch below uses this.target
            // for the wrapped task. While unresolved, the search starts from the process root task
            // instead of the prototype.
            return process.getRootTask(ctx).findRelativeToThis(ctx, target);
        } else {
            return this.target.findRelativeToThis(ctx, target);
        }
    }

    /**
     * Always false; the token methods below likewise report no token, no blocker and no path start
     * or stop.
     */
    public boolean isPaused(PmContext ctx) {
        return false;
    }

    public PmToken getToken() {
        return null;
    }

    public PmToken getToken(PmContext ctx) {
        return null;
    }

    public void setPathStarter(PmContext ctx, boolean isStarter) {
        throw new UnsupportedOperationException();
    }

    public boolean isPathStarter() {
        return false;
    }

    public boolean isPathStarter(PmContext ctx) {
        return false;
    }

    public boolean isPathStopper(PmContext ctx) {
        return false;
    }

    public PmTokenBlocker getTokenBlocker(PmContext ctx) {
        return null;
    }

    public void setTokenBlocker(PmContext ctx, PmTokenBlocker tokenBlocker) {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolution here uses the caller's context, which is also passed on to the target.
     */
    @Override
    public void setStatus(PmContext context, Status status) {
        resolveTarget(context);
        target.setStatus(context, status);
    }

    @Override
    public Status getStatus() {
        // Takes no context and so cannot resolve; before resolution this returns the prototype's
        // status.
        return target.getStatus();
    }

    @Override
    public int getBlockId() {
        return target.getBlockId();
    }

    @Override
    public PmObjectType getObjectType(PmContext ctx) {
        return target.getObjectType(ctx);
    }

    @Override
    public String getName(PmContext ctx) {
        // Reads the name without resolving, so before resolution it is the prototype's name.
        return target.getName(ctx);
    }

    @Override
    public void setName(PmContext ctx, String name) {
        resolveTarget(ctx);
        // Renaming resolves first, so the new name is set on the resolved task.
        target.setName(ctx, name);
    }

    @Override
    public void setTraits(PmContext ctx, Integer traits) {
        resolveTarget(ctx);
        target.setTraits(ctx, traits);
    }

    @Override
    public Integer getTraits(PmContext ctx) {
        return target.getTraits(ctx);
    }

    @Override
    public boolean isAttributeDefined(PmContext ctx, String name) {
        // Attribute reads here and below forward without resolving, while every attribute write
        // resolves first.
        return target.isAttributeDefined(ctx, name);
    }

    @Override
    public void defineAttribute(PmContext ctx, PmAttribute pmAttr) {
        resolveTarget(ctx);
        // Definitions are added to the resolved task, not to the prototype held before resolution.
        target.defineAttribute(ctx, pmAttr);
    }

    @Override
    public void defineAttribute(PmContext ctx, String name, DataType dataType, Object diff, Short traits) {
        resolveTarget(ctx);
        target.defineAttribute(ctx, name, dataType, diff, traits);
    }

    @Override
    public void removeAttribute(PmContext ctx, String name) {
        resolveTarget(ctx);
        target.removeAttribute(ctx, name);
    }

    @Override
    public PmAttribute getAttribute(PmContext ctx, String name) {
        return target.getAttribute(ctx, name);
    }

    @Override
    public Object getAttributeValue(PmContext ctx, String name) throws PmModelException {
        return target.getAttributeValue(ctx, name);
    }

    @Override
    public Object getAttributeRawValue(PmContext ctx, String name) throws PmModelException {
        return target.getAttributeRawValue(ctx, name);
    }

    @Override
    public void setAttributeValue(PmContext ctx, String name, Object value) throws PmModelException {
        resolveTarget(ctx);
        // Resolves before writing, so the value goes to the task instance.
        target.setAttributeValue(ctx, name, value);
    }

    @Override
    public PmAttribute updateAttributeValue(PmContext ctx, String name, Object value) throws PmModelException {
        resolveTarget(ctx);
        return target.updateAttributeValue(ctx, name, value);
    }

    @Override
    public void setAttributeTraits(PmContext ctx, String name, Short traits) throws PmAttributeNotFoundException {
        resolveTarget(ctx);
        target.setAttributeTraits(ctx, name, traits);
    }

    @Override
    public List<PmAttribute> getAttributes(PmContext ctx, PmAttrFilter filter) {
        return target.getAttributes(ctx, filter);
    }

    @Override
    public void setAttributeValues(PmContext ctx, Map<String, Object> attributes) throws PmModelException {
        resolveTarget(ctx);
        // The bulk write resolves once and then hands the whole map to the target.
        target.setAttributeValues(ctx, attributes);
    }

    @Override
    public void setAttributeValues(PmContext ctx, Map<String, Object> attributes, PmAttributed.SettingStrategy strategy)
            throws PmBulkSetException {
        resolveTarget(ctx);
        // Same as above, with the target applying the given SettingStrategy. Any
        // PmBulkSetException comes from the target.
        target.setAttributeValues(ctx, attributes, strategy);
    }
}
