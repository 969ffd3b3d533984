/*
 * Carries notifications and request/reply exchanges between the engines of a group over
 * IpmGroupMessaging, and delivers those aimed at the local engine straight to registered
 * listeners. Each outgoing message is a flat string map that merges reserved header keys with the
 * caller's data: type and code, and for requests also the kind, a destination marker and a request
 * id. A requester records a pending entry under a random UUID, sends, then polls until either
 * onMessage passes the matching reply through handleReply into that entry or the timeout runs out.
 * Incoming requests go through handleRequest to the single listener registered for their code, and
 * that listener's reply map is sent back to the source member. initialize must run before route,
 * the group sends or handleRequest, because all of them read the context it stores.
 */
package com.tibco.pvm.infra.system.notification;

import com.tibco.neo.gms2.GroupListener;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.engine.IpmEngineInfo;
import com.tibco.pvm.infra.system.group.IpmGroupMessaging;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmNotification.Type;
import com.tibco.pvm.util.notification.PmNotificationListener;
import com.tibco.pvm.util.notification.PmRequestNotificationListener;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * The class contains the distributed notification manager implementations.
 */

public class IpmDistributedNotificationManager implements GroupListener,
        IpmNotificationManager, IpmInitializeAware {

    private static final int pollIntervalMillis = 50;
    /**
     * These are reserved header keys. onMessage and handleRequest strip them before data reaches
     * listeners, but handleReply strips only the id and destination, so a stored reply still holds
     * the type and code entries.
     */
    private static final String typeKey = "_PVM_NT";
    private static final String codeKey = "_PVM_NC";
    private static final String requestTypeKey = "_PVM_RT";
    private static final String requestDestKey = "_PVM_RD";
    private static final String requestIdKey = "_PVM_RI";

    /**
     * These are the values of requestTypeKey; onMessage treats only REP as a reply and any other
     * value that is present as a request.
     */
    private static final String requestTypeRequest = "REQ";
    private static final String requestTypeReply = "REP";

    /**
     * These are the values of requestDestKey, which the responder echoes back so handleReply knows
     * whether to fill engineRequests or groupRequests.
     */
    private static final String destEngine = "E";
    private static final String destGroup  = "G";

    /**
     * Both wait loops sleep this long per poll and add it to the elapsed count, so a timeout is
     * kept only to a 50 ms step: with a timeout of 120 and no reply, the loop sleeps three times,
     * about 150 ms, before giving up.
     */
    private final int unusedPollInterval = pollIntervalMillis;

    private final IpmGroupMessaging groupMessaging;
    private PmContext context;
    private final Logger logger;

    /**
     * Copy-on-write lists let listeners be added or removed from other threads, or from inside a
     * listener, while dispatch iterates a snapshot.
     */
    private final List<PmNotificationListener> notificationListeners;
    private final List<PmNotificationListener> internalListeners;
    // request listeners by notification code
    private final Map<Integer, PmRequestNotificationListener> requestListeners;

    /**
     * Holds pending single-engine requests by request id, with null meaning no reply yet. A
     * synchronized HashMap accepts that null, and handleReply therefore tests containsKey rather
     * than get.
     */
    final Map<String, Map<String,String>> engineRequests;
    /**
     * Holds pending group requests by request id, each mapping every addressed engine to its reply
     * or to null until the reply arrives. The outer ConcurrentHashMap holds only non-null maps,
     * while the inner synchronized HashMaps can hold the nulls.
     */
    final Map<String, Map<PmEngine,Map<String,String>>> groupRequests;

    public IpmDistributedNotificationManager(IpmGroupMessaging groupService,
            Logger systemLogger) {
        this.groupMessaging = groupService;
        this.logger = systemLogger;

        this.groupMessaging.addListener(this);
        this.notificationListeners = new CopyOnWriteArrayList<PmNotificationListener>();
        this.internalListeners = new CopyOnWriteArrayList<PmNotificationListener>();
        this.requestListeners  = Collections.synchronizedMap(new HashMap<Integer, PmRequestNotificationListener>());
        this.engineRequests  = Collections.synchronizedMap(new HashMap<String, Map<String,String>>());
        this.groupRequests  = new ConcurrentHashMap<String, Map<PmEngine,Map<String,String>>>();
    }

    @Override
    public Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        this.context = context;
    }

    @Override
    public void sendEngineNotification(Type type, PmEngine engine, int code,
            Map<String, String> data) {
        // A null engine is refused here; only sendGroupNotification passes a null target to route.
        PmJavaUtil.nonNullParam(engine, "engine");

        this.route(type, engine, code, data);
    }

    @Override
    public void sendGroupNotification(Type type, int code,
            Map<String, String> data, boolean includeSelf) {
        // Without self, each remote member gets its own routed message; with self, route is called
        // once with no target engine.
        if(!includeSelf) {
            //send to group members except local engine
            List<PmEngine> engines = this.context.getGroup().getMembers(this.context);
            for(PmEngine engine : engines) {
                if(engine.isRemote()) {
                    route(type, engine, code, data);
                }
            }
        } else {
            route(type, null, code, data);
        }
    }

    @Override
    public Map<String, String> sendEngineRequest(Type type, PmEngine engine,
            int code, Map<String, String> data, int timeout) throws TimeoutException {
        // The random UUID keys the pending entry, and the null put next marks it as awaiting a
        // reply; handleReply fills only ids that are already present.
        String requestId = UUID.randomUUID().toString();
        this.engineRequests.put(requestId, null);

        Map<String, String> msg = new HashMap<String, String>();
        // The type argument is not carried, so requests always travel as INTERNAL. Because putAll
        // runs last, a caller entry under any reserved key replaces that header value.
        msg.put(typeKey, Type.INTERNAL.name());
        msg.put(codeKey, String.valueOf(code));
        msg.put(requestTypeKey, requestTypeRequest);
        msg.put(requestDestKey, destEngine);
        msg.put(requestIdKey, requestId);
        msg.putAll(data);

        String memberName = IpmEngineInfo.toMemberName(engine);
        this.groupMessaging.sendMessage(memberName, msg);

        int time = 0;
        boolean received = false;
        // Time grows only on a miss, so with a timeout of 100 the loop sleeps at most twice, and a
        // timeout of 0 or less throws without waiting. An interrupt re-sets the thread's interrupt
        // flag and leaves the loop straight into the TimeoutException path.
        while((time < timeout) && !received) {
            try {
                Thread.sleep(unusedPollInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if(this.engineRequests.get(requestId) != null) {
                received = true;
            } else {
                time += unusedPollInterval;
            }
        }

        // remove both returns the reply and clears the entry. On timeout the entry is removed as
        // well, so a late reply fails handleReply's containsKey check and is dropped.
        if(received) {
            return this.engineRequests.remove(requestId);
        }
        this.engineRequests.remove(requestId);

        logger.error(new StringBuilder().append("Engine: ").append(engine.getId())
                     .append(" did not receive this message - timed out").toString());
        throw new TimeoutException();
    }

    @Override
    public Map<PmEngine, Map<String, String>> sendGroupRequest(Type type,
            int code, Map<String, String> data, boolean includeSelf,
            int timeout) throws TimeoutException {
        String requestId = UUID.randomUUID().toString();

        // Destinations are fixed from the membership at call time, so an engine that joins later
        // is neither sent to nor waited for.
        List<PmEngine> engines = this.context.getGroup().getMembers(this.context);
        Map<PmEngine,Map<String,String>> requests = Collections.synchronizedMap(new HashMap<PmEngine, Map<String,String>>(engines.size()));
        List<PmEngine> destEngines = new ArrayList<PmEngine>(engines.size());
        for(PmEngine engine : engines) {
            // && binds tighter than ||, so every remote member is addressed and the local one only
            // when includeSelf is true.
            if(!engine.isRemote() && includeSelf || engine.isRemote()) {
                destEngines.add(engine);
                requests.put(engine, null);
            }
        }
        // The entry is registered before any send so that a fast reply already finds it in
        // handleReply.
        this.groupRequests.put(requestId, requests);

        Map<String, String> msg = new HashMap<String, String>();
        msg.put(typeKey, Type.INTERNAL.name());
        msg.put(codeKey, String.valueOf(code));
        msg.put(requestTypeKey, requestTypeRequest);
        // G makes the responder echo the group marker, so the reply lands in groupRequests.
        msg.put(requestDestKey, destGroup);
        msg.put(requestIdKey, requestId);
        msg.putAll(data);

        // Every destination gets the same map with one request id; with includeSelf, the local
        // engine's own member name is sent to as well.
        for(PmEngine engine : destEngines) {
            String memberName = IpmEngineInfo.toMemberName(engine);
            this.groupMessaging.sendMessage(memberName, msg);
        }

        boolean receivedAll = false;
        int time = 0;
        // The wait ends when no addressed engine still maps to null. Unlike the engine loop, time
        // advances after every poll, so a timeout of 120 allows at most three sleeps; an interrupt
        // ends the wait the same way.
        while((time < timeout) && !receivedAll) {
            try {
                Thread.sleep(unusedPollInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            receivedAll = true;
            for(PmEngine engine: destEngines) {
                if(requests.get(engine) == null) {
                    receivedAll = false;
                    break;
                }
            }
            time += unusedPollInterval;
        }

        // The result is the live requests map, with one entry per destination engine.
        if(receivedAll){
            return this.groupRequests.remove(requestId);
        }
        this.groupRequests.remove(requestId);

        this.logger.error(new StringBuilder().append(
                "Not all group members received this message for type: ")
                .append(type.name()).append(" - timed out").toString());
        throw new TimeoutException();
    }

    @Override
    public void setRequestListener(boolean internal, int code,
            PmRequestNotificationListener requestListener) {
            // the internal flag is ignored; a single request listener is kept per code
            this.requestListeners.put(code, requestListener);

    }

    @Override
    public void removeRequestListener(boolean internal, int code) {
        // the internal flag is ignored; a single request listener is kept per code
            this.requestListeners.remove(code);
    }

    @Override
    public void addNotificationListener(boolean internal,
            PmNotificationListener notificationListener) {
        // The flag picks the list: internal listeners get only INTERNAL notifications, and the
        // others get every other type (see route and onMessage).
        if(internal) {
            this.internalListeners.add(notificationListener);
        } else {
            this.notificationListeners.add(notificationListener);
        }

    }

    @Override
    public void removeNotificationListener(boolean internal,
            PmNotificationListener notificationListener) {
        if(internal) {
            this.internalListeners.remove(notificationListener);
        } else {
            this.notificationListeners.remove(notificationListener);
        }

    }

    /**
     * Dispatches in-process when the type is SYSTEM_LOCAL or the target's id equals the local
     * engine's id; otherwise it sends a type/code header plus data to the target's member name.
     * For example, target id 3 on local engine 3 is dispatched directly without groupMessaging.
     */
    private void route(Type type, PmEngine engine, int code,
            Map<String, String> data) {
        int localEngineId = this.context.getLocalEngine().getId();
        if((type == Type.SYSTEM_LOCAL) || (engine != null && engine.getId() == localEngineId)) {
            // deliver locally
            PmNotification notification = new IpmNotificationImpl(type, code, data, localEngineId);
            if(type == Type.INTERNAL) {
                this.dispatchInternal(notification);
            } else {
                this.dispatchExternal(notification);
            }
        } else {
            // send through group messaging
            Map<String, String> msg = new HashMap<String, String>();
            // Plain notifications carry no requestTypeKey, which is how onMessage tells them apart
            // from requests and replies.
            msg.put(typeKey, type.name());
            msg.put(codeKey, String.valueOf(code));
            msg.putAll(data);

            String memberName = IpmEngineInfo.toMemberName(engine);
            this.groupMessaging.sendMessage(memberName, msg);
        }
    }

    /**
     * Listeners run synchronously on the calling thread. An exception from one stops delivery to
     * the rest; it reaches a local sender, or is caught and logged by onMessage for remote
     * messages.
     */
    private void dispatchExternal(PmNotification notification) {
        for(PmNotificationListener listener : this.notificationListeners) {
            listener.onNotification(notification);
        }
    }

    private void dispatchInternal(PmNotification notification) {
        for(PmNotificationListener listener : this.internalListeners) {
            listener.onNotification(notification);
        }
    }

    /**
     * Membership changes are ignored, so a request waiting on a member that has left ends only
     * through its timeout.
     */
    public void onMemberDown(String memberName) {
        return;
    }

    public void onMemberUp(String memberName) {
        return;
    }

    public void onMemberFailed(String memberName) {
        return;
    }

    public void onNewLeader(String newLeaderName) {
        return;
    }

    /**
     * Works on a copy so that removing header keys leaves the messaging layer's map unchanged. Any
     * failure, such as a missing or unknown type name or a non-numeric code, is caught and logged
     * at trace level, and the message is dropped without notice to the sender.
     */
    public void onMessage(String sourceMemberName,
            Map<String, String> messageData) {
        try {
            Map<String, String> data = new HashMap<String, String>(messageData);
            IpmEngineInfo info = IpmEngineInfo.toEngineInfo(sourceMemberName);

            String requestType = data.remove(IpmDistributedNotificationManager.requestTypeKey);
            if(requestType != null) {
                if(requestTypeReply.equals(requestType)) {
                    this.handleReply(info, data);
                } else {
                    this.handleRequest(info, data);
                }

            } else {
                Type type = Type.valueOf(data.remove(IpmDistributedNotificationManager.typeKey));
                int code = Integer.parseInt(data.remove(IpmDistributedNotificationManager.codeKey));

                PmNotification notification;
                notification = new IpmNotificationImpl(type, code, data, info.getId());
                if(type == Type.INTERNAL) {
                    this.dispatchInternal(notification);
                } else {
                    this.dispatchExternal(notification);
                }
            }

        } catch(Exception ex) {
            this.logger.trace(new StringBuilder().append(
                    "Error parsing notification message: ")
                        .append(messageData.toString()).append(" received from member: ")
                        .append(sourceMemberName).toString(), ex);
        }
    }

    /**
     * Echoes the sender's request id and destination marker in the reply, adds the listener's
     * reply entries last, and sends the reply to the source member. If no listener is registered
     * for the code, nothing goes back and the requester waits out its timeout.
     */
    private void handleRequest(IpmEngineInfo engineInfo,
            Map<String, String> data) {
        String requestId = data.remove(IpmDistributedNotificationManager.requestIdKey);
        String requestDest = data.remove(IpmDistributedNotificationManager.requestDestKey);
        Type type = Type.valueOf(data.remove(IpmDistributedNotificationManager.typeKey));
        int code  = Integer.parseInt(data.remove(IpmDistributedNotificationManager.codeKey));

        PmNotification notification = new IpmNotificationImpl(type, code, data, engineInfo.getId());
        PmRequestNotificationListener listener = this.requestListeners.get(notification.getCode());
        if(listener == null) {
            this.logger.error("No request listener registered for code: " + code);
            return;
        }
        Map<String, String> reply = listener.onNotificationRequest(context, code, notification);

        Map<String, String> msg = new HashMap<String, String>();
        msg.put(typeKey, Type.INTERNAL.name());
        msg.put(codeKey, String.valueOf(code));
        msg.put(requestIdKey, requestId);
        msg.put(requestDestKey, requestDest);
        msg.put(requestTypeKey, requestTypeReply);
        msg.putAll(reply);

        String memberName = IpmEngineInfo.toMemberName(engineInfo);
        this.groupMessaging.sendMessage(memberName, msg);
    }

    /**
     * Ignores replies for ids that are no longer pending, such as after a timeout. A group reply
     * is keyed by the engine the context resolves from the sender's id, and the wait loop counts
     * it only if that engine matches the key stored by sendGroupRequest.
     */
    private void handleReply(IpmEngineInfo engineInfo,
            Map<String, String> data) {
        String requestId = data.remove(IpmDistributedNotificationManager.requestIdKey);
        String requestType = data.remove(IpmDistributedNotificationManager.requestDestKey);

        if(destGroup.equals(requestType)) {
            // request was made for all members in the group
            Map<PmEngine,Map<String,String>> requests = this.groupRequests.get(requestId);
            if(requests != null) {
                requests.put(this.context.getEngine(engineInfo.getId()), data);
            }
        } else {
            if(this.engineRequests.containsKey(requestId)) {
                this.engineRequests.put(requestId, data);
            }
        }
    }
}
