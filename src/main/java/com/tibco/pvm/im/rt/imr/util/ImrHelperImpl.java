/*
 * Holds the shared collaborators of the in-memory runtime and exposes them through ImrHelper and
 * ImrProcessManager. It also offers static helpers that build proxy controls for definitions that
 * have no bound instance yet. Most collaborators arrive through setters. initialize then records
 * the context and builds the link and task resolver callbacks and the indicator resolver from the
 * definition cache, so setDefCache has to run before initialize. Each proxy gets an id derived
 * from a source control's id plus a kinship, and its class is chosen from the object space and
 * task class.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.im.rt.imr.ImrInstControl;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstLinkProxy;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstTaskProxy;
import com.tibco.pvm.im.rt.imr.proxy.ImrMiTaskProxy;
import com.tibco.pvm.im.rt.imr.util.resolvers.ImrLinkResolverCB;
import com.tibco.pvm.im.rt.imr.util.resolvers.ImrTaskResolverCB;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.id.IpmIdIndicatorResolver;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmIdObjectResolver;
import com.tibco.pvm.infra.util.IpmIdObjectResolverCallback;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

public class ImrHelperImpl implements ImrHelper,ImrProcessManager,IpmInitializeAware {

    private IpmEventDirector                            eventDirector;
    private IpmIdObjectResolver                         objResolver;
    /**
     * Set by ImrProcessInstanceCreatorImpl.setImrHelper, which registers the creator here.
     */
    private ImrProcessInstanceCreator                   instanceCreator;
    private IpmDefCache                                 defCache;
    /**
     * Built in initialize from whatever defCache holds at that moment, as are taskResolverCB and
     * indicatorResolver.
     */
    private IpmIdObjectResolverCallback<PmLink, ImrInstLink> linkResolverCB;
    private IpmIdObjectResolverCallback<PmTask, ImrInstTask> taskResolverCB;
    private ImProcessRegistry<ImrInstProcess>            processRegistry;
    private IpmIdIndicatorResolver                      indicatorResolver;
    private IpmSerializerRegistry                       serializerRegistry;
    private WorkQueueManager                            workQueueManager;
    private Logger                                      logger;
    /**
     * Starts false and can only be switched on by setValidateSetters.
     */
    private boolean                                     validateSetters;
    /**
     * Stays null until initialize runs.
     */
    private PmContext                                   context;
    /**
     * Shared, stateless comparator that orders controls by ascending object definition id.
     */
    private static final Comparator<PmControl> CONTROL_ID_COMPARATOR = new IdComparator();

    public PmContext getContext() {
        return context;
    }
    
    public boolean validateSetters() {
        return validateSetters;
    }

    public IpmEventDirector getEventDirector() {
        return eventDirector;
    }

    public WorkQueueManager getWorkQueueManager() {
        return workQueueManager;
    }

    public IpmIdObjectResolver getObjResolver() {
        return objResolver;
    }

    public ImrProcessInstanceCreator getProcessInstanceCreator() {
        return instanceCreator;
    }

    public IpmIdObjectResolverCallback<PmLink, ImrInstLink> getLinkResolverCB() {
        return linkResolverCB;
    }

    public IpmIdObjectResolverCallback<PmTask, ImrInstTask> getTaskResolverCB() {
        return taskResolverCB;
    }

    public IpmDefCache getDefCache() {
        return defCache;
    }

    public IpmIdIndicatorResolver getIndicatorResolver() {
        return indicatorResolver;
    }

    public ImProcessRegistry<ImrInstProcess> getProcessRegistry() {
        return processRegistry;
    }

    public Logger getLogger() {
        return logger;
    }

    public IpmSerializerRegistry getSerializerRegistry() {
        return serializerRegistry;
    }

    /***
     * Note that this operation relies entirely on ascending ordering by
     * definition id.  Any changes to the ordering of controls returned
     * by the various resolvers used to populate the original def list
     * will substantially alter the result of this operation.
     * @param parent the control the proxies are created relative to.
     * @param cacheds the list of cached ctrl definitions that we are trying to
     *               find the instance control ids for.
     * @param reals the list of real, pre-existing instances to incorporate into
     *              the final result.  Because it is assumed that this list is
     *              either null or a comprehensive list of controls already
     *              bound in the runtime, only "proxies" for any cached
     *              controls not already present in the "real" list will be
     *              placed in the union list.
     * @param areDirectChildren whether the controls in cacheds (and reals)
     *          are direct children of the parent.  If this is false,
     *          the proxies are created with cousin rather than child kinship.
     *          This is only used for the proxies because the "real"
     *          instances are already bound.
     */
    public static <T extends PmControl> List<T> unionRealsWithUnresolvedProxies(ImrInstTask parent, List<T> cacheds, List<T> reals, boolean areDirectChildren) {
        // A raw list lets proxies and real controls of type T share one list. It is sized for the
        // common case of one entry per cached definition.
        List union = new ArrayList(cacheds.size());

        // With no real instances, every cached definition becomes a proxy.
        if (reals == null || reals.isEmpty()) {
            for (PmControl cached : cacheds) {
                union.add(createProxy(parent, cached, areDirectChildren ? IpmInstCtrlId.Kin.CHILD : IpmInstCtrlId.Kin.COUSIN, true));
            }
        } else {
            for (PmControl cached : cacheds) {
                boolean found = false;

                // Linear scan: a cached definition counts as present when some real control's
                // definition id equals its primary id. The whole pass therefore costs cacheds
                // times reals comparisons.
                for (PmControl real : reals) {
                    IpmCtrlId cachedId = (IpmCtrlId)real.getId();

                    if (cachedId.getDefInfo().getObjectDefId() == cached.getId().getPrimaryId()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    union.add(createProxy(parent, cached, areDirectChildren ? IpmInstCtrlId.Kin.CHILD : IpmInstCtrlId.Kin.COUSIN, true));
                }

            }

            // Every real control is added, including any with no matching cached definition.
            // Example: cached ids 10, 20, 30 and one real with definition id 20 give proxies for
            // 10 and 30, plus the real 20.
            union.addAll(reals);
        }


        // Sorting by definition id turns the example into 10, 20, 30. Collections.sort is stable,
        // so equal ids keep insertion order, with proxies ahead of reals.
        Collections.sort(union, CONTROL_ID_COMPARATOR);

        return union;
    }

    /**
     * Appends one unresolved proxy per definition to proxyList without clearing it first. Each
     * proxy's id is built relative to source's id. Any definition outside the LINK object space is
     * treated as a task.
     */
    public static void copyToUnresolvedProxyList(PmContext context, ImrInstProcess process, PmControl source, List proxyList, List definitionList, int siblingFlag) {
        IpmInstCtrlId sourceId = (IpmInstCtrlId)source.getId();

        for (Object obj : definitionList) {
            PmControl proxy;
            PmControl ctrlDef = (PmControl)obj;

            if (ctrlDef.getObjectSpace() == PmObjectSpace.LINK) {
                // A link is a sibling when its detail bits share a bit with siblingFlag, and a
                // cousin otherwise. Example: with siblingFlag 4, details 6 give 6 & 4 = 4, so
                // sibling; details 3 give 0, so cousin.
                boolean isSibling = (((IpmObjectExt)ctrlDef).getDetails(context) & siblingFlag) != 0;
                IpmInstCtrlId unresolvedId = sourceId.<IpmInstCtrlId>constructRelativeId((IpmCtrlId)ctrlDef.getId(),
                        isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN, true);
                proxy = new ImrInstLinkProxy(process, (PmLink)ctrlDef, unresolvedId);
            } else {
                // Tasks always get sibling kinship. The BASE task class yields a plain task proxy,
                // and any other class yields a multi-instance proxy.
                IpmInstCtrlId unresolvedId = sourceId.<IpmInstCtrlId>constructRelativeId((IpmCtrlId)ctrlDef.getId(), IpmInstCtrlId.Kin.SIBLING, true);
                if (unresolvedId.getDefInfo().getClassId() == PmTaskClass.BASE.toCode()) {
                    proxy = new ImrInstTaskProxy(process, (PmTask)ctrlDef, unresolvedId);
                } else {
                    proxy = new ImrMiTaskProxy(process, (PmTask)ctrlDef, unresolvedId);
                }
            }

            proxyList.add(proxy);
        }
    }

    /**
     * Builds one proxy for cached, with an id made from sourceControl's id, the kinship and the
     * unresolved flag. The proxy belongs to sourceControl's process.
     */
    public static <T extends PmControl> T createProxy(ImrInstControl sourceControl, T cached, IpmInstCtrlId.Kin kinship, boolean createUnresolved) {
        PmControl proxy;
        IpmCtrlId cachedId = (IpmCtrlId)cached.getId();
        IpmInstCtrlId sourceId = (IpmInstCtrlId)sourceControl.getId();
        // The relative id is built before the switch, so it is computed even for object spaces
        // that then throw.
        IpmInstCtrlId unresolvedId = sourceId.<IpmInstCtrlId>constructRelativeId(cachedId, kinship, createUnresolved);

        switch (cachedId.getObjectSpace()) {
            // Process and module ids cannot have control proxies, so reaching this case signals a
            // broken caller.
            case PROCESS:
            case MODULE:
                throw new AssertionError("INVALID OBJECTSPACE IN SWITCH: " + cachedId.getObjectSpace());
            case TASK:
                if (cachedId.getDefInfo().getClassId() == PmTaskClass.BASE.toCode()) {
                    proxy = new ImrInstTaskProxy(sourceControl.getProcess(), (PmTask)cached, unresolvedId);
                } else {
                    proxy = new ImrMiTaskProxy(sourceControl.getProcess(), (PmTask)cached, unresolvedId);
                }
                break;
            case LINK:
                proxy = new ImrInstLinkProxy(sourceControl.getProcess(), (PmLink)cached, unresolvedId);
                break;
            default:
                throw new AssertionError("UNKNOWN OBJECTSPACE IN SWITCH: " + cachedId.getObjectSpace());
        }
        return (T)proxy;
    }

    /**
     * Initializes at normal priority alongside other IpmInitializeAware components.
     */
    public Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    /**
     * Requires defCache to be set already, because the three resolvers capture it here and keep
     * that reference.
     */
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        this.context = context;
        linkResolverCB = new ImrLinkResolverCB(defCache);
        taskResolverCB = new ImrTaskResolverCB(defCache);
        indicatorResolver = new IpmIdIndicatorResolver(context, defCache);
    }

    public void setInstanceCreator(ImrProcessInstanceCreator creator) {
        this.instanceCreator = creator;
    }

    public void setObjResolver(IpmIdObjectResolver objResolver) {
        this.objResolver = objResolver;
    }

    public void setDefCache(IpmDefCache defCache) {
        this.defCache = defCache;
    }

    public void setModelEventDirector(IpmEventDirector director) {
        eventDirector = director;
    }

    public void setProcessRegistry(ImProcessRegistry<ImrInstProcess> registry) {
        this.processRegistry = registry;
    }

    public void setSerializerRegistry(IpmSerializerRegistry registry) {
        this.serializerRegistry = registry;
    }

    public void setWorkQueueManager(WorkQueueManager manager) {
        this.workQueueManager = manager;
    }

    /**
     * Only a case-insensitive "true" turns validation on. Any other value, including null, leaves
     * the current setting unchanged, so once on it stays on.
     */
    public void setValidateSetters(String validate) {
        if ("true".equalsIgnoreCase(validate)) {
            this.validateSetters = true;
        }
    }

    public void setSystemLogger(Logger logger) {
        this.logger = logger;
    }	/*
     * =================================
     * Embedded classes
     * =================================
     */

    private static class IdComparator implements Comparator {

        /**
         * Compares definition ids with explicit branches rather than by subtraction, so the long
         * difference is never narrowed to an int and cannot overflow.
         */
        public int compareIds(PmControl o1, PmControl o2) {
            IpmCtrlId id1;
            IpmCtrlId id2;
            long lId1;
            long lId2;

            id1 = (IpmCtrlId) o1.getId();
            id2 = (IpmCtrlId) o2.getId();

            lId1 = id1.getDefInfo().getObjectDefId();
            lId2 = id2.getDefInfo().getObjectDefId();
            if (lId1 == lId2) {
                return 0;
            } else if (lId1 < lId2) {
                return -1;
            } else {
                return 1;
            }
        }

        /**
         * Raw Comparator entry point. Any element that is not a PmControl makes the cast throw
         * ClassCastException.
         */
        public int compare(Object o, Object o1) {
            return compareIds((PmControl) o, (PmControl) o1);
        }
    }
}
