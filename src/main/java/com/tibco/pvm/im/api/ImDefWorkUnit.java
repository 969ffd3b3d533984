/*
 * Definition-side base for work units. It exposes a typed PmWuId and allows edits only while the
 * owning module is not read-only. It reports a fixed "no state, no dates" view. Runtime operations
 * (setting state, stamping dates, delegating exceptions, scheduling or invoking model events) each
 * throw PmModelException code 102301 with this object as its source. Behavior lookups go through
 * the object type, and isDef reports true.
 */
package com.tibco.pvm.im.api;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.support.objdata.IpmWorkUnitData;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.util.Date;

public abstract class ImDefWorkUnit extends ImDefObject implements PmWorkUnit,
        IpmWorkUnitData {
    private static final long serialVersionUID = 1L;

    protected ImDefWorkUnit(PmObjectType objectType, PmWuId id, String name) {
        super(objectType, id, name);
    }

    @Override
    public PmWuId getId() {
        // The cast holds because the constructor only accepts a PmWuId, which it hands to the
        // superclass as the id.
        return (PmWuId) super.getId();
    }

    @Override
    public PmWuId getPmId(String uriPrefix) {
        // Returns the same id as getId; the uriPrefix argument is not used.
        return (PmWuId) super.getId();
    }

    @Override
    protected void validateIsEditable(PmContext context) {
        // Editability follows the owning module's read-only flag. The cast requires that module to
        // be an ImModule; any other PmModule implementation gives a ClassCastException here.
        PmModule module = getModule(context);
        if (((ImModule) module).isReadOnly()) {
            throw new PmSystemException(
                    100306,
                    new Object[] { getName() }, null);
        }
    }

    /* access methods for derived objects */

    public void setState(PmContext context, short state) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void stampStartDate(PmContext context) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void stampCompletionDate(PmContext context) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public short getState(PmContext context) {
        // -1 stands for having no runtime state; the context-free getState() below returns the
        // same value.
        return -1;
    }

    public boolean isFinished(PmContext context) {
        return false;
    }

    public boolean isBehaviorInstanceof(PmContext context, Class clazz) {
        // Rejecting null up front gives a named message instead of a bare NullPointerException
        // from isAssignableFrom.
        if (clazz == null) {
            throw new NullPointerException("Class cannot be null");
        }
        // True when the behavior's class is clazz itself or a subtype of it; for example, passing
        // PmBaseBehavior.class matches any behavior returned by getBehavior.
        return clazz.isAssignableFrom(getBehavior(context).getClass());
    }

    /** *** IpmWorkUnitData Implementation ******* */
    public short getState() {
        return -1;
    }

    public Date getStartDate(PmContext context) {
        // No start or completion date exists for a definition, so both date getters return null
        // rather than a placeholder date.
        return null;
    }

    public Date getCompletionDate(PmContext context) {
        return null;
    }

    public PmBaseBehavior getBehavior(PmContext context) {
        // The behavior belongs to the object type, so every work unit of the same type shares it.
        return getObjectType(context).getBehavior();
    }

    // /////////////////////////
    // PmWorkUnit methods
    // /////////////////////////

    public void delegateUnhandledException(PmContext context,
            PmWorkUnit eventTarget, PmEvent event, Exception unhandledException) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event,
            Boolean paused) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event,
            PmPriority priority) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event,
            PmPriority priority, Boolean paused) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public Object invokeModelEvent(PmContext context, PmModelEvent event) {
        throw new PmModelException(
                102301,
                null, null, this);
    }

    public boolean isDef() {
        return true;
    }
}
