/*
 * Keeps one engine's BPEL messaging state in memory. That state is services and their partner
 * operations, receive starters that start process instances, receivers waiting on an operation,
 * pending messages that point to shared message content, and trackers linking correlation data to
 * a process. Each record lives in a ConcurrentHashMap keyed by an id from an AtomicLong counter,
 * and records refer to each other only by those ids, so deletes cascade by scanning the maps.
 * Deleting a service removes its starters, then each of its operations along with that operation's
 * pending messages, unshared contents and waiting receivers. Pending messages are also guarded by
 * a reentrant read/write lock so that finding and then removing a message happens as one step
 * against readers. Join locks, operation locks and retry flags do nothing, and nothing is
 * persisted.
 */
package com.tibco.pvm.bpel.im.msg.service;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.util.ImBpelMessageContentImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelPartnerOpImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelPendingMessageImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelReceiveStarterImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelServiceImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelWaitingReceiverImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelCorrelationSet;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.bpel.msg.util.PmBpelMsgTracker;
import com.tibco.pvm.bpel.msg.util.PmBpelPartnerOp;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.bpel.msg.util.PmBpelReceiveStarter;
import com.tibco.pvm.bpel.msg.util.PmBpelService;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.bpel.msg.util.exception.PmBpelMsgException;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;
import com.tibco.pvm.infra.api.id.IpmWuId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lookups other than by id are linear scans over a map's values. Their cost grows with the number
 * of stored records, and when several records match, which one is returned depends on the map's
 * unspecified iteration order.
 */
public class ImBpelMsgServiceImpl implements PmBpelMsgService
{

    /**
     * There is one counter per record kind, and incrementAndGet makes the first id 1, so 0 is
     * never handed out. Partner operations draw from serviceIdCounter, so an operation id never
     * equals a service id.
     */
    private final AtomicLong serviceIdCounter;
    private final AtomicLong messageContentIdCounter;
    private final AtomicLong pendingMessageIdCounter;
    private final AtomicLong waitingReceiverIdCounter;
    private final AtomicLong trackerIdCounter;
    private final AtomicLong receiveStarterIdCounter;

    /**
     * Each record store is keyed by the id the record was created with. ConcurrentHashMap lets the
     * scans below remove entries while iterating without a ConcurrentModificationException.
     */
    private final Map<Long, PmBpelService> services;
    private final Map<Long, PmBpelPartnerOp> partnerOps;
    private final Map<Long, PmBpelReceiveStarter> receiveStarters;
    private final Map<Long, PmBpelWaitingReceiver> waitingReceivers;
    private final Map<Long, PmBpelPendingMessage> pendingMessages;
    private final Map<Long, PmBpelMessageContent> messageContents;
    /**
     * Holds the private BpelMsgTracker type rather than the interface, so the lookups can read its
     * process id and URI directly.
     */
    private final Map<Long, BpelMsgTracker> msgTrackers;
    /**
     * A general id-to-PmId map that is filled and read only through put and get at the end of the
     * class, under the id lock pair.
     */
    private final Map<Long,PmId> idMap;

    /**
     * A single callback slot: it is null until registerCallback is called, and a later
     * registration replaces the earlier one.
     */
    private PmPendingMsgCallback pendingMsgCallback;

    /**
     * These two locks come from one ReentrantReadWriteLock and guard pendingMessages. The write
     * side is held across compound find-then-delete steps. Reentrancy lets a method holding the
     * write lock call methods that take the read or write lock again.
     */
    private final Lock pendingReadLock;
    private final Lock pendingWriteLock;
    /**
     * A separate lock pair guards only idMap, so id-map access never waits on pending-message
     * work.
     */
    private final Lock idReadLock;
    private final Lock idWriteLock;


    /**
     * Orders pending messages by ascending id. Ids come from an increasing counter, so this is
     * enqueue order: ids 7, 3, 5 sort to 3, 5, 7. The Comparator is raw, so compare casts both
     * arguments, and an element of any other type fails with ClassCastException.
     */
    private static class SortById implements Comparator
    {
        public SortById()
        {
        }
        public int compareById(PmBpelPendingMessage o1, PmBpelPendingMessage o2)
        {
            return (Long.valueOf(o1.getId()).compareTo(o2.getId()));
        }
        public int compare(Object obj1, Object obj2)
        {
            return compareById((PmBpelPendingMessage)obj1, (PmBpelPendingMessage)obj2);
        }
    }


    /**
     * All stores start empty and all counters start at 0. The two lock pairs come from separate
     * ReentrantReadWriteLock instances, so holding one pair never blocks the other.
     */
    public ImBpelMsgServiceImpl()
    {
        serviceIdCounter = new AtomicLong();
        messageContentIdCounter = new AtomicLong();
        pendingMessageIdCounter = new AtomicLong();
        waitingReceiverIdCounter = new AtomicLong();
        trackerIdCounter = new AtomicLong();
        receiveStarterIdCounter = new AtomicLong();

        services = new ConcurrentHashMap<Long, PmBpelService>();
        partnerOps = new ConcurrentHashMap<Long, PmBpelPartnerOp>();
        receiveStarters = new ConcurrentHashMap<Long, PmBpelReceiveStarter>();
        waitingReceivers = new ConcurrentHashMap<Long, PmBpelWaitingReceiver>();
        pendingMessages = new ConcurrentHashMap<Long, PmBpelPendingMessage>();
        messageContents = new ConcurrentHashMap<Long, PmBpelMessageContent>();
        msgTrackers = new ConcurrentHashMap <Long, BpelMsgTracker>();
        idMap = new ConcurrentHashMap <Long,PmId>();

        ReadWriteLock idReadWriteLock = new ReentrantReadWriteLock();
        idReadLock = idReadWriteLock.readLock();
        idWriteLock = idReadWriteLock.writeLock();

        ReadWriteLock msgReadWriteLock = new ReentrantReadWriteLock();
        pendingReadLock = msgReadWriteLock.readLock();
        pendingWriteLock = msgReadWriteLock.writeLock();
    }

    /* static internal class to track the process associated with a message */

    private static class BpelMsgTracker implements PmBpelMsgTracker
    {
        /**
         * These values are copied at creation. processUri is used to resolve the process later,
         * and processId is used to match trackers to a process.
         */
        private final long id;
        private final String processUri;
        private final long processId;
        private final long evalCorrelationSetsId;
        private final String evalCorrelationData;
        private final long operationId;

        /**
         * Reads the URI and primary id out of the process instance here, so the tracker keeps no
         * reference to the process object. The URI is turned back into an instance through the
         * context when a lookup succeeds.
         */
        BpelMsgTracker(long id, PmProcessInstance process, long evalCorrelationSetsId, String evalCorrelationData, long operationId)
        {
            this.id = id;
            this.processUri = process.getId().getURI();
            this.processId = process.getId().getPrimaryId();
            this.evalCorrelationSetsId = evalCorrelationSetsId;
            this.evalCorrelationData = evalCorrelationData;
            this.operationId = operationId;
        }

        public long getId()
        {
            return id;
        }
        public String getProcessUri ()
        {
            return processUri;
        }

        public long getProcessId ()
        {
            return processId;
        }
        public long getEvalCorrelationSetsId ()
        {
            return evalCorrelationSetsId;
        }

        public String getEvalCorrelationData ()
        {
            return evalCorrelationData;
        }

        public long getOperationId()
        {
            return operationId;
        }
    }

    /* Track a message for an operation and correlation of a process */

    public void trackMessage (
                              PmContext context,
                              long operationId,
                              long evalCorrelationSetsId,
                              String evalCorrelationData,
                              PmProcessInstance processId)
    {
        // Each call adds a new tracker even if the same operation, correlation and process are
        // already tracked. Copies of the same triple give the same answers to the lookups, and
        // deleteTrackedMessages removes all of them.
        long id = trackerIdCounter.incrementAndGet();

        BpelMsgTracker msgTracker = new BpelMsgTracker(id, processId, evalCorrelationSetsId, evalCorrelationData, operationId);
        msgTrackers.put(id, msgTracker);
    }

    /* check whether a message is tracked for the process and operation */

    public boolean findTrackedMessageProcess (
                                              PmContext context,
                                              PmProcessInstance processId,
                                              long operationId)
    {
        // Matches on process primary id and operation only. Correlation data is ignored, so any
        // tracked message of that operation for the process makes this true.
        for (BpelMsgTracker msgTracker: msgTrackers.values())
        {
            if (msgTracker.getProcessId() == processId.getId().getPrimaryId() &&
                msgTracker.getOperationId() == operationId)
            {
                return true;
            }
        }
        return false;
    }

    /* find the process of a tracked message by operation and correlation */

    public PmProcessInstance findTrackedMessageProcess (
                                                        PmContext context,
                                                        long operationId,
                                                        long evalCorrelationSetsId,
                                                        String evalCorrelationSetsData)
    {

        // The first tracker matching operation, correlation-set id and correlation string wins.
        // Its stored URI is resolved through context.findObject and cast to PmProcessInstance, and
        // the method returns null when nothing matches.
        for (BpelMsgTracker msgTracker: msgTrackers.values())
        {
            if (msgTracker.getOperationId() == operationId &&
                msgTracker.getEvalCorrelationSetsId() == evalCorrelationSetsId &&
                msgTracker.getEvalCorrelationData().equals(evalCorrelationSetsData))
            {
                return (PmProcessInstance) context.findObject(msgTracker.getProcessUri());
            }
        }
        return null;
    }

    /*  Delete tracked messages for a process */

    public void deleteTrackedMessages (
                                       PmContext context,
                                       PmProcessInstance processId)
    {
        // Removing through the map while iterating its values view is allowed for
        // ConcurrentHashMap. Every tracker of the process is dropped, across all operations.
        for (BpelMsgTracker msgTracker: msgTrackers.values())
        {
            if (msgTracker.getProcessId() == processId.getId().getPrimaryId())
            {
                msgTrackers.remove(msgTracker.getId());
            }
        }
    }

    /**
     * Join locks have no effect in this in-memory implementation: add, acquire and remove return
     * at once.
     */
    public void addJoinLock(PmContext context, PmProcessDefinition process)
    {
    }

    public void acquireJoinLock(PmContext context, PmProcessDefinition process)
    {
    }

    public void removeJoinLock(PmContext context, PmProcessDefinition process)
    {
    }

    /*
    * Create a new service entry
    */


    public PmBpelService createService(
                                       PmContext context,
                                       String serviceName,
                                       String namespace,
                                       String moduleName,
                                       String appName,
                                       int version)
    {
        // No check is made for an existing service with the same name, namespace, module, app and
        // version. Repeated calls create separate entries, and getServiceId returns whichever of
        // them its scan reaches first.
        long id = serviceIdCounter.incrementAndGet();

        PmBpelService service =
            new ImBpelServiceImpl(id, serviceName, moduleName, appName, version, namespace);

        services.put(id, service);

        return service;
    }

    /*
    * Find the service for a moduleName, appName, serviceName, namespaceURI and version
    */


    public Long getServiceId(
                             PmContext context,
                             String name,
                             String namespace,
                             String moduleName,
                             String appName,
                             Integer version)
    {
        // A null version matches any version. For example, with versions 1 and 2 of the same
        // service stored, a null version returns the id of whichever entry the scan meets first,
        // while version 2 returns only that entry. The result is null when nothing matches. equals
        // is called on the stored fields, so those must be non-null.
        Long id = null;

        for (PmBpelService service: services.values())
        {
            if (service.getName().equals(name) &&
                service.getNamespace().equals(namespace) &&
                service.getModuleName().equals(moduleName) &&
                service.getAppName().equals(appName) &&
                (version == null || service.getVersion() == version.intValue()))
            {
                id = service.getId();
                break;
            }
        }
        return id;
    }

    /* Find all the services for a module and service name */

    public List<PmBpelService> getServices(
                                           PmContext context,
                                           String serviceName,
                                           String namespace,
                                           String moduleName)
    {
        // The local list shadows the services field, hence this.services for the scan. App name
        // and version are not compared, so every version in every application is returned. The
        // result is an empty list, not null, when none match.
        List<PmBpelService> services = new ArrayList<PmBpelService>();
        for (PmBpelService service: this.services.values())
        {
            if (service.getName().equals(serviceName) &&
                service.getNamespace().equals(namespace) &&
                service.getModuleName().equals(moduleName))
            {
                services.add(service);
            }
        }
        return services;
    }

    /*
    * Find a service based on the service Id
    */

    public PmBpelService getService(
                                    PmContext context,
                                    long serviceId)
    {
        // Returns null for an unknown id.
        return services.get(serviceId);
    }

    /* Determine if any services exist in a specific application */

    public boolean hasServices(
                               PmContext context,
                               String moduleName,
                               String appName)
    {
        // Returns true on the first service of the module and application, whatever its name or
        // version.
        for (PmBpelService service: services.values())
        {
            if (service.getModuleName().equals(moduleName) &&
                service.getAppName().equals(appName))
            {
                return true;
            }
        }
        return false;
    }

    /*
    * Delete a service
    * Delete all pending messages for the operations for this service
    * Delete all operations for the service
    * Delete all receive starters for the service
    */

    public void deleteService(
                              PmContext context,
                              long serviceId)
    {
        // Starters go first, then each of the service's operations along with their pending
        // messages, unshared contents and waiting receivers, and the service entry goes last. This
        // way no starter or operation is left pointing at a removed service id. An unknown id
        // removes nothing.
        removeReceiveStartersForService(Long.valueOf(serviceId));
        removePartnerOpsForService(context, Long.valueOf(serviceId));
        services.remove(Long.valueOf(serviceId));
    }

    /*
    * Delete all the services for the module, application and optionally the version
    * Delete all pending messages for the operations for these services
    * Delete all operations for the services
    * Delete all receive starters for the services
    */

    public void deleteServices(
                               PmContext context,
                               String moduleName,
                               String appName,
                               Integer version)
    {
        // Iterator.remove on the entry set removes the service from the map. A null version
        // deletes every version: module M, app A, version null removes M/A v1 and v2 together with
        // each one's starters and operations.
        Iterator<Map.Entry<Long,PmBpelService>> i = services.entrySet().iterator();
        while (i.hasNext())
        {
            PmBpelService service = i.next().getValue();
            if (service.getModuleName().equals(moduleName) &&
                service.getAppName().equals(appName) &&
                (version == null || service.getVersion() == version.intValue()))
            {
                removeReceiveStartersForService(Long.valueOf(service.getId()));
                removePartnerOpsForService(context, Long.valueOf(service.getId()));
                i.remove();
            }
        }
    }

    /* Create a new partner operation */

    public PmBpelPartnerOp createPartnerOp (
                                         PmContext context,
                                         long serviceId,
                                         String operationName)
    {
        // Uses serviceIdCounter, not a counter of its own, so operation ids interleave with
        // service ids. Creating a service, then an operation, then a service yields ids 1, 2 and
        // 3.
        long id = serviceIdCounter.incrementAndGet();

        PmBpelPartnerOp partnerOp =
            new ImBpelPartnerOpImpl(Long.valueOf(id), operationName,  Long.valueOf(serviceId));

        partnerOps.put (id, partnerOp);

        return partnerOp;
    }

    /* Find the partner operation id for a service and operation name */

    public Long getPartnerOpId (
                             PmContext context,
                             long serviceId,
                             String operationName)
    {
        // Returns the first operation of the service with that name, or null when there is none.
        Long id = null;

        for (PmBpelPartnerOp partnerOp: partnerOps.values())
        {
            if (partnerOp.getServiceId() == serviceId &&
                partnerOp.getOperationName().equals(operationName))
            {
                id = partnerOp.getId();
                break;
            }
        }
        return id;
    }

    public PmBpelPartnerOp getPartnerOp (
                                         PmContext context,
                                         long operationId)
    {
        // Returns null for an unknown id.
        return partnerOps.get(operationId);
    }

    /* no locking of the operation in the in-memory implementation */

    public void lockOperation (PmContext context, long operationId)
    {

    }

    /*
    * Delete an operation
    * Delete all pending messages for this operation
    */

    public void deletePartnerOp (
                                 PmContext context,
                                 long operationId)
    {
        // The write lock keeps readers from seeing an operation's pending messages half removed.
        // deletePendingMessage takes the same write lock again, which ReentrantReadWriteLock
        // allows for the thread already holding it.
        pendingWriteLock.lock();
        try
        {
            // A snapshot of this operation's messages, expired ones included, taken before
            // anything is removed.
            List<PmBpelPendingMessage> pMessages = getPendingMessagesByPartnerOp (context, operationId);
            for (PmBpelPendingMessage pMessage: pMessages)
            {
                // The pending entry goes first, then the content, for each message of the operation;
                // content still used by another pending message is kept.
                deletePendingMessage (context, pMessage.getId());
                // This scan runs after the message's own entry is gone, so it sees only other
                // pending messages. For example, content 7 is referenced by P1 and P2, both of
                // this operation. Deleting P1 keeps 7 because P2 still refers to it, and deleting
                // P2 then finds no reference and removes 7. If P2 belonged to another operation, 7
                // would survive this call.
                long contentId = pMessage.getMessageContentId();
                boolean shared = false;
                for (PmBpelPendingMessage other: pendingMessages.values())
                {
                    shared |= other.getMessageContentId() == contentId;
                }
                if (!shared)
                {
                    deleteMessageContent (context, contentId);
                }
            }

            // The operation entry is removed last, after all its messages. This method leaves
            // waiting receivers alone; removePartnerOpsForService removes those as a separate
            // step.
            partnerOps.remove(Long.valueOf(operationId));
        }
        finally
        {
            pendingWriteLock.unlock();
        }
    }

    /* Delete the operations of a service and their waiting receivers */

    private void removePartnerOpsForService(
                                            PmContext context,
                                            Long serviceId)
    {
        // deletePartnerOp removes from partnerOps while this loop iterates its values, which
        // ConcurrentHashMap allows. Each matching operation first loses its pending messages and
        // its entry, then every waiting receiver on it.
        for (PmBpelPartnerOp partnerOp: partnerOps.values())
        {
            if (partnerOp.getServiceId() ==  serviceId.longValue())
            {
                deletePartnerOp(context, partnerOp.getId());
                removeWaitingReceiversForOperation(partnerOp.getId());
            }
        }
    }

    /* Create a receive starter for each correlation set of the process instance */

    public List<PmBpelReceiveStarter> createReceiveStarters (
                                                             PmContext context,
                                                             long serviceId,
                                                             PmProcessInstance process,
                                                             List<? extends PmBpelCorrelationSet> evalCorrelationSets)
    {
        // Creates one starter per evaluated correlation set. Each carries the process definition
        // id, instance id, service id, correlation-set id and correlation string. An empty list
        // yields an empty result. Every starter is an ImBpelReceiveStarterImpl, which the casts in
        // getReceiveStarter and deleteReceiveStarter depend on.
        List <PmBpelReceiveStarter> starters = new ArrayList <PmBpelReceiveStarter>();

        for (PmBpelCorrelationSet evalCorrelationSet: evalCorrelationSets)
        {
            long id = receiveStarterIdCounter.incrementAndGet();
            // The process id is cast to IpmWuId to read its definition id, so the instance's id
            // must be of that type or this throws ClassCastException.
            long processDefId = ((IpmWuId)process.getId()).getObjectDefId();
            long processInstId = process.getId().getPrimaryId();

            PmBpelReceiveStarter receiverStarter =
                    new ImBpelReceiveStarterImpl(id,
                                                 processDefId,
                                                 processInstId,
                                                 serviceId,
                                                 evalCorrelationSet.getId(),
                                                 evalCorrelationSet.getAsString());

            receiveStarters.put(id, receiverStarter);
            starters.add(receiverStarter);
        }
        return starters;
    }

    /* find the receive starter matching the join correlation sets */

    public PmBpelReceiveStarter getReceiveStarter (
                                                   PmContext context,
                                                   long serviceId,
                                                   PmProcessDefinition process,
                                                   List<? extends PmBpelCorrelationSet> joinCorrelationSets )
    {

        // Null or empty join sets give no starter, before any scan.
        if (joinCorrelationSets == null || joinCorrelationSets.size() < 1)
            return null;

        // first extract a list of possible starters

        List<PmBpelReceiveStarter> starters = new ArrayList<PmBpelReceiveStarter>();
        // A starter is collected once for each join set whose id equals its correlation-set id,
        // and only if it belongs to this service and definition. If two join sets share an id, the
        // same starter lands in the list twice, and that is what later marks it duplicate.
        for (PmBpelCorrelationSet evaluatedCorrelation : joinCorrelationSets) {
            for (PmBpelReceiveStarter receriveStarter : receiveStarters.values()) {
                if (receriveStarter.getServiceId() == serviceId &&
                    ((ImBpelReceiveStarterImpl)receriveStarter).getDefinitionDbId() == process.getId().getPrimaryId() &&
                    receriveStarter.getEvalCorrelationId().longValue() == evaluatedCorrelation.getId())
                {
                    starters.add(receriveStarter);
                }
            }
        }

        // if none found then exit
        if (starters.isEmpty()) {
            return null;
        }

        // temp maps each starter id to a single Receive wrapper. A starter met a second time
        // reuses that wrapper and flags it instead of getting a new one.
        Map<Long, Receive> temp = new HashMap<Long, Receive>();
        List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
        ProcessInstance processInstance = null;
        Long prevProcessInstance = null;


        // Create a new ProcessInstance each time we encounter a different processInstanceId

        // for each process instance, collect all the receivers related to that instance.
        // if the receiver already exists, mark it as duplicate.

        Long keyById = null;
        // A new group starts whenever a starter's instance id differs from the previous starter's,
        // so groups follow runs in list order. Instance ids 10, 10, 11 give two groups, but 10,
        // 11, 10 would give three.
        for (PmBpelReceiveStarter starter : starters) {

            Long currProcessInstance = starter.getProcessInstance (context).getId().getPrimaryId();

            if (prevProcessInstance == null || !prevProcessInstance.equals(currProcessInstance)) {
                processInstance = new ProcessInstance();
                processInstances.add(processInstance);
                prevProcessInstance = currProcessInstance;
            }
            keyById = Long.valueOf(starter.getId());
            Receive tmp = temp.get(keyById);
            // ProcessInstance.add keys by correlation-set id. Within one group, a later starter
            // with the same correlation id replaces the earlier one.
            Receive rcv = new Receive(starter);
            if (tmp != null) {
                tmp.duplicate = true;
                rcv = tmp;
            } else {
                temp.put(keyById, rcv);
            }
            processInstance.add(rcv);
        }


        /* For each process instance, lookup the receiver associated with the evaluated correlation.  If it is duplicated,
           then compare against the correlation data of the stored receive starter. */

        boolean found = false;
        Receive expectedValue = null;
        // Groups are tried in order, and within each group the join sets are tried in order; the
        // first hit ends both loops. A starter not marked duplicate is accepted on its
        // correlation-set id alone, without comparing correlation data.
        for (ProcessInstance pi : processInstances) {
            for (PmBpelCorrelationSet evaluatedCorrelation : joinCorrelationSets) {


                keyById = evaluatedCorrelation.getId();

                // This is null when the group holds no starter for the set's id, and the loop
                // moves on to the next join set.
                expectedValue = pi.get(keyById);
                // Example: join sets A(id 5, "x") and B(id 5, "y"), with one starter S(correlation
                // 5, data "y"). S is collected twice and marked duplicate. A's data differs, so
                // its lookup is cleared; B's data matches, so S is returned.
                if (expectedValue != null && expectedValue.duplicate) {
                    // For a duplicate, the stored starter's correlation data must equal the
                    // evaluated data.
                    String expectedStr = expectedValue.starter.getEvalCorrelationData(context);
                    expectedValue = evaluatedCorrelation.getAsString().equals(expectedStr)? expectedValue: null;
                }

                if (expectedValue != null) {
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }

        // found is set only after a non-null expectedValue, so the starter is dereferenced only on
        // a match.
        return found ? expectedValue.starter : null;
    }

    /* Get a receive Starter based on the id */

    public PmBpelReceiveStarter getReceiveStarter (
                                                   PmContext context,
                                                   long id)
    {
        // Returns null for an unknown id.
        return receiveStarters.get(id);
    }

    /* Delete a receiver starter */

    public void deleteReceiveStarter (
                                      PmContext context,
                                      long id)
    {
        // Removing an absent id does nothing.
        receiveStarters.remove(id);
    }

    /* Delete receive starters for a process */

    public void deleteReceiveStarter (
                                      PmContext context,
                                      PmProcessInstance process)
    {
        // Compares each starter's stored instance id with the process primary id and removes every
        // starter of that instance, across all services. This depends on every starter being an
        // ImBpelReceiveStarterImpl.
        for (PmBpelReceiveStarter receriveStarter: receiveStarters.values())
        {
            if (((ImBpelReceiveStarterImpl) receriveStarter).getProcessDbId() ==
                process.getId().getPrimaryId())
            {
                receiveStarters.remove(Long.valueOf(receriveStarter.getId()));
            }
        }
    }

    /* Delete receive starters for a service */

    private void removeReceiveStartersForService(Long serviceId)
    {
        // Removes every starter created for the service, whatever its process or correlation set.
        for (PmBpelReceiveStarter receriveStarter: receiveStarters.values())
        {
            if (receriveStarter.getServiceId() ==  serviceId.longValue())
            {
               receiveStarters.remove(Long.valueOf(receriveStarter.getId()));
            }
        }
    }

    /*
     *  WAITING RECEIVERS
     */

    /* create a new waiting receiver that is waiting on an operation to be completed */

    public PmBpelWaitingReceiver createWaitingReceiver (
                                                        PmContext context,
                                                        PmTask task,
                                                        long operationId,
                                                        long evalCorrelationSetsId,
                                                        String evalCorrelationSetsData)
    {
        // Allows at most one receiver per task, operation and correlation-set id. An existing
        // match on any engine makes this throw PmBpelMsgException with a fixed code, and nothing
        // is stored.
        PmBpelWaitingReceiver receiver = findWaitingReceiver (context, task, operationId, evalCorrelationSetsId);

        if (receiver != null)
        {
            throw new PmBpelMsgException(110001, null,null);
        }

        long id = waitingReceiverIdCounter.incrementAndGet();

        // isDef is true when the task id is not an instance id. It is stored on the receiver with
        // the task's owner and primary ids and the local engine id; the engine-aware lookup and
        // deleteWaitingReceiver compare against these.
        boolean isDef = !task.getId().isInstance();

        PmBpelWaitingReceiver waitingReceiver =
            new ImBpelWaitingReceiverImpl(context,
                                          id,
                                          operationId,
                                          isDef,
                                          task.getId().getOwnerId(),
                                          task.getId().getPrimaryId(),
                                          context.getLocalEngine().getId(),
                                          evalCorrelationSetsId,
                                          evalCorrelationSetsData);

        waitingReceivers.put(id, waitingReceiver);

        return waitingReceiver;
    }

    /* get a list of waiting receivers for an operation identified by the correlation set */

    public List<PmBpelWaitingReceiver> getWaitingReceiver (
                                                           PmContext context,
                                                           long operationId,
                                                           long evalCorrelationSetsId)
    {
        // The local list shadows the field. Every receiver of the operation and correlation-set id
        // is returned, for any task and any engine; the correlation string is not compared.
        List <PmBpelWaitingReceiver> waitingReceivers = new ArrayList<PmBpelWaitingReceiver>();

        for (PmBpelWaitingReceiver waitingReceiver: this.waitingReceivers.values())
        {
            if (waitingReceiver.getOperationId() == operationId &&
                waitingReceiver.getEvalCorrelationSetsId() == evalCorrelationSetsId)
            {
                waitingReceivers.add(waitingReceiver);
            }
        }
        return waitingReceivers;
    }

    /* get a waiting receiver by id */

    public PmBpelWaitingReceiver getWaitingReceiver (
                                                     PmContext context,
                                                     long id)
    {
        // Returns null for an unknown id.
        return waitingReceivers.get(id);
    }

    /* find a specifc waiting receiver for a task for a process blocked on an event service operation */

    public PmBpelWaitingReceiver findWaitingReceiver (
                                                      PmContext context,
                                                      PmTask task,
                                                      long operationId,
                                                      long evalCorrelationSetsId)
    {
        // Matches the task by owner and primary id rather than by object identity, and ignores the
        // engine. Returns the first match in map order, or null.
        PmBpelWaitingReceiver waitingReceiverRet = null;

        for (PmBpelWaitingReceiver waitingReceiver: waitingReceivers.values())
       {
            if (waitingReceiver.getTaskId().getOwnerId() == task.getId().getOwnerId() &&
                waitingReceiver.getTaskId().getPrimaryId() == task.getId().getPrimaryId() &&
                waitingReceiver.getOperationId() == operationId &&
                waitingReceiver.getEvalCorrelationSetsId() == evalCorrelationSetsId)
            {
                waitingReceiverRet = waitingReceiver;
                break;
            }
        }
        return waitingReceiverRet;
    }

    /* find a specific waiting receiver for a task on the given engine */

    public PmBpelWaitingReceiver findWaitingReceiver (
                                                      PmContext context,
                                                      long engineId,
                                                      PmTask task,
                                                      long operationId,
                                                      long evalCorrelationSetsId)
    {
        // Uses the same match as the four-argument form plus the engine id, so a receiver
        // registered by another engine for the same task is not returned.
        PmBpelWaitingReceiver waitingReceiverRet = null;

        for (PmBpelWaitingReceiver waitingReceiver: waitingReceivers.values())
        {
            if (waitingReceiver.getEngineId() == engineId &&
                waitingReceiver.getTaskId().getOwnerId() == task.getId().getOwnerId() &&
                waitingReceiver.getTaskId().getPrimaryId() == task.getId().getPrimaryId() &&
                waitingReceiver.getOperationId() == operationId &&
                waitingReceiver.getEvalCorrelationSetsId() == evalCorrelationSetsId)
            {
                waitingReceiverRet = waitingReceiver;
                break;
            }
        }
        return waitingReceiverRet;
    }


    /* notify the waiting receiver with the message id */

    public void notifyWaitingReceiver (
                                       PmContext context,
                                       PmBpelWaitingReceiver waitingReceiver,
                                       Long messageId)
    {
        // Finds the task in IN_MEMORY mode from the owner and primary ids stored on the receiver,
        // then schedules on it a model event built from the task and the message id. The receiver
        // itself stays in the map.
        PmTask task = context.getObjectFinder().findTask(
                                                         PmExecMode.IN_MEMORY,
                                                         waitingReceiver.getTaskId().getOwnerId(),
                                                         waitingReceiver.getTaskId().getPrimaryId());

        task.scheduleModelEvent(context, PmModelEventFactory.newEvent(20, task, messageId));
    }

    /* delete a waiting receiver */

    public void deleteWaitingReceiver (
                                       PmContext context,
                                       long id)
    {
        waitingReceivers.remove(id);
    }

    /* delete a waiting receiver based on the task */

    public void deleteWaitingReceiver (
                                       PmContext context,
                                       PmTask task)
    {
        // When the task id reports isInstance, only receivers registered by the local engine are
        // removed. Otherwise a match on owner and primary id removes the receiver whichever engine
        // registered it. Every match is removed, not just the first.
        long taskId = task.getId().getPrimaryId();
        long processId =  task.getId().getOwnerId();
        boolean isDef = task.getId().isInstance();

        Iterator<Map.Entry<Long,PmBpelWaitingReceiver>> i = waitingReceivers.entrySet().iterator();

        while (i.hasNext())
        {
            Map.Entry<Long, PmBpelWaitingReceiver> thisEntry = i.next();

            PmId receiverId = thisEntry.getValue().getTaskId();
            int engineId = thisEntry.getValue().getEngineId();

            if (isDef)
            {
                // matching process and task on same engine as receiver, then delete
                if (context.getLocalEngine().getId() == engineId)
                if  (processId == receiverId.getOwnerId() &&
                     taskId == receiverId.getPrimaryId())
                {
                    i.remove();
                }
            }
            else
            {
                // a match in process and task then delete
                if  (processId == receiverId.getOwnerId() &&
                     taskId == receiverId.getPrimaryId())
                {
                    i.remove();
                }
            }
        }
    }

   /* Delete all waiting receivers of an operation */
    private void removeWaitingReceiversForOperation(
                                                    Long operationId)
    {
        // Removes every receiver on the operation, for any task, engine or correlation set,
        // through the iterator of the concurrent map.
        Iterator<Map.Entry<Long,PmBpelWaitingReceiver>> i = waitingReceivers.entrySet().iterator();
        while (i.hasNext())
        {
            PmBpelWaitingReceiver waitingReceiver = i.next().getValue();
            if (waitingReceiver.getOperationId() ==  operationId.longValue())
            {
                i.remove();
            }
        }
    }


    /*
     *  Pending Messages
     */

    /* Enqueue a pending message.
       The pending message is associated with the message content, which can be shared across multiple operations.
    */

    public long enqueuePendingMessage (
                                       PmContext context,
                                       long operationId,
                                       long evalCorrelationSetsId,
                                       long messageContentId,
                                       Date expirationTime,
                                       Object contextRef,
                                       String evalCorrelationData)
    {
        // The id and the message object are built before the lock is taken, and only the put is
        // guarded. A reader holding the read lock therefore never sees the map change mid-scan. A
        // null expirationTime means the message never expires. The content id is stored as given
        // and not checked against messageContents.
        long id = pendingMessageIdCounter.incrementAndGet();

        PmBpelPendingMessage pendingMessage =
            new ImBpelPendingMessageImpl(Long.valueOf(id), Long.valueOf(operationId), Long.valueOf(evalCorrelationSetsId),
                                         Long.valueOf(messageContentId), expirationTime, contextRef, evalCorrelationData);

        pendingWriteLock.lock();
        try
        {
            pendingMessages.put(id, pendingMessage);
        return id;
        }
        finally
        {
            pendingWriteLock.unlock();
        }
    }

    /* get a pending message by message Id, regardless of if it has expired */

    public PmBpelPendingMessage getPendingMessage (
                                                   PmContext context,
                                                   long pendingMsgId)
    {
        pendingReadLock.lock();
        try
        {
            // Includes expired messages. Returns null for an unknown id.
            return pendingMessages.get(pendingMsgId);
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /* Get a non-expired list of pending messages by operation that match the correlation set Id, ordered by id in the order of when
       they were enqueued
    */

    public List <PmBpelPendingMessage> getPendingMessages (
                                                           PmContext context,
                                                           long operationId,
                                                           long evalCorrelationSetsId)
    {
        pendingReadLock.lock();
        try
        {
            List <PmBpelPendingMessage> pendingMessages = new ArrayList<PmBpelPendingMessage>();

            // A null expiration never expires. Otherwise the message is live only while its
            // expiration is strictly after now, so an expiration one millisecond ago excludes it.
            for (PmBpelPendingMessage pendingMessage: this.pendingMessages.values())
            {
                if (pendingMessage.getPartnerOpId() == operationId &&
                    pendingMessage.getEvalCorrelationSetsId() == evalCorrelationSetsId &&
                    (pendingMessage.getExpirationDate() == null || pendingMessage.getExpirationDate().getTime() > System.currentTimeMillis()))
                {
                    pendingMessages.add(pendingMessage);
                }
            }
            // Sorting by id returns the messages oldest first, since ids rise with each enqueue.
            Collections.sort(pendingMessages, new SortById());
            return pendingMessages;
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /* get a non-expired list of pending messages for a message content */

    public List<PmBpelPendingMessage> getPendingMessages (
                                                       PmContext context,
                                                       long messageContentId)
    {
        pendingReadLock.lock();
        try
        {
            List <PmBpelPendingMessage> pendingMessages = new ArrayList<PmBpelPendingMessage>();

            // Matches on content id alone, so live messages of every operation and correlation set
            // that share this content are returned, oldest first.
            for (PmBpelPendingMessage pendingMessage: this.pendingMessages.values())
            {
                if (pendingMessage.getMessageContentId() == messageContentId &&
                    (pendingMessage.getExpirationDate() == null || pendingMessage.getExpirationDate().getTime() > System.currentTimeMillis()))
                {
                    pendingMessages.add(pendingMessage);
                }
            }
            Collections.sort(pendingMessages, new SortById());
            return pendingMessages;
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /* get the number of expired messages */

    public Long getExpiredMessageCount ()
    {
        pendingReadLock.lock();
        try
        {
            // Expired means an expiration strictly before now, and null expirations are never
            // counted. A message whose expiration equals the current millisecond is neither
            // counted here nor returned as live by getPendingMessages.
            Long msgCount = Long.valueOf(0);
            for (PmBpelPendingMessage pendingMessage: pendingMessages.values())
            {
                if (pendingMessage.getExpirationDate() != null &&
                    pendingMessage.getExpirationDate().getTime() < System.currentTimeMillis())
                {
                    msgCount++;
                }
            }
            return msgCount;
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /* get an expired pending message, if any */

    public PmBpelPendingMessage getExpiredMessage ()
    {
        pendingReadLock.lock();
        try
        {
            // Returns whichever expired message the map iteration reaches first, not the oldest.
            // The message is not removed, so repeated calls can return it again until it is
            // deleted.
            for (PmBpelPendingMessage pendingMessage: pendingMessages.values())
            {
                if (pendingMessage.getExpirationDate() != null &&
                    pendingMessage.getExpirationDate().getTime() < System.currentTimeMillis())
                {
                        return pendingMessage;
                }
            }
            return null;
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /* get a list of pending message by operation Id */

    private List<PmBpelPendingMessage> getPendingMessagesByPartnerOp(PmContext context, long operationId)
    {
        // Takes no lock; its only caller, deletePartnerOp, already holds the write lock. Expired
        // messages are included.
        List <PmBpelPendingMessage> pendingMessages = new ArrayList<PmBpelPendingMessage>();

        for (PmBpelPendingMessage pendingMessage: this.pendingMessages.values())
        {
            if (pendingMessage.getPartnerOpId() == operationId)
            {
                pendingMessages.add(pendingMessage);
            }
        }
        return pendingMessages;
    }

    /* Check if there is a non-expired pending message for a correlation set and message content */

    public boolean pendingMessageExists (
                                         PmContext context,
                                         long evalCorrelationSetsId,
                                         long messageContentId)
    {
        pendingReadLock.lock();
        try
        {
            // The operation is not compared: any live message with this correlation-set id and
            // content counts, whichever operation it was queued for.
            for(PmBpelPendingMessage pmBpelPendingMessage: pendingMessages.values())
            {
                if ((pmBpelPendingMessage.getEvalCorrelationSetsId() == evalCorrelationSetsId) &&
                    (pmBpelPendingMessage.getMessageContentId() == messageContentId) &&
                    (pmBpelPendingMessage.getExpirationDate() == null ||
                     pmBpelPendingMessage.getExpirationDate().getTime() > System.currentTimeMillis()))
                {
                     return true;
                }
            }
            return false;
        }
        finally
        {
            pendingReadLock.unlock();
        }
    }

    /*
    * Register the callback for pending messages.
    */

    public void registerCallback (PmPendingMsgCallback pendingMsgCallback)
    {
        // Only stored here; nothing in this class calls the callback.
        this.pendingMsgCallback = pendingMsgCallback;
    }

    public PmPendingMsgCallback getRegisteredCallback ()
    {
        // Returns null until registerCallback has been called.
        return pendingMsgCallback;
    }

    /*
     *  Message Content
     */


    /* create a message content from a WSDL message */

    public long createMessageContent(PmContext context, PmxWSDLMessage msg)
    {
        // Both createMessageContent forms share messageContentIdCounter, so WSDL contents and
        // string contents never get the same id. The content is stored before its id is returned,
        // so pending messages enqueued with that id can resolve it.
        long id = messageContentIdCounter.incrementAndGet();
        messageContents.put(id, new ImBpelMessageContentImpl(id, msg));
        return id;
    }

    /* create a XML content from a string element */

    public long createMessageContent(PmContext context, String element)
    {
        long id = messageContentIdCounter.incrementAndGet();

        messageContents.put(id, new ImBpelMessageContentImpl(id, element));

        return id;
    }

    /* get a XMessage from message content */

    public PmxWSDLMessage getMessageContent(PmContext context, long id)
    {
        PmBpelMessageContent content = messageContents.get(id);

        // Returns null for an unknown id; otherwise the stored content object produces the
        // message.
        return content == null ? null : content.getMessage(context);
    }

    /* get the string representation of the message content */

    public String getMsgContentString(PmContext context, long id)
    {
        PmBpelMessageContent content = messageContents.get(id);

        // Returns null for an unknown id; otherwise the content's own string form.
        return content == null ? null : content.getMsgString(context);
    }

    /* delete the message content */

     public void deleteMessageContent(PmContext context, long id)
     {
        // Pending messages still referring to this id are left in place, and getMessageContent
        // then returns null for them.
        messageContents.remove(Long.valueOf(id));
     }

     /* no need to flag retryable */

     public void setMessageRetry(PmContext context, long id, boolean isRetry)
     {
     }

    /* Delete pending message */

    public boolean deletePendingMessage (
                                         PmContext context,
                                         long pendingMsgId)
    {
        pendingWriteLock.lock();
        try
        {
            // Returns true only when an entry was actually removed, so deleting the same id a
            // second time returns false. The message content is kept.
            return pendingMessages.remove(pendingMsgId) != null;
        }
        finally
        {
            pendingWriteLock.unlock();
        }
    }

    /* delete all pending messages associated with the message */

    public void deletePendingMessages (
                                         PmContext context,
                                         long messageContentId)
    {
        pendingWriteLock.lock();
        try
        {
            // Removes every pending message sharing this content id, across all operations and
            // regardless of expiry. The content itself stays in messageContents.
            Iterator<Map.Entry<Long, PmBpelPendingMessage>> i = pendingMessages.entrySet().iterator();

            while (i.hasNext())
            {
                Map.Entry<Long, PmBpelPendingMessage> thisEntry = i.next();

                PmBpelPendingMessage pmBpelPendingMessage = thisEntry.getValue();

                if (pmBpelPendingMessage.getMessageContentId() == messageContentId)
                {
                    i.remove();
                }
            }
        }
        finally
        {
            pendingWriteLock.unlock();
        }
    }


    /**
     * The in-memory implementation is never persistent.
     */
    public boolean isPersistent()
    {
        return false;
    }

    /* Consume the first pending message matching the correlation data */

    public PmBpelPendingMessage consumePendingMessage (
                                                       PmContext context,
                                                       PmTask task,
                                                       boolean isJoin,
                                                       long operationId,
                                                       long evalCorrelationSetsId,
                                                       String evalCorrelationData,
                                                       boolean isDef)
    {
        // Holding the write lock across lookup and removal means two consumers cannot both take
        // the same message. getPendingMessages takes the read lock inside, which
        // ReentrantReadWriteLock lets the write-lock holder do, and deletePendingMessages
        // re-enters the write lock.
        pendingWriteLock.lock();
        try
        {
            PmBpelPendingMessage message = null;
            List<PmBpelPendingMessage> messages = getPendingMessages (context, operationId, evalCorrelationSetsId);

            for (PmBpelPendingMessage pendingMessage: messages)
            {
                // Picks the oldest live message whose correlation string equals
                // evalCorrelationData. Consuming it removes every pending message with the same
                // content id, so content queued for several operations is consumed once for all of
                // them. For example, with content 7 queued as P1 on operation 3 and P2 on
                // operation 4, consuming P1 also drops P2.
                if (evalCorrelationData.equals(pendingMessage.getEvalCorrelationData(context)))
                {
                    message = pendingMessage;
                    break;
                }
            }
            if (message != null)
            {
                deletePendingMessages (context, message.getMessageContentId());
            }
                // Returns the entry that was just removed from the map, or null when no message's
                // correlation data matched.
                return message;
            }
            finally
            {
                pendingWriteLock.unlock();
            }
        }
    /* consume a pending message, based on the pending message id */

        public PmBpelPendingMessage consumePendingMessage (
                                                           PmContext context,
                                                           long pendingMessageId)
        {
            pendingWriteLock.lock();
            try
            {
                // Looks up by id, expired messages included. When the message is present, the same
                // content-wide removal applies, so it goes together with every message sharing its
                // content. For an unknown id, nothing is removed and null is returned.
                PmBpelPendingMessage message = pendingMessages.get(pendingMessageId);

                if (message != null)
                {
                    deletePendingMessages (context, message.getMessageContentId());
                }
            return message;
            }
            finally
            {
                pendingWriteLock.unlock();
            }
        }

     /**
      * One group of starters built by getReceiveStarter, all belonging to a run of the same
      * process instance, keyed by correlation-set id. A second Receive with the same correlation
      * id replaces the first.
      */
     static class ProcessInstance
     {
         Map<Long, Receive> receivers = new HashMap<Long, Receive>();

        void add(Receive receive)
        {
            receivers.put(receive.starter.getEvalCorrelationId(), receive);
        }

         Receive get(Long key)
         {
             return receivers.get(key);
         }
     }

    /**
     * Wraps a starter for the join search. duplicate is set when the same starter was collected
     * for more than one join set, and it makes the search compare correlation data before
     * accepting the starter.
     */
    static class Receive
    {
        PmBpelReceiveStarter starter;
        boolean duplicate;

        Receive(PmBpelReceiveStarter starter)
        {
            this.starter = starter;
        }
    }

	/**
	 * idMap is already a ConcurrentHashMap; the id write lock additionally keeps each put from
	 * overlapping gets that hold the read lock. ConcurrentHashMap throws NullPointerException on a
	 * null key or value.
	 */
	public void put(Long key, PmId value) {
		idWriteLock.lock();
		try
		{
			idMap.put(key,value);
		}
        finally
        {
        	idWriteLock.unlock();
        }

	}

	/**
	 * Returns null for an unknown key. A null key throws NullPointerException from
	 * ConcurrentHashMap.
	 */
	public PmId get(Long key) {
		idReadLock.lock();
		try
		{
			return idMap.get((Long)key);
		}
        finally
        {
        	idReadLock.unlock();
        }
	}


}
