/*
 * Gathers what deserializing one process instance needs: shared services fetched by bean name once
 * at construction, plus per-task and per-link reference data. Readers store ref data under a task
 * or link id with the setters and fetch it later with the getters, so each id must be stored
 * before it is read. resetRefData empties both maps so the context can be reused without stale
 * entries.
 */
package com.tibco.pvm.im.rt.xm.util.s11n;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.rt.xm.ImxProcessInfoProxy;
import com.tibco.pvm.im.rt.xm.ImxProcessInstanceCreator;
import com.tibco.pvm.im.rt.xm.util.work.ImxWorkQueueManager;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.im.util.ImModuleReadyManager;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.s11n.IpmProcessDsCtx;

import java.util.HashMap;
import java.util.Map;

public class ImxProcessDsCtx extends IpmProcessDsCtx {

    private final ImxWorkQueueManager workQueueManager;
    private final IpmEventDirector eventDirector;
    /**
     * Keyed by task id; put replaces an earlier entry for the same id and get returns null for an
     * id never stored.
     */
    private final Map<Integer, ImxTaskRefData> taskRefDataMap = new HashMap<Integer, ImxTaskRefData>();
    /**
     * Keyed by link id, with the same replace-on-duplicate and null-on-missing behaviour as the
     * task map.
     */
    private final Map<Integer, ImxLinkRefData> linkRefDataMap = new HashMap<Integer, ImxLinkRefData>();
    private final ImxProcessInstanceCreator instanceCreator;
    private final ImModuleReadyManager moduleReadyManager;
    private final IpmSerializerRegistry serializerRegistry;
    private final ImProcessRegistry processRegistry;
    private final ImxProcessInfoProxy processInfoProxy;

    public ImxProcessDsCtx(PmContext context, ImxInstProcess masterProcess) {
        super(masterProcess);
        // Every service below comes from this accessor by bean name, so the context must be able
        // to provide these beans when the object is built.
        IpmBeanAccessor beanAccessor = IpmAccessorHelper.getBeanAccessor(context);
        workQueueManager = (ImxWorkQueueManager) beanAccessor.getBean("pvm-imx-workQueueManager", ImxWorkQueueManager.class);
        eventDirector = (IpmEventDirector) beanAccessor.getBean("pvm-imx-eventDirector", IpmEventDirector.class);
        instanceCreator = (ImxProcessInstanceCreator) beanAccessor.getBean("pvm-imx-processInstanceCreator", ImxProcessInstanceCreator.class);
        moduleReadyManager = (ImModuleReadyManager) beanAccessor.getBean("pvm-imc-moduleReadyManager", ImModuleReadyManager.class);
        serializerRegistry = (IpmSerializerRegistry) beanAccessor.getBean("pvm-serializer-registry", IpmSerializerRegistry.class);
        processRegistry = (ImProcessRegistry) beanAccessor.getBean("pvm-im-processRegistry", ImProcessRegistry.class);
        // Created fresh for each context rather than taken from the bean accessor.
        processInfoProxy = new ImxProcessInfoProxy();
    }

    public ImxWorkQueueManager getWorkQueueManager() {
        return workQueueManager;
    }

    public IpmEventDirector getEventDirector() {
        return eventDirector;
    }

    public ImxLinkRefData getLinkRefData(int linkId) {
        // Returns null when no ref data was stored for this link id, including after resetRefData.
        return linkRefDataMap.get(linkId);
    }

    public ImxTaskRefData getTaskRefData(int taskId) {
        return taskRefDataMap.get(taskId);
    }

    public void setLinkRefData(int linkId, ImxLinkRefData refData) {
        linkRefDataMap.put(linkId, refData);
    }

    public void setTaskRefData(int taskId, ImxTaskRefData refData) {
        taskRefDataMap.put(taskId, refData);
    }

    public ImxProcessInstanceCreator getInstanceCreator() {
        return instanceCreator;
    }

    public ImModuleReadyManager getModuleReadyManager() {
        return moduleReadyManager;
    }

    public ImProcessRegistry getProcessRegistry() {
        return processRegistry;
    }

    public IpmSerializerRegistry getSerializerRegistry() {
        return serializerRegistry;
    }

    public ImxProcessInfoProxy getProcessInfoProxy() {
        return processInfoProxy;
    }

    /**
     * Only the ref-data maps are cleared; the services and master process passed at construction
     * stay in place.
     */
    public void resetRefData() {
        taskRefDataMap.clear();
        linkRefDataMap.clear();
    }
}
