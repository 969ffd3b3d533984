package com.tibco.pvm.im.rt.imr.proxy;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.im.rt.imr.util.ImrHelperImpl;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.util.IpmInstResolverUtil;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class ImrInstLinkProxy extends ImrInstControlProxy<PmLink> implements ImrInstLink {

    private static final long serialVersionUID = 1L;

    public ImrInstLinkProxy(ImrInstProcess process, PmLink linkDef, IpmInstCtrlId id) {
        super(process, linkDef, id);
    }

    @Override
    protected void _lookupObject() {
        // A virtual id has no stored link to find, so the proxy stays definition-backed; otherwise
        // the real link is fetched by primary id and the flag cleared.
        if (m_proxyIsDef && !m_id.isVirtual()) {
            m_proxiedObject = m_process.getLink((int) m_id.getPrimaryId());
            m_proxyIsDef = false;
        }
    }

    public PmInstantiationType getInstantiationType() {
        _lookupObject();
        //It is always available on the Id (cached)
        return m_id.getInstantiationType();
    }

    public boolean mayHaveMultipleSuccessors(PmContext context) {
        _lookupObject();
        return IpmInstResolverUtil.mayHaveMultipleSuccessors(context, getProxiedObject());
    }

    public boolean mayHaveMultiplePredecessors(PmContext context) {
        _lookupObject();
        return IpmInstResolverUtil.mayHaveMultiplePredecessors(context, getProxiedObject());
    }

    public PmLinkClass getLinkClass() {
        //The class id is read from the Id, so the Object is NOT looked up here.
        short classId = m_id.getDefInfo().getClassId();
        return PmLinkClass.fromCode(classId);
    }

    @Override
    public PmLink getPrototype(PmContext context) {
        _lookupObject();
        if (m_proxyIsDef) {
            return m_proxiedObject;
        } else {
            return m_proxiedObject.getPrototype(context);
        }
    }

    @Override
    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass) {
        // Only PmControl and PmTask are accepted; PmLink yields an empty list, null throws
        // NullPointerException and any other class IllegalArgumentException.
        if ((controlClass != PmControl.class) && (controlClass != PmTask.class)) {
            if (controlClass == PmLink.class) {
                //Because a link cannot have a Link successor, short-circuit
                return Collections.emptyList();
            } else if (controlClass == null) {
                throw new NullPointerException("Argument controlClass cannot be null");
            }
            throw new IllegalArgumentException(
                String.format("Invalid controlClass: %s", controlClass));
        }

        //Get all potential successors
        _lookupObject();
        List<T> successors = m_proxiedObject.getSuccessors(context, controlClass);
        // Definition successors are rewrapped as unresolved proxies relative to this proxy, so the
        // list never exposes definition objects.
        if (m_proxyIsDef) {
            List<T> proxyList = new ArrayList<>(successors.size());
            //8192: successor option
            ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList, successors,
                8192);
            successors = proxyList;
        }
        return successors;
    }

    @Override
    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass) {
        if ((controlClass != PmControl.class) && (controlClass != PmTask.class)) {
            if (controlClass == PmLink.class) {
                //Because a link cannot have a Link predecessor, short-circuit
                return Collections.emptyList();
            } else if (controlClass == null) {
                throw new NullPointerException("Argument controlClass cannot be null");
            }
            throw new IllegalArgumentException(
                String.format("Invalid controlClass: %s", controlClass));
        }

        //Get all potential predecessors
        _lookupObject();
        List<T> predecessors = m_proxiedObject.getPredecessors(context, controlClass);
        if (m_proxyIsDef) {
            List<T> proxyList = new ArrayList<>(predecessors.size());
            //4096: predecessor option
            ImrHelperImpl.copyToUnresolvedProxyList(context, m_process, this, proxyList,
                predecessors, 4096);
            predecessors = proxyList;
        }
        return predecessors;
    }

    @Override
    public PmTask getFromTask(PmContext context) {
        _lookupObject();
        //TODO: refined handling- this only handles def proxies
        PmTask fromTask = m_proxiedObject.getFromTask(context);
        // The detail bit decides whether the end task is proxied as a SIBLING or as a COUSIN under
        // the same actual parent; getToTask does the same with bit 0x1000.
        if (m_proxyIsDef) {
            //The detail flag 0x2000 selects a SIBLING proxy, otherwise a COUSIN proxy is
            // created for the same actual parent.
            IpmInstCtrlId.Kin kin = ((getDetails(context) & 0x2000) != 0)
                ? IpmInstCtrlId.Kin.SIBLING
                : IpmInstCtrlId.Kin.COUSIN;

            fromTask =
                ImrHelperImpl.createProxy(this, fromTask, kin, true/* Virtualizable */);
        }
        return fromTask;
    }

    @Override
    public PmTask getToTask(PmContext context) {
        _lookupObject();
        //TODO: refined handling- this only handles def proxies
        PmTask toTask = m_proxiedObject.getToTask(context);
        if (m_proxyIsDef) {
            //The detail flag 0x1000 selects a SIBLING proxy, otherwise a COUSIN proxy is
            // created for the same actual parent.
            IpmInstCtrlId.Kin kin = ((getDetails(context) & 0x1000) != 0)
                ? IpmInstCtrlId.Kin.SIBLING
                : IpmInstCtrlId.Kin.COUSIN;

            toTask = ImrHelperImpl.createProxy(this, toTask, kin, true /* Virtualizable */);
        }
        return toTask;
    }

    @Override
    protected void _ensureReal(PmContext context) {
        // Creates the zeroth link instance in the process and binds it; after this the proxy
        // always delegates to that real link.
        if (m_proxyIsDef) {
            //It has to be the zeroth link - that's the only way it's possible to take this path
            // (otherwise, a fully-instantiated flow without reusable instances will not take this
            // path).
            m_proxiedObject = m_process.createZerothLink(context, this);
            m_proxyIsDef = false;
        }
    }

    @Override
    public PmControl newInitialPathStarter(PmContext context, long parentId, IpmToken token) {
        //Lookup here instead of short-circuting
        this._lookupObject();
        // With no real link found, a copy of the compiled definition link is made under the parent
        // task given by parentId; the parent id is narrowed to int.
        if (m_proxyIsDef) {
            final Logger logger = context.getSysContext().getLogger();
            if (logger.isTraceEnabled()) {
                logger.trace(
                    String.format("[Proxy] Creating Initial PathStarter: %s - Token:%s", this,
                        token));
            }
            final ImrInstTask parent = m_process.getTask((int) parentId);
            final ImrInstLink linkCopy = m_process.copyLink(parent, (IpmCompiledLink) m_proxiedObject);

            //Create the initial token for the copied link and seat the copy onto it
            final ImrInstToken newToken = m_process.createInitialToken((ImrInstToken) token, linkCopy);
            // The copy gets a fresh initial token built from the given one, unlike
            // newTokenizedInstance, which seats the passed token unchanged.
            linkCopy.setToken(newToken);
            return linkCopy;
        } else {
            return ((IpmTokenUser) m_proxiedObject)
                .newInitialPathStarter(context, parentId, token);
        }
    }

    @Override
    public PmControl newTokenizedInstance(PmContext context, long parentId, IpmToken token) {
        //Lookup here instead of short-circuting
        this._lookupObject();
        if (m_proxyIsDef) {
            final Logger logger = context.getSysContext().getLogger();
            if (logger.isTraceEnabled()) {
                logger.trace(
                    String.format("[Proxy] Creating Tokenized Instance: %s - Token:%s", this,
                        token));
            }
            final ImrInstTask parent = m_process.getTask((int) parentId);
            final ImrInstLink linkCopy = m_process.copyLink(parent, (IpmCompiledLink) m_proxiedObject);
            linkCopy.setToken(token);
            return linkCopy;
        }
        return ((IpmTokenUser) m_proxiedObject).newTokenizedInstance(context, parentId, token);
    }

    @Override
    public void finalizeDeserialization(PmContext context, ImrInstProcess process) {
        // Deserialization finishing is not supported for link proxies and always throws.
        throw new PmRuntimeException("Not Implemented");
    }
}
