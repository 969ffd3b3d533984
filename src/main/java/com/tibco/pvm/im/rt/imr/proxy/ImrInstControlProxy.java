/*
 * Stands in for a control inside an instance process, keeping the owning process and an instance
 * id and forwarding most calls to a proxied object that may still be a definition rather than a
 * real instance. Most read methods call the subclass hook _lookupObject first, and most mutating
 * methods call _ensureReal, so the proxied object can be swapped for a real one before it is used.
 * The flag m_proxyIsDef records which kind the proxied object currently is. While it is a
 * definition, parent, relative and "__Id" queries are answered by building cousin proxies or
 * reading the id. Identity, hashing and event routing are tied to the id and the process rather
 * than to the proxied object.
 */
package com.tibco.pvm.im.rt.imr.proxy;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmMemControl;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.imr.ImrInstControl;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.util.attr.IpmPropAttrImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.util.exception.IpmNotImplementedException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * OT is the control type being proxied, for example PmLink in the link subclass. Methods that cast
 * m_proxiedObject to ImrInstControl, IpmObjectExt or IpmTokenUser assume the proxied object also
 * implements those interfaces.
 */
public abstract class ImrInstControlProxy<OT extends PmControl>
        implements PmMemControl, ImrInstControl, IpmTokenUser, IpmObjectExt, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The owning process answers getProcess, owner module, token lookup and event queuing, so none
     * of those calls need the proxied object.
     */
    protected final ImrInstProcess m_process;
    /**
     * This id is the proxy's identity: getId, getIpmId, getObjectSpace, hashCode, equals and
     * toString all read it and never trigger a lookup.
     */
    protected final IpmInstCtrlId m_id;
    //NOTE: To avoid serialization we make this transient, but will need to re-init post-
    // deserialize on first use.
    protected transient OT m_proxiedObject;
    /**
     * This flag is true while m_proxiedObject is a definition. The link subclass clears it once
     * _lookupObject or _ensureReal has installed a real link.
     */
    protected boolean m_proxyIsDef;

    /**
     * Normal Constructor
     *
     * @param process
     * @param proxiedType
     * @param id
     */
    protected ImrInstControlProxy(ImrInstProcess process, OT proxiedType, IpmInstCtrlId id) {
        m_process = process;
        m_proxiedObject = proxiedType;
        m_id = id;
        // The flag is derived from the passed object's own id, so a definition object yields true
        // and an instance yields false. The passed object must be non-null because getId() is
        // called on it here.
        m_proxyIsDef = !proxiedType.getId().isInstance();
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    public OT getProxiedObject() {
        return m_proxiedObject;
    }

    @Override
    public <T extends PmControl> T findRelativeToThis(PmContext context, T controlDef) {
        _lookupObject();
        // The check runs after the lookup because the lookup may already have replaced the
        // definition with a real instance. If it is still a definition, a cousin proxy of
        // controlDef is built and context is not used.
        if (m_proxyIsDef) {
            return ImrHelperImpl.createProxy(this, controlDef, IpmInstCtrlId.Kin.COUSIN, true);
        } else {
            return m_proxiedObject.findRelativeToThis(context, controlDef);
        }
    }

    /**
     * This always reports false without consulting the proxied object.
     */
    public boolean isPaused(PmContext context) {
        return false;
    }

    @Override
    public int getCounter(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getCounter(context);
    }

    @Override
    public PmControl getPsEnteredBy() {
        _lookupObject();
        // The proxied object must implement ImrInstControl, otherwise this cast throws
        // ClassCastException.
        return ((ImrInstControl) m_proxiedObject).getPsEnteredBy();
    }

    @Override
    public void setCounter(PmContext context, int counter) {
        // Writes call _ensureReal first, so a proxy still backed by a definition gets a real
        // instance before the change is applied. In the link subclass this creates the zeroth
        // link.
        _ensureReal(context);
        m_proxiedObject.setCounter(context, counter);
    }

    @Override
    public int getDetails(PmContext context) {
        _lookupObject();
        return ((IpmObjectExt) m_proxiedObject).getDetails(context);
    }

    @Override
    public boolean hasDetail(PmContext context, int detail) {
        _lookupObject();
        return ((IpmObjectExt) m_proxiedObject).hasDetail(context, detail);
    }

    @Override
    public PmProcess getProcess(PmContext context) {
        //First try to bypass getting the object, in case this can be short-circuited
        // to save a map
        return m_process;
    }

    @Override
    public ImrInstProcess getProcess() {
        //First try to bypass getting the object, in case this can be short-circuited
        // to save a map
        return m_process;
    }

    @Override
    public PmTask getParent(PmContext context) {
        _lookupObject();
        //TODO: refined handling- this only handles def proxies
        PmTask parent = m_proxiedObject.getParent(context);
        // A definition's parent is itself a definition, so for a definition-backed proxy it is
        // replaced. Either the process's actual task named by the parent indicator id is used, or
        // a cousin proxy of the definition parent is built.
        if (m_proxyIsDef) {
            //When creating the proxy, we want to build it for ourselves (our def is a copy of
            // this proxy). So we actually want to create the proxy for the same actual parent
            // we are in reality (hence the IpmInstCtrlId.Kin.COUSIN value).
            if (m_id.indicatorIsActualParent()) {
                // The parent indicator id is a long, narrowed to int because getTask takes an int
                // index.
                parent = m_process.getTask((int) m_id.getParentIndicatorId());
            } else {
                parent = ImrHelperImpl.createProxy(this, parent, IpmInstCtrlId.Kin.COUSIN, true);
            }
        }
        return parent;
    }

    public void scheduleEventForParent(PmContext context, int eventCode, Object data) {
        // The event is routed through getParent, so a definition-backed proxy posts it to the
        // resolved task or a cousin proxy. The event's source is this proxy, not the proxied
        // object.
        getParent(context).scheduleModelEvent(context,
            PmModelEventFactory.newEvent(eventCode, this, data));
    }

    @Override
    public PmToken getToken() {
        _lookupObject();
        return m_proxiedObject.getToken();
    }

    @Override
    public PmToken getToken(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getToken(context);
    }

    @Override
    public void setTag(PmContext context, short tag) {
        _ensureReal(context);
        m_proxiedObject.setTag(context, tag);
    }

    @Override
    public short getTag(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getTag(context);
    }

    @Override
    public void updateOutputToken(PmContext context, IpmToken token) {
        _ensureReal(context);
        ((IpmTokenUser) m_proxiedObject).updateOutputToken(context, token);
    }

    @Override
    public IpmToken getOutputToken(PmContext context) {
        _lookupObject();
        return ((IpmTokenUser) m_proxiedObject).getOutputToken(context);
    }

    @Override
    public void updatePathStarterEnteredBy(PmContext context, PmControl control) {
        _ensureReal(context);
        ((IpmTokenUser) m_proxiedObject).updatePathStarterEnteredBy(context, control);
    }

    @Override
    public PmControl findInstanceByToken(PmContext context, PmTask parent, PmToken token) {
        _lookupObject();
        // The answer comes from the process, using the object space and definition id stored in
        // m_id. The parent argument must be an ImrInstTask for the cast to succeed.
        return m_process.findInstanceByToken(context, (ImrInstTask) parent, m_id.getObjectSpace(),
            m_id.getDefInfo().getObjectDefId(), token);
    }

    @Override
    public boolean isPathStarter() {
        _lookupObject();
        return m_proxiedObject.isPathStarter();
    }

    @Override
    public boolean isPathStarter(PmContext context) {
        _lookupObject();
        return m_proxiedObject.isPathStarter(context);
    }

    public void setPathStarter(PmContext context, boolean isPathStarter) {
        // Changing the path-starter flag is not supported on a proxy; every call throws.
        throw new PmModelException(102399, null, null, this);
    }

    @Override
    public boolean isPathStopper(PmContext context) {
        _lookupObject();
        return m_proxiedObject.isPathStopper(context);
    }

    @Override
    public PmTokenBlocker getTokenBlocker(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getTokenBlocker(context);
    }

    /**
     * Replacing the token blocker is likewise rejected on every call.
     */
    public void setTokenBlocker(PmContext context, PmTokenBlocker filter) {
        throw new PmModelException(102399, null, null, this);
    }

    @Override
    public PmModule getModule(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getModule(context);
    }

    public PmModule getOwnerModule(PmContext context) {
        // Unlike getModule, which asks the proxied object, this is answered by the owning process
        // without a lookup.
        return m_process.getOwnerModule(context);
    }

    @Override
    public Date getStartDate(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getStartDate(context);
    }

    @Override
    public void stampStartDate(PmContext context) {
        _ensureReal(context);
        m_proxiedObject.stampStartDate(context);
    }

    @Override
    public Date getCompletionDate(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getCompletionDate(context);
    }

    @Override
    public void stampCompletionDate(PmContext context) {
        _ensureReal(context);
        m_proxiedObject.stampCompletionDate(context);
    }

    @Override
    public short getState(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getState(context);
    }

    @Override
    public boolean isFinished(PmContext context) {
        _lookupObject();
        return m_proxiedObject.isFinished(context);
    }

    @Override
    public void setState(PmContext context, short state) {
        _ensureReal(context);
        m_proxiedObject.setState(context, state);
    }

    @Override
    public boolean isBehaviorInstanceof(PmContext context, Class clazz) {
        _lookupObject();
        return m_proxiedObject.isBehaviorInstanceof(context, clazz);
    }

    public Object invokeModelEvent(PmContext context, PmModelEvent event) {
        // The null check comes before the lookup, so a bad call throws without resolving the
        // proxy. The event is run by the process work with this proxy, not the proxied object, as
        // its target.
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        _lookupObject();
        return m_process.getProcessWork().invokeModelEvent(context, this, event);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority,
        Boolean paused) {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        // A null priority is treated as NORMAL before it is converted with toCode().
        if (priority == null) {
            priority = PmPriority.NORMAL;
        }
        //Events for proxies are always scheduled on the Process queue.
        _lookupObject();
        // A null paused value is passed through unchanged; the three shorter overloads below all
        // funnel into this method with NORMAL and/or null.
        m_process.getProcessWork().scheduleModelEvent(context, this, event, priority.toCode(), 0,
            paused);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, Boolean paused) {
        scheduleModelEvent(context, event, PmPriority.NORMAL, paused);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event) {
        scheduleModelEvent(context, event, PmPriority.NORMAL, null);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority) {
        scheduleModelEvent(context, event, priority, null);
    }

    @Override
    public void delegateUnhandledException(PmContext context, PmWorkUnit eventTarget,
        PmEvent event, Exception unhandledException) {
        _ensureReal(context);
        m_proxiedObject.delegateUnhandledException(context, eventTarget, event, unhandledException);
    }

    @Override
    public PmObjectType getObjectType(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getObjectType(context);
    }

    @Override
    public String getName(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getName(context);
    }

    @Override
    public void setName(PmContext context, String name) {
        _ensureReal(context);
        m_proxiedObject.setName(context, name);
    }

    /**
     * Deleting through a proxy is not supported; every call throws.
     */
    public void delete(PmContext context) {
        throw new PmModelException(102399, null, null, this);
    }

    @Override
    public PmWuId getId() {
        //First try to bypass getting the object, in case this can be short-circuited
        // to save a map
        return m_id;
    }

    @Override
    public PmObjectSpace getObjectSpace() {
        //First try to bypass getting the object, in case this can be short-circuited
        // to save a map
        return m_id.getObjectSpace();
    }

    @Override
    public boolean isAttributeDefined(PmContext context, String name) {
        _lookupObject();
        return m_proxiedObject.isAttributeDefined(context, name);
    }

    @Override
    public void defineAttribute(PmContext context, PmAttribute attribute) {
        _ensureReal(context);
        m_proxiedObject.defineAttribute(context, attribute);
    }

    @Override
    public void defineSysAttribute(PmContext context, String name, DataType attrType,
        Object defaultValue, Short details) {
        _ensureReal(context);
        ((IpmObjectExt) m_proxiedObject).defineSysAttribute(context, name, attrType, defaultValue,
            details);
    }

    @Override
    public void defineAttribute(PmContext context, String name, DataType attrType,
        Object defaultValue, Short details) {
        _ensureReal(context);
        m_proxiedObject.defineAttribute(context, name, attrType, defaultValue, details);

    }

    @Override
    public void removeAttribute(PmContext context, String name) {
        _ensureReal(context);
        m_proxiedObject.removeAttribute(context, name);

    }

    @Override
    public PmAttribute getAttribute(PmContext context, String name) {
        _lookupObject();
        // The shortcut applies only while still backed by a definition and only for the name
        // "__Id". Other names starting with "__" fall through to the proxied object.
        if (m_proxyIsDef && name != null && name.startsWith("__")) {
            if (name.equals("__Id")) {
                //Can avoid the lookup (since attr is static)
                IpmProperty prop;
                // A TASK object space takes the task property set; any other object space takes
                // the link set. For example, a definition-backed link proxy gets an attribute
                // built from the link "__Id" property wrapping m_id.
                if (m_id.getObjectSpace() == PmObjectSpace.TASK) {
                    prop = IpmSysProps.TASK.getProperties().get("__Id");
                } else {
                    prop = IpmSysProps.LINK.getProperties().get("__Id");
                }
                return new IpmPropAttrImpl(prop, this.m_id);
            }
        }
        return m_proxiedObject.getAttribute(context, name);
    }

    @Override
    public Object getAttributeValue(PmContext context, String name) throws PmModelException {
        _lookupObject();
        //Just like above, we never care about the actual attached attribute info up level,
        // just the value, so we can do just the one check.
        if (m_proxyIsDef && name != null && name.startsWith("__")) {
            // This returns this proxy's own id rather than the definition's id, so callers see the
            // instance identity.
            if (name.equals("__Id")) {
                //Can avoid the lookup (since attr is static)
                return m_id;
            }
        }
        return m_proxiedObject.getAttributeValue(context, name);
    }

    @Override
    public void setAttributeValue(PmContext context, String name, Object value)
        throws PmModelException {
        _ensureReal(context);
        m_proxiedObject.setAttributeValue(context, name, value);
    }

    @Override
    public PmAttribute updateAttributeValue(PmContext context, String name, Object value)
        throws PmModelException {
        _ensureReal(context);
        return m_proxiedObject.updateAttributeValue(context, name, value);
    }

    @Override
    public void setAttributeTraits(PmContext context, String name, Short traits)
        throws PmAttributeNotFoundException {
        _ensureReal(context);
        m_proxiedObject.setAttributeTraits(context, name, traits);
    }

    @Override
    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter) {
        //Similar situation as getAttribute() - the local core object is ALWAYS used to determine
        // whether the attribute exists and its type.
        _lookupObject();
        return m_proxiedObject.getAttributes(context, filter);
    }

    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues)
        throws PmModelException {
        _ensureReal(context);
        m_proxiedObject.setAttributeValues(context, attrValues);
    }

    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues,
        PmAttributed.SettingStrategy strategy) throws PmBulkSetException {
        _ensureReal(context);
        m_proxiedObject.setAttributeValues(context, attrValues, strategy);
    }

    @Override
    public void ensureReal(PmContext context) {
        // The first test skips the lookup entirely for a proxy that is already real. The second
        // test runs after the lookup because the lookup may have resolved it. For example, a link
        // proxy with a virtual id stays a definition after _lookupObject, so _ensureReal then
        // creates its zeroth link.
        if (m_proxyIsDef) {
            _lookupObject();
            if (m_proxyIsDef) {
                _ensureReal(context);
            }
        }
    }

    //Internal API

    public IpmCtrlId getIpmId() {
        //First try to bypass getting the object, in case this can be short-circuited
        // to save a map
        return m_id;
    }

    @Override
    public long getParentId() {
        _lookupObject();
        if (m_proxyIsDef) {
            // For a definition-backed proxy, the id comes from getParent with a null context. That
            // is either the actual parent task or the cousin proxy built there.
            return getParent(null).getId().getPrimaryId();
        } else {
            // A resolved proxy defers to the real control, which must implement ImrInstControl.
            return ((ImrInstControl) m_proxiedObject).getParentId();
        }
    }

    @Override
    public void setToken(IpmToken token) {
        //Setting a token directly is not supported on proxies.
        throw new IpmNotImplementedException();
    }

    /**
     * The method delegates to getAttributeValue, so the "__Id" shortcut also applies to raw
     * values.
     */
    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException {
        //Proxies have no separate raw value, so the regular value lookup is used.
        return this.getAttributeValue(context, name);
    }

    /**
     * This hook may replace m_proxiedObject and clear m_proxyIsDef, but it must leave a non-null
     * proxied object, since every forwarding method dereferences it right after. The link subclass
     * resolves only when the id is not virtual.
     */
    protected abstract void _lookupObject();

    /**
     * This hook must leave a real instance in m_proxiedObject and clear m_proxyIsDef. The link
     * subclass does this by asking the process to create the zeroth link.
     */
    protected abstract void _ensureReal(PmContext context);

    @Override
    public void setTraits(PmContext context, Integer value) {
        _ensureReal(context);
        m_proxiedObject.setTraits(context, value);
    }

    @Override
    public Integer getTraits(PmContext context) {
        _lookupObject();
        return m_proxiedObject.getTraits(context);
    }

    public PmControl.Status getStatus() {
        // The status is fixed at NOT_STARTED regardless of the proxied object, matching setStatus
        // below, which ignores changes.
        return PmControl.Status.NOT_STARTED;
    }

    public void setStatus(PmContext context, PmControl.Status status) {
        //Proxies ignore status changes.
    }

    @Override
    public int hashCode() {
        //NOTE: We alias the proxy as its ID, for both hashing and equals - thus we use the same
        // hashcode. This gives us the "transforming" behavior we desire.
        return m_id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean theSame = false;

        // Any ImrInstControl whose getId() equals m_id compares equal, which can include the real
        // control the proxy stands for. The object is cast to PmObject, so it must implement that
        // interface. Null or any other type gives false.
        if (obj instanceof ImrInstControl) {
            final PmId thatId = ((PmObject) obj).getId();
            theSame = m_id.equals(thatId);
        }
        return theSame;
    }

    @Override
    public int getBlockId() {
        _lookupObject();
        return m_proxiedObject.getBlockId();
    }

    @Override
    public String toString() {
        // Only the id is formatted, so toString never triggers a lookup.
        return String.format("PmObject[Proxy:%s]", m_id);
    }

    @Override
    public void prepForSerialization(PmContext context) {
        //NO-OP
    }

    /**
     * A proxy never reports itself as reused.
     */
    public boolean isReused() {
        return false;
    }

    /**
     * A proxy never reports itself as a done proxy.
     */
    public boolean isDoneProxy() {
        return false;
    }

}
