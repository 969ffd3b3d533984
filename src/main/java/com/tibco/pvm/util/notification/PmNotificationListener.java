package com.tibco.pvm.util.notification;

import java.util.EventListener;

/**
 * The listener interface for receiving notification events.
 */
public interface PmNotificationListener extends EventListener {
    /**
     * Invoked when a notification event is send.
     * Implementors can inspect the Notification object by callling the Notification Getter methods
     * @param notification  notification event
     */
    public void onNotification(PmNotification notification);
}
