package com.tibco.pvm.util.notification;

import java.util.Map;

/**
 * Notification Send from Process Fabric Engine
 */
public interface PmNotification {
    /**
     * Enumeration of Process Engine Notification Types
     */
    //checkstyle: stop JavadocVariable check
    public static enum Type {
        /**
         * Constants are compared by identity, so reordering or renaming them changes name() and
         * ordinal() for any caller that stores or parses them.
         */
        SYSTEM_LOCAL,
        SYSTEM_GROUP,
        APPLICATION,
        INTERNAL
    }

    /**
     * Get Notification Message
     * @return notification message
     * @deprecated
     */
    @Deprecated
    public String getMessage();

    /**
     * Get Notification Type
     * @return notification type
     */
    public Type getType();

    /**
     * Get Notification Code
     * @return notification code
     */
    public int getCode();

    /**
     * Get Notification Data
     * @return notification data
     */
    public Map<String, String> getData();

    /**
     * Get Engine Id
     *
     * @return Notification Source Engine Id
     * @deprecated
     */
    @Deprecated
    public int	getSourceEngineId();
}
