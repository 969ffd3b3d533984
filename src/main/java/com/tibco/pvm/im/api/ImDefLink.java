/*
 * Models one definition-time link from a source task to a target task inside a process. The
 * constructor records both end tasks, marks which ends share the link's parent task, and registers
 * the link as a successor of the source and a predecessor of the target. Successor and predecessor
 * queries return that single end task, or an empty list when links are asked for. Changing the
 * token blocker or path-starter setting recomputes a summary bit on the target or source task by
 * scanning that task's links.
 */
package com.tibco.pvm.im.api;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;
import com.tibco.pvm.infra.util.IpmInstResolverUtil;
import com.tibco.pvm.infra.util.IpmStructureValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImDefLink extends ImDefControl implements PmLink, IpmLinkData {
    private static final long serialVersionUID = 1L;

    public ImDefLink(PmContext context, ImDefProcess process, ImDefTask task,
            int parentCtlId, PmObjectType objectType, String name, ImDefTask fromTask,
            ImDefTask toTask, short linkClass, int blockId) {
        // The definition info carries the process primary id, the parent control id, the link
        // class code and the LINK space; getLinkClass later reads the class code back out of this
        // id.
        super(process, task, parentCtlId, objectType, name, new IpmDefInfoImpl(
                process.getId().getPrimaryId(), parentCtlId, linkClass, PmObjectSpace.LINK), blockId);
        m_fromTask = fromTask;
        m_toTask = toTask;
        ImDefTask parent = task;
        // flag the end tasks that share this link's parent
        if (fromTask.getParent(context) == parent) {
            setDetail(8192, true);
        }
        if (toTask.getParent(context) == parent) {
            setDetail(4096, true);
        }
        // register this link with both end tasks
        fromTask.addSuccessor(this);
        toTask.addPredecessor(this);
        // Both bits are set on every link, whatever its end tasks are.
        setDetail(1048576, true);
        setDetail(2097152, true);
    }

    /**
     * @see com.tibco.pvm.api.PmLink#getToTask(PmContext)
     */
    public PmTask getToTask(PmContext context) {
        return m_toTask;
    }

    /**
     * @see com.tibco.pvm.api.PmLink#mayHaveMultipleSuccessors(PmContext)
     */
    public boolean mayHaveMultipleSuccessors(PmContext context) {
        return IpmInstResolverUtil.mayHaveMultipleSuccessors(context, this);
    }

    /**
     * @see com.tibco.pvm.api.PmLink#mayHaveMultiplePredecessors(PmContext)
     */
    public boolean mayHaveMultiplePredecessors(PmContext context) {
        return IpmInstResolverUtil.mayHaveMultiplePredecessors(context, this);
    }

    /**
     * @see com.tibco.pvm.api.PmLink#getLinkClass()
     */
    public PmLinkClass getLinkClass() {
        // m_id is cast to IpmCtrlId because the constructor built it from an IpmDefInfoImpl; the
        // short class id is the linkClass passed there.
        short classId = ((IpmCtrlId) m_id).getDefInfo().getClassId();
        return PmLinkClass.fromCode(classId);
    }

    @Override
    public PmLink getPrototype(PmContext context) {
        return this;
    }

    /**
     * @see com.tibco.pvm.api.PmLink#getFromTask(PmContext)
     */
    public PmTask getFromTask(PmContext context) {
        return m_fromTask;
    }

    /**
     * Only tasks follow a link. PmLink.class gives an immutable empty list, PmControl or PmTask
     * gives a one-element list holding the target task, null throws NullPointerException and any
     * other class throws IllegalArgumentException.
     */
    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass) {
        List<T> successors = null;
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        } else if (controlClass == PmLink.class) {
            successors = Collections.emptyList();
        } else if (controlClass == PmControl.class || controlClass == PmTask.class) {
            if (m_toTask == null) {
                successors = Collections.emptyList();
            } else {
                successors = new ArrayList<T>(1);
                successors.add((T) m_toTask);
            }
        } else {
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
        }
        return successors;
    }

    /**
     * This mirrors getSuccessors but uses the source task, so a link's only predecessor is
     * m_fromTask.
     */
    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass) {
        List<T> predecessors = null;
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        } else if (controlClass == PmLink.class) {
            predecessors = Collections.emptyList();
        } else if (controlClass == PmControl.class || controlClass == PmTask.class) {
            if (m_fromTask == null) {
                predecessors = Collections.emptyList();
            } else {
                predecessors = new ArrayList<T>(1);
                predecessors.add((T) m_fromTask);
            }
        } else {
            throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
        }
        return predecessors;
    }

    @Override
    public void setTokenBlocker(PmContext context, PmTokenBlocker tokenBlocker) {
        super.setTokenBlocker(context, tokenBlocker);
        boolean hasPB = false;
        // hasDetail(512) and the mask 0x200 test the same bit, so the scan is skipped when this
        // link already carries it.
        if(this.hasDetail(512)) {
            hasPB = true;
        } else {
            // The target's predecessor links include this link, registered in the constructor.
            // Each is cast to ImDefLink. For example, with links A (0x200 set) and B, changing B's
            // blocker still leaves the task bit set because A has it.
            List<PmLink> predLinks = m_toTask.getPredecessors(context, PmLink.class);
            for(PmLink pred : predLinks) {
                ImDefLink link = (ImDefLink)pred;
                if((link.getDetails() & 0x200) != 0) {
                    hasPB = true;
                    break;
                }
            }
        }
        // The bit is set or cleared, so it drops once no predecessor link carries 0x200.
        m_toTask.setDetail(4194304, hasPB);
    }
    
    @Override
    public void setPathStarter(PmContext context, boolean isPathStarter) {
        super.setPathStarter(context, isPathStarter);
        boolean hasPS = false;
        // A true argument decides at once; otherwise every successor link of the source task is
        // checked for bit 0x100, and the result goes into the source task's 8388608 bit.
        if(isPathStarter) {
            hasPS = true;
        } else {
            List<PmLink> links = m_fromTask.getSuccessors(context, PmLink.class);
            for(PmLink link : links) {
                ImDefLink ctrlobj = (ImDefLink)link;
                if((ctrlobj.getDetails() & 0x100) != 0) {
                    hasPS = true;
                    break;
                }
            }
        }
        m_fromTask.setDetail(8388608, hasPS);
    }
    
	@Override
	protected void validateStarterStopper(PmContext context, boolean checkingPathStarter) {
		IpmStructureValidator.validatePathStarterStopper(context, this, checkingPathStarter);
	}
	
    @Override
    protected Map<String, IpmProperty> getProperties() {
        // Every link shares the LINK system property table, which ImDefObject consults before its
        // own attribute map.
        return IpmSysProps.LINK.getProperties();
    }
}
