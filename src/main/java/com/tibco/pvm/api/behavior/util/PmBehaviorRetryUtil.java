package com.tibco.pvm.api.behavior.util;

public class PmBehaviorRetryUtil {
    /**
     * One slot per thread. A value stays on a thread until it is replaced or removed, so a pooled
     * thread can carry it into later work.
     */
    private static final ThreadLocal<Object> EVENT_RETRY_DATA = new ThreadLocal<Object>();
    private PmBehaviorRetryUtil() {
        super();
    }
    /**
     * Obtain the <code>retryData</code> for the current event from
     * the {@link ThreadLocal} set for the current thread with
     * {@link PmBehaviorRetryUtil#setEventRetryData(Object)}.
     * 
     * @return the <code>retryData</code>
     */
    public static Object getEventRetryData() {
        return EVENT_RETRY_DATA.get();
    }
    /**
     * Obtain the <code>retryData</code> for the current event from
     * the {@link ThreadLocal} set for the current thread with
     * {@link PmBehaviorRetryUtil#setEventRetryData(Object)}, then remove it
     * from the ThreadLocal.
     * 
     * @return the <code>retryData</code>
     */
    public static Object removeEventRetryData() {
        // Read before removing, because after remove the slot returns null.
        Object retryData = EVENT_RETRY_DATA.get();
        EVENT_RETRY_DATA.remove();
        return retryData;
    }
    /**
     * Store arbitrary <code>retryData</code> for the current event. This will be
     * associated with the current Thread until it is replaced or explicitly removed with
     * {@link PmBehaviorRetryUtil#removeEventRetryData()}.
     * <p>
     * The <code>retryData</code> may be obtained from the current Thread's
     * ThreadLocal with {@link PmBehaviorRetryUtil#getEventRetryData()} or
     * {@link PmBehaviorRetryUtil#removeEventRetryData()}.
     * 
     * @param retryData
     *            the retry data
     */
    public static void setEventRetryData(Object retryData) {
        EVENT_RETRY_DATA.set(retryData);
    }
}
