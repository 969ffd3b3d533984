/*
 * Stores signal applications, their definitions, waiting receivers and pending signals in four
 * concurrent maps, each keyed by an id from its own AtomicLong counter. A definition refers to its
 * application by id, and receivers and pending signals refer to their definition by id, so
 * deletion cascades downward: removing an application removes its definitions, and removing a
 * definition removes its receivers and pending signals. Lookups by name, process, task or
 * correlation scan the maps linearly. Expired pending signals leave the store either when
 * getPendingSignals meets them or in batches through expirePendingSignals, and a signal reaches
 * the single registered callback only from the call whose remove succeeded, so it is reported at
 * most once.
 */
package com.tibco.pvm.bpel.im.msg.service;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.util.ImExtSignalApplicationImpl;
import com.tibco.pvm.bpel.im.msg.util.ImExtSignalDefinitionImpl;
import com.tibco.pvm.bpel.im.msg.util.ImExtSignalPendingImpl;
import com.tibco.pvm.bpel.im.msg.util.ImExtSignalWaitingReceiverImpl;
import com.tibco.pvm.ext.signal.PmExtSignalService;
import com.tibco.pvm.ext.signal.PmPendingSignalCallback;
import com.tibco.pvm.ext.signal.util.PmExtSignalApplication;
import com.tibco.pvm.ext.signal.util.PmExtSignalDefinition;
import com.tibco.pvm.ext.signal.util.PmExtSignalPending;
import com.tibco.pvm.ext.signal.util.PmExtSignalWaitingReceiver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Signal service on in-memory storage: applications, their signal definitions, the tasks waiting
 * for a signal and the signals raised while no task waited.
 */
public class ImExtSignalServiceImpl implements PmExtSignalService
{

    /**
     * Each counter starts at 0 and is read with incrementAndGet, so the first id of each kind is 1
     * and deleted ids are never handed out again.
     */
    private final AtomicLong applicationIdCounter;
    private final AtomicLong definitionIdCounter;
    private final AtomicLong waitingReceiverIdCounter;
    private final AtomicLong pendingSignalIdCounter;

    /**
     * Stored as the implementation types so that update calls can use their setters.
     */
    private final Map<Long, ImExtSignalApplicationImpl> applications;
    private final Map<Long, ImExtSignalDefinitionImpl> definitions;
    private final Map<Long, PmExtSignalWaitingReceiver> waitingReceivers;
    private final Map<Long, PmExtSignalPending> pendingSignals;

    /**
     * Only one callback is held; registering another replaces it, and null leaves expired signals
     * without a receiver.
     */
    private PmPendingSignalCallback pendingSignalCallback;

    public ImExtSignalServiceImpl()
    {
        applicationIdCounter = new AtomicLong();
        definitionIdCounter = new AtomicLong();
        waitingReceiverIdCounter = new AtomicLong();
        pendingSignalIdCounter = new AtomicLong();

        applications = new ConcurrentHashMap<Long, ImExtSignalApplicationImpl>();
        definitions = new ConcurrentHashMap<Long, ImExtSignalDefinitionImpl>();
        waitingReceivers = new ConcurrentHashMap<Long, PmExtSignalWaitingReceiver>();
        pendingSignals = new ConcurrentHashMap<Long, PmExtSignalPending>();
    }

    /*
     *  APPLICATIONS
     */

    public PmExtSignalApplication createSignalApplication(
                                                          PmContext context,
                                                          String name,
                                                          String version,
                                                          String compVersion)
    {
        // The atomic increment gives concurrent creators distinct ids.
        long id = applicationIdCounter.incrementAndGet();
        ImExtSignalApplicationImpl app = new ImExtSignalApplicationImpl(id, name, version, compVersion);
        applications.put(id, app);
        return app;
    }

    public PmExtSignalApplication getSignalApplication(PmContext context, long id)
    {
        return applications.get(id);
    }

    public PmExtSignalApplication getSignalApplication(PmContext context, String name, String version)
    {
        // Returns the first match in map order; creation does not enforce unique name and version,
        // so with duplicates the result depends on iteration order.
        for (PmExtSignalApplication app: applications.values())
        {
            if (app.getName().equals(name) && app.getVersion().equals(version))
            {
                return app;
            }
        }
        return null;
    }

    public void updateSignalApplication(PmContext context, PmExtSignalApplication app, String compVersion)
    {
        // Updates the stored object found by the id of the one passed in.
        applications.get(app.getId()).setComponentVersion(compVersion);
    }

    /* Delete an application with its signal definitions */

    public boolean deleteSignalApplication(PmContext context, long id)
    {
        // An unknown id returns false and leaves the definitions untouched.
        if (applications.remove(id) == null)
        {
            return false;
        }
        // The live view is iterated while removeSignalDefinition removes from the same map, which
        // the concurrent map permits.
        for (PmExtSignalDefinition signalDef: definitions.values())
        {
            if (signalDef.getSignalAppId() == id)
            {
                removeSignalDefinition(signalDef.getId());
            }
        }
        return true;
    }

    /*
     *  SIGNAL DEFINITIONS
     */

    public PmExtSignalDefinition createSignalDefinition(
                                                        PmContext context,
                                                        PmExtSignalApplication app,
                                                        String name,
                                                        String compVersion,
                                                        Map parameters,
                                                        long lockDuration)
    {
        // Only the application's id is used; it is not checked against the applications map.
        long id = definitionIdCounter.incrementAndGet();
        ImExtSignalDefinitionImpl signalDef =
            new ImExtSignalDefinitionImpl(id, app.getId(), name, compVersion, parameters, lockDuration);
        definitions.put(id, signalDef);
        return signalDef;
    }

    public void updateSignalDefinition(
                                       PmContext context,
                                       PmExtSignalDefinition signalDef,
                                       Map parameters,
                                       long lockDuration)
    {
        // Throws IllegalArgumentException for an unknown id; the stored definition is changed,
        // whichever object the caller passed.
        ImExtSignalDefinitionImpl stored = findSignalDefinition(signalDef.getId());
        stored.setSignalParameters(parameters);
        // The lock duration is kept as the definition's signal timeout.
        stored.setSignalTimeout(lockDuration);
    }

    public PmExtSignalDefinition getSignalDefinition(PmContext context, PmExtSignalApplication app, String name)
    {
        for (PmExtSignalDefinition signalDef: definitions.values())
        {
            // The first definition with that application id and name is returned.
            if (signalDef.getSignalAppId() == app.getId() && signalDef.getSignalName().equals(name))
            {
                return signalDef;
            }
        }
        return null;
    }

    public PmExtSignalDefinition getSignalDefinition(PmContext context, long id)
    {
        // Null when no definition has that id.
        return definitions.get(id);
    }

    public List<PmExtSignalDefinition> getSignalDefinitions(PmContext context, PmExtSignalApplication app)
    {
        // Built in map iteration order, not sorted by id.
        List<PmExtSignalDefinition> signalDefs = new ArrayList<PmExtSignalDefinition>();
        for (PmExtSignalDefinition signalDef: definitions.values())
        {
            if (signalDef.getSignalAppId() == app.getId())
            {
                signalDefs.add(signalDef);
            }
        }
        return signalDefs;
    }

    /* no locking of the definition in the in-memory implementation; the definition must exist */

    public void lockSignalDefinition(PmContext context, long signalDefId)
    {
        // Only the existence check remains, so an unknown id still fails with
        // IllegalArgumentException.
        findSignalDefinition(signalDefId);
    }

    public void deleteSignalDefinitions(PmContext context, PmExtSignalApplication app, String name)
    {
        // Every definition of that application with that name is removed, each with its receivers
        // and pending signals.
        for (PmExtSignalDefinition signalDef: definitions.values())
        {
            if (signalDef.getSignalAppId() == app.getId() && signalDef.getSignalName().equals(name))
            {
                removeSignalDefinition(signalDef.getId());
            }
        }
    }

    /* Delete a definition with its waiting receivers and pending signals */

    private void removeSignalDefinition(long signalDefId)
    {
        // removeIf on a values view removes the matching entries from the backing map itself.
        definitions.remove(signalDefId);
        waitingReceivers.values().removeIf(receiver -> receiver.getSignalDefId() == signalDefId);
        pendingSignals.values().removeIf(pending -> pending.getSignalDefId() == signalDefId);
    }

    private ImExtSignalDefinitionImpl findSignalDefinition(long signalDefId)
    {
        ImExtSignalDefinitionImpl signalDef = definitions.get(signalDefId);
        if (signalDef == null)
        {
            // Callers that must act on an existing definition rely on this exception instead of a
            // null.
            throw new IllegalArgumentException("No signal definition with id " + signalDefId);
        }
        return signalDef;
    }

    /*
     *  WAITING RECEIVERS
     */

    /* a task of the process waits for a signal of the definition */

    public PmExtSignalWaitingReceiver createWaitingReceiver(
                                                            PmContext context,
                                                            long processId,
                                                            long signalDefId,
                                                            PmTask task,
                                                            String evalCorrelationData)
    {
        // The definition is checked before an id is drawn, so a failed call consumes no receiver
        // id.
        findSignalDefinition(signalDefId);
        long id = waitingReceiverIdCounter.incrementAndGet();
        // Keeps the task's id rather than the task, and notifyWaitingReceiver finds the task again
        // from it.
        PmExtSignalWaitingReceiver receiver =
            new ImExtSignalWaitingReceiverImpl(id, processId, signalDefId, task.getId(), evalCorrelationData);
        waitingReceivers.put(id, receiver);
        return receiver;
    }

    public List<PmExtSignalWaitingReceiver> getWaitingReceivers(PmContext context, long processId, long signalDefId)
    {
        List<PmExtSignalWaitingReceiver> receivers = new ArrayList<PmExtSignalWaitingReceiver>();
        for (PmExtSignalWaitingReceiver receiver: waitingReceivers.values())
        {
            // Both process id and definition id must match.
            if (receiver.getProcessId() == processId && receiver.getSignalDefId() == signalDefId)
            {
                receivers.add(receiver);
            }
        }
        return receivers;
    }

    public PmExtSignalWaitingReceiver getWaitingReceiver(PmContext context, PmTask task)
    {
        for (PmExtSignalWaitingReceiver receiver: waitingReceivers.values())
        {
            // The first receiver of the task is returned, or null if it has none.
            if (isTask(context, receiver, task))
            {
                return receiver;
            }
        }
        return null;
    }

    private boolean isTask(PmContext context, PmExtSignalWaitingReceiver receiver, PmTask task)
    {
        PmId taskId = receiver.getTaskPmId(context);
        // Compares owner and primary ids, so two different PmTask objects for the same task match.
        return taskId.getOwnerId() == task.getId().getOwnerId() &&
               taskId.getPrimaryId() == task.getId().getPrimaryId();
    }

    /* notify the waiting receiver with the signal: the EXTERNAL model event to its task */

    public void notifyWaitingReceiver(PmContext context, PmExtSignalWaitingReceiver receiver, Object signal)
    {
        PmId taskId = receiver.getTaskPmId(context);
        // The task is looked up in IN_MEMORY mode by the owner and primary ids the receiver kept.
        PmTask task = context.getObjectFinder().findTask(PmExecMode.IN_MEMORY,
                                                         taskId.getOwnerId(),
                                                         taskId.getPrimaryId());
        // The task itself is the event source and the signal is the event data.
        task.scheduleModelEvent(context, PmModelEventFactory.newEvent(20, task, signal));
    }

    public boolean hasWaitingReceivers(PmContext context, PmExtSignalApplication app)
    {
        for (PmExtSignalWaitingReceiver receiver: waitingReceivers.values())
        {
            // A receiver whose definition is gone yields null here and is skipped.
            PmExtSignalDefinition signalDef = definitions.get(receiver.getSignalDefId());
            if (signalDef != null && signalDef.getSignalAppId() == app.getId())
            {
                return true;
            }
        }
        return false;
    }

    public Long getWaitingReceiversCount(
                                         PmContext context,
                                         long processId,
                                         long signalDefId,
                                         String evalCorrelationData)
    {
        // Example: receivers for process 5 and definition 2 with correlation data "a", "a" and "b"
        // give a count of 2 for "a"; the long is boxed into the Long returned.
        long count = 0;
        for (PmExtSignalWaitingReceiver receiver: getWaitingReceivers(context, processId, signalDefId))
        {
            // Called on the argument, so a receiver whose correlation data is null never matches.
            if (evalCorrelationData.equals(receiver.getEvalCorrelationData(context)))
            {
                count++;
            }
        }
        return count;
    }

    public void deleteWaitingReceiver(PmContext context, long id)
    {
        // An unknown id does nothing.
        waitingReceivers.remove(id);
    }

    public void deleteWaitingReceiver(PmContext context, PmTask task)
    {
        // Removes every receiver of the task, matched by owner and primary id.
        waitingReceivers.values().removeIf(receiver -> isTask(context, receiver, task));
    }

    /*
     *  PENDING SIGNALS
     */

    /* keep a signal raised while no receiver waited: signalData is its correlation data, the parameters its signal */

    public PmExtSignalPending createPendingSignal(
                                                  PmContext context,
                                                  PmExtSignalDefinition signalDef,
                                                  long coId,
                                                  Date expiryDate,
                                                  String signalData,
                                                  Map parameters)
    {
        long id = pendingSignalIdCounter.incrementAndGet();
        PmExtSignalPending pending =
            new ImExtSignalPendingImpl(id, signalDef.getId(), coId, signalData, parameters, expiryDate);
        pendingSignals.put(id, pending);
        return pending;
    }

    /* get a pending signal by id, regardless of if it has expired */

    public PmExtSignalPending getPendingSignal(PmContext context, long id)
    {
        // Null when no pending signal has that id.
        return pendingSignals.get(id);
    }

    /*
     * Get the non-expired pending signals of the definition and correlation, ordered by id.
     * An expired one found is removed and passed to the registered callback.
     */

    public List<PmExtSignalPending> getPendingSignals(PmContext context, long signalDefId, long evalCorrelationId)
    {
        List<PmExtSignalPending> pending = new ArrayList<PmExtSignalPending>();
        for (PmExtSignalPending signal: pendingSignals.values())
        {
            // Only signals of the requested definition and correlation id are considered.
            if (signal.getSignalDefId() != signalDefId || signal.getEvalCorrelationId() != evalCorrelationId)
            {
                continue;
            }
            if (!isExpired(signal))
            {
                pending.add(signal);
            }
            else if (pendingSignals.remove(signal.getId()) != null && pendingSignalCallback != null)
            {
                // The remove in the condition above runs before the callback check, so here an
                // expired signal is dropped even with no callback registered, unlike in
                // expirePendingSignals.
                pendingSignalCallback.expiredSignal(signal);
            }
        }
        // Ids grow with creation, so this is creation order; example: ids 7, 3, 5 come back as 3,
        // 5, 7.
        pending.sort(Comparator.comparingLong(PmExtSignalPending::getId));
        return pending;
    }

    /*
     * Hand at most max expired pending signals to the registered callback, each removed once;
     * without a callback they stay.
     */

    public void expirePendingSignals(int max)
    {
        int count = 0;
        for (PmExtSignalPending signal: pendingSignals.values())
        {
            // Checked before each entry: with no callback nothing is removed, and a max of 0 hands
            // over none. Example: max 2 with five expired signals removes and reports two, then
            // returns at the third.
            if (pendingSignalCallback == null || count == max)
            {
                return;
            }
            // The remove result guards against a concurrent caller that took the same signal
            // first; only a successful remove counts toward max.
            if (isExpired(signal) && pendingSignals.remove(signal.getId()) != null)
            {
                pendingSignalCallback.expiredSignal(signal);
                count++;
            }
        }
    }

    private static boolean isExpired(PmExtSignalPending signal)
    {
        // A signal without an expiration date never expires, and one whose expiry equals the
        // current millisecond already counts as expired.
        return signal.getExpirationDate() != null && signal.getExpirationDate().getTime() <= System.currentTimeMillis();
    }

    public void deletePendingSignal(PmContext context, long id)
    {
        // An unknown id does nothing.
        pendingSignals.remove(id);
    }

    /*
     * Register the callback for expired pending signals.
     */

    public void registerCallback(PmPendingSignalCallback callback)
    {
        // Replaces any callback registered before.
        this.pendingSignalCallback = callback;
    }

    public PmPendingSignalCallback getRegisteredCallback()
    {
        // Returns null when no callback has been registered.
        return pendingSignalCallback;
    }
}
