package com.tibco.pvm.util.notification;

import com.tibco.pvm.api.session.PmContext;

import java.util.EventListener;
import java.util.Map;

/**
 * The listener interface for receiving notification request events.
 */
public interface PmRequestNotificationListener extends EventListener {
    /**
     * Invoked when a notification event is send.
     *
     * Implementors can inspect the Notification object by calling the Notification Getter methods
     * and return notification data according to the request type.
     *
     * @param context           the notification source context
     * @param request           request id
     * @param notification      notification event
     * @return Notification Data
     */
    public Map<String,String> onNotificationRequest(PmContext context, int request, PmNotification notification);
}
