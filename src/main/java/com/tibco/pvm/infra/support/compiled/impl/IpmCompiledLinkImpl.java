/*
 * Represents a compiled, read-only link between two tasks, built on the control base class, which
 * resolves its from and to tasks and their one-element lists during compile() or deserialization.
 * Neighbour queries answer by class: PmControl or PmTask gets the single task list, PmLink gets an
 * empty list because a link has no link neighbours, null raises NullPointerException and any other
 * class raises IllegalArgumentException. System properties come from IpmSysProps.LINK, and the
 * link is its own prototype.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;
import com.tibco.pvm.infra.util.IpmInstResolverUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IpmCompiledLinkImpl extends IpmCompiledControlAbstract implements IpmCompiledLink {

    private static final long serialVersionUID = 1L;

    public IpmCompiledLinkImpl(PmContext _ctx, IpmCompiledProcess _owner, IpmLinkData _linkData, IpmCmpIdMapper _idMapper) {
        super(_ctx, _owner, _linkData, _idMapper);
    }

    public PmInstantiationType getInstantiationType() {
        return PmInstantiationType.INSTANCE;
    }

    @Override
    public PmTask getToTask(PmContext _ctx) {
        return this.m_toTask;
    }

    public boolean mayHaveMultipleSuccessors(PmContext _ctx) {
        // Delegates to the shared resolver utility, passing this link.
        return IpmInstResolverUtil.mayHaveMultipleSuccessors(_ctx, this);
    }

    public boolean mayHaveMultiplePredecessors(PmContext _ctx) {
        return IpmInstResolverUtil.mayHaveMultiplePredecessors(_ctx, this);
    }

    public PmLinkClass getLinkClass() {
        // The link class comes from the classId in the control id's definition info, not from the
        // base class's classId field.
        final short classId = ((IpmCtrlId) this.m_id).getDefInfo().getClassId();
        return PmLinkClass.fromCode(classId);
    }

    @Override
    public PmTask getFromTask(PmContext _ctx) {
        return this.m_fromTask;
    }

    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass) {
        // The class is compared by identity, so a subinterface of PmTask falls through to
        // IllegalArgumentException. For example, passing PmLink.class returns an empty list.
        if(controlClass == com.tibco.pvm.api.PmControl.class
        || controlClass == PmTask.class) {
            // An unchecked cast of the shared unmodifiable list built in the base class; callers
            // cannot change it.
            return (List<T>)m_toTaskList;
        }
        else if(controlClass == com.tibco.pvm.api.PmLink.class){
            return Collections.emptyList();
        }
        else if(controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        else {
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
        }
    }

    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass) {
        if(controlClass == com.tibco.pvm.api.PmControl.class
        || controlClass == PmTask.class) {
            return (List<T>)m_fromTaskList;
        }
        else if(controlClass == com.tibco.pvm.api.PmLink.class){
            return Collections.emptyList();
        }
        else if(controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        else {
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
        }
    }

    @Override
    protected Map<String, IpmProperty> getProperties() {
        return IpmSysProps.LINK.getProperties();
    }

    @Override
    public PmLink getPrototype(PmContext _ctx)
    {
        return this;
    }
}
