package com.tibco.pvm.infra.system.notification;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.util.notification.PmNotification.Type;
import com.tibco.pvm.util.notification.PmNotificationListener;
import com.tibco.pvm.util.notification.PmRequestNotificationListener;

import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Sends notifications and request/reply exchanges to engines. Notifications are one-way. Requests
 * block for up to timeout milliseconds and throw TimeoutException when not every reply arrives in
 * time. The type decides which listener list receives a notification: INTERNAL goes to internal
 * listeners, and every other type goes to the rest. Request listeners are kept per code, and
 * registering one replaces the earlier listener for that code. A group request returns one reply
 * per targeted engine, keyed by engine. Implementations may not support requests at all, and may
 * ignore the engine or the includeSelf flag when only one engine exists.
 */
public interface IpmNotificationManager {


    /**
     * Dispatches the notification to an engine
     * @param code code associated with this notification
     * @param data notification content in name value pairs
     */
    public void sendEngineNotification(Type type, PmEngine engine, int code, Map<String, String> data);

    /**
     * Dispatches the notification to the caller's group
     * @param code code associated with this notification
     * @param data notification content in name value pairs
     * @param includeSelf specifies whether should also notify caller's engine
     */
    public void sendGroupNotification(Type type, int code, Map<String, String> data, boolean includeSelf);

    /**
     * Dispatches the request notification to an engine
     * @param code code associated with this notification
     * @param data notification content in name value pairs
     */
    public Map<String, String> sendEngineRequest(Type type, PmEngine engine, int code , Map<String, String> data, int timeout) throws TimeoutException;


    /**
     * Dispatches the request notification to the caller's group
     * @param code code associated with this notification
     * @param data notification content in name value pairs
     * @param includeSelf specifies whether should also notify caller's engine
     */
    public Map<PmEngine, Map<String, String>> sendGroupRequest(Type type, int code, Map<String, String> data, boolean includeSelf, int timeout) throws TimeoutException;

    /**
     * Sets the request listener for the specified code.
     * @param internal whether the listener is for internal notifications
     * @param code for the notifications
     * @param requestListener handles the notification requests
     */
    public void setRequestListener(boolean internal, int code , PmRequestNotificationListener requestListener);

    /**
     * Removes the request listener for the specified code.
     * @param internal whether the listener is for internal notifications
     * @param code for the notifications
     */
    public void removeRequestListener(boolean internal, int code);

    /**
     * Adds a notification listener.
     * @param internal whether the listener is for internal notifications
     * @param notificationListener handles the notifications
     */
    public void addNotificationListener(boolean internal, PmNotificationListener notificationListener);

    /**
     * Removes a notification listener.
     * @param internal whether the listener is for internal notifications
     * @param notificationListener implementation
     */
    public void removeNotificationListener(boolean internal, PmNotificationListener notificationListener);
}
