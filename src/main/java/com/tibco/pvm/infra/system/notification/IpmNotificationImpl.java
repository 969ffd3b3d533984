/*
 * Holds one notification: its type, code, source engine id and data map. The map is kept by
 * reference rather than copied, so getData returns the caller's own map, and getMessage reads the
 * reserved _PVM_NM entry from it.
 */
package com.tibco.pvm.infra.system.notification;

import com.tibco.pvm.util.notification.PmNotification;

import java.util.Map;

public class IpmNotificationImpl implements PmNotification {
    private static final String messageKey = "_PVM_NM";
    private final Type type;
    private final int code;
    private final int sourceEngineId;
    private final Map<String, String> data;

    IpmNotificationImpl(Type type, int code, Map<String, String> data, int engineId) {
        this.data = data;
        this.code = code;
        this.type = type;
        this.sourceEngineId = engineId;
    }

    public Type getType() {
        return this.type;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.data.get(messageKey);
    }

    @Override
    public Map<String, String> getData() {
        return this.data;
    }

    public int getSourceEngineId() {
        return this.sourceEngineId;
    }
}
