/*
 * Declares the operations of the signal service for four kinds of record: signal applications,
 * signal definitions that belong to an application, receivers waiting on a definition for a
 * process and task, and pending signals that carry an expiry date. Records are addressed by long
 * ids, and several lookups also accept the owning object, a name or a task. Every method takes a
 * PmContext first except the callback pair, which register and read a PmPendingSignalCallback.
 * PmExtSigServiceManager obtains an implementation as the bean named pvm-bpel-signalService.
 */
package com.tibco.pvm.ext.signal;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.ext.signal.util.PmExtSignalApplication;
import com.tibco.pvm.ext.signal.util.PmExtSignalDefinition;
import com.tibco.pvm.ext.signal.util.PmExtSignalPending;
import com.tibco.pvm.ext.signal.util.PmExtSignalWaitingReceiver;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Signal Service Interface
 *
 */
public interface PmExtSignalService {

    // application methods
    public PmExtSignalApplication createSignalApplication(PmContext context, String name,
                                                          String version, String compVersion);

    /**
     * Lookup by numeric id, the same kind of value PmExtSignalApplication.getId exposes.
     */
    PmExtSignalApplication getSignalApplication(PmContext context, long id);

    /**
     * Lookup by the name and version pair given to createSignalApplication; the component version
     * is not part of this lookup.
     */
    PmExtSignalApplication getSignalApplication(PmContext context, String name, String version);

    /**
     * Only the component version is passed as a new value; name and version are not parameters
     * here.
     */
    public void updateSignalApplication(PmContext context, PmExtSignalApplication app,
                                        String compVersion);

    /**
     * Reports its outcome as a boolean, unlike the other delete methods, which return void.
     */
    public boolean deleteSignalApplication(PmContext context, long id);

    // signal definition methods
    public PmExtSignalDefinition createSignalDefinition(PmContext context,
                                                        PmExtSignalApplication app, String name,
                                                        String compVersion, Map parameters, long lockDuration);

    /**
     * Takes the same parameters map and lock duration as createSignalDefinition, but not its name
     * or component version.
     */
    public void updateSignalDefinition(PmContext context, PmExtSignalDefinition signalDef,
                                       Map parameters, long lockDuration);

    /**
     * Definitions are found by name within a single application.
     */
    public PmExtSignalDefinition getSignalDefinition(PmContext context, PmExtSignalApplication app,
                                                     String name);

    /**
     * The id form matches the signalDefId values held by waiting receivers and pending signals.
     */
    public PmExtSignalDefinition getSignalDefinition(PmContext context, long id);

    public List<PmExtSignalDefinition> getSignalDefinitions(PmContext context,
                                                            PmExtSignalApplication app);

    public void lockSignalDefinition(PmContext context, long signalDefId);

    /**
     * Plural delete by application and name, while getSignalDefinition with the same arguments
     * returns a single definition.
     */
    public void deleteSignalDefinitions(PmContext context, PmExtSignalApplication app, String name);

    // waiting receiver methods
    public PmExtSignalWaitingReceiver createWaitingReceiver(PmContext context, long processId,
                                                            long signalDefId, PmTask task,
                                                            String evalCorrelationData);

    /**
     * Filters by process and definition id only; unlike getWaitingReceiversCount, it takes no
     * correlation string.
     */
    public List<PmExtSignalWaitingReceiver> getWaitingReceivers(PmContext context, long processId,
                                                                long signalDefId);

    /**
     * Task lookup, keyed by the same PmTask passed to createWaitingReceiver.
     */
    public PmExtSignalWaitingReceiver getWaitingReceiver(PmContext context, PmTask task);

    /**
     * The signal is passed as an untyped Object, the same type PmExtSignalPending.getSignal
     * returns.
     */
    public void notifyWaitingReceiver(PmContext context, PmExtSignalWaitingReceiver receiver,
                                      Object signal);

    public boolean hasWaitingReceivers(PmContext context, PmExtSignalApplication app);

    /**
     * Provides the number of Waiting Receivers 
     * @param context
     * @param processId
     * @param signalDefId
     * @param evalCorrelationData
     * @return the number of waiting receivers
     */
    public Long getWaitingReceiversCount(PmContext context, long processId, long signalDefId,
                                         String evalCorrelationData);

    /**
     * Two delete forms, by receiver id or by the task the receiver was created for.
     */
    public void deleteWaitingReceiver(PmContext context, long id);

    public void deleteWaitingReceiver(PmContext context, PmTask task);

    // pending signal methods
    public PmExtSignalPending createPendingSignal(PmContext context, PmExtSignalDefinition signalDef,
                                                  long coId, Date expiryDate, String signalData,
                                                  Map parameters);

    public PmExtSignalPending getPendingSignal(PmContext context, long id);

    /**
     * Pending signals are filtered by a numeric evaluated correlation id, not by the correlation
     * string that receivers are created with.
     */
    public List<PmExtSignalPending> getPendingSignals(PmContext context, long signalDefId,
                                                      long evalCorrelationId);

    public void deletePendingSignal(PmContext context, long id);

    // callback methods
    public void registerCallback(PmPendingSignalCallback callback);

    /**
     * Read counterpart of registerCallback; neither method takes a PmContext.
     */
    public PmPendingSignalCallback getRegisteredCallback();
}
