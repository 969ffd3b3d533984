/*
 * Serves a single engine without group messaging: engine and group notifications are both
 * delivered in-process to the local listeners and tagged with the local engine id. The target
 * engine and includeSelf are never consulted, the request methods throw
 * UnsupportedOperationException, and request listener registration does nothing. initialize must
 * run first, because both send methods read the stored context. Listeners sit in ArrayLists that
 * dispatch copies before iterating, so a listener may add or remove listeners during delivery
 * without disturbing the pass in progress.
 */
package com.tibco.pvm.infra.system.notification;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmNotification.Type;
import com.tibco.pvm.util.notification.PmNotificationListener;
import com.tibco.pvm.util.notification.PmRequestNotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * This class is the singleton notification manager implementation.
 *
 */
public class IpmSingletonNotificationManager implements
        IpmNotificationManager, IpmInitializeAware {

    private PmContext context;

    /**
     * INTERNAL notifications go to internalListeners and every other type to externalListeners.
     * Duplicates are allowed, so a listener added twice is called twice, and each remove drops one
     * occurrence.
     */
    private final List<PmNotificationListener> externalListeners;
    private final List<PmNotificationListener> internalListeners;

    public IpmSingletonNotificationManager() {
        this.externalListeners = new ArrayList<PmNotificationListener>();
        this.internalListeners = new ArrayList<PmNotificationListener>();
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
        // the engine is assumed to be the local engine
        int engineId = this.context.getLocalEngine().getId();
        // The source id comes from the context, so a notification addressed to engine 7 on local
        // engine 2 still reports source 2.
        PmNotification notification = new IpmNotificationImpl(type, code, data, engineId);
        if(type == Type.INTERNAL) {
            this.dispatchInternal(notification);
        } else {
            this.dispatchExternal(notification);
        }
    }

    @Override
    public void sendGroupNotification(Type type, int code,
            Map<String, String> data, boolean includeSelf) {
        // delivered locally, same as an engine notification
        int engineId = this.context.getLocalEngine().getId();
        // includeSelf is not read; local listeners are notified whether it is true or false.
        PmNotification notification = new IpmNotificationImpl(type, code, data, engineId);
        if(type == Type.INTERNAL) {
            this.dispatchInternal(notification);
        } else {
            this.dispatchExternal(notification);
        }
    }

    @Override
    public Map<String, String> sendEngineRequest(Type type, PmEngine engine,
            int code, Map<String, String> data, int timeout) throws TimeoutException {
        // Both request methods fail at once, before the timeout is used.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<PmEngine, Map<String, String>> sendGroupRequest(Type type,
            int code, Map<String, String> data, boolean includeSelf,
            int timeout) throws TimeoutException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRequestListener(boolean internal, int code,
            PmRequestNotificationListener requestListener) {
        // no op
    }

    @Override
    public void removeRequestListener(boolean internal, int code) {
        // no op
    }

    @Override
    public void addNotificationListener(boolean internal,
            PmNotificationListener notificationListener) {
        if(internal) {
            this.internalListeners.add(notificationListener);
        } else {
            this.externalListeners.add(notificationListener);
        }
    }

    @Override
    public void removeNotificationListener(boolean internal,
            PmNotificationListener notificationListener) {
        if(internal) {
            this.internalListeners.remove(notificationListener);
        } else {
            this.externalListeners.remove(notificationListener);
        }
    }

    private void dispatchExternal(PmNotification notification) {
        // An exception from a listener ends the pass and propagates to the sender, and the
        // listeners after it are not called.
        for(PmNotificationListener listener : new ArrayList<PmNotificationListener>(this.externalListeners)) {
            listener.onNotification(notification);
        }
    }

    private void dispatchInternal(PmNotification notification) {
        for(PmNotificationListener listener : new ArrayList<PmNotificationListener>(this.internalListeners)) {
            listener.onNotification(notification);
        }
    }
}
