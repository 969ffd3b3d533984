/*
 * Records attribute values per thread so that a set of attribute changes can be undone. Each
 * tracking Type has its own ThreadLocal Tracker holding a flag and a list of snapshots. A caller
 * starts tracking and records values through trackAttr while changes are made. It then stops
 * tracking, which either discards the list or, on rollback, writes each recorded value back to its
 * model object.
 */
package com.tibco.pvm.im.shared.attr;

import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.attr.IpmAttrTracker;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImAttributeTracker implements IpmAttrTracker {

    private ImAttributeTracker() {
    }

    /**
     * EnumMap with one ThreadLocal per Type, filled once in the static block; only INTERNAL and
     * EXTERNAL are registered.
     */
    private static final Map<Type, ThreadLocal<Tracker>> m_trackers = new EnumMap<>(Type.class);

    static {
        m_trackers.put(Type.INTERNAL, createThreadLocal());
        m_trackers.put(Type.EXTERNAL, createThreadLocal());
    }

    private static ThreadLocal<Tracker> createThreadLocal() {
        return new ThreadLocal<Tracker>() {
            // Called lazily by initialValue on each thread's first get, so every thread starts
            // with an empty, non-tracking Tracker.
            protected Tracker createTracker() {
                return new Tracker();
            }

            @Override
            protected Tracker initialValue() {
                return createTracker();
            }
        };
    }

    public void startTracking(Type type) {
        _startTracking(type);
    }

    public void stopTracking(PmContext ctx, Type type, boolean rollback) {
        _stopTracking(ctx, type, rollback);
    }

    public static void _startTracking(Type type) {
        Tracker tracker = m_trackers.get(type).get();
        tracker.m_tracking = true;
        // Clearing here drops snapshots left by a previous run that was never stopped.
        tracker.m_attrs.clear();
    }

    public static void _stopTracking(PmContext ctx, Type type, boolean rollback) {
        Tracker tracker = m_trackers.get(type).get();
        tracker.m_tracking = false;
        if (rollback) {
            for (int i = tracker.m_attrs.size() - 1; i >= 0; i--) {
                TrackedAttr attr = tracker.m_attrs.get(i);
                // Restores values in reverse recording order, so when one attribute was tracked
                // several times the first recorded value wins.
                attr.m_object.setAttributeValue(ctx, attr.m_attrName, PmSerializationUtil.getObjectValue(ctx, attr.m_bytesValue));
            }
        }
        tracker.m_attrs.clear();
    }

    public static boolean isTracking(Type type) {
        Tracker tracker = m_trackers.get(type).get();
        return tracker.m_tracking;
    }

    public static void trackAttr(PmContext ctx, Type type, PmModelObject object, String attrName, Object attrValue) {
        Tracker tracker = m_trackers.get(type).get();
        // Appends without checking the tracking flag. The value is snapshotted as bytes at this
        // moment, so later changes to the live object do not alter what rollback restores.
        tracker.m_attrs.add(new TrackedAttr(ctx, object, attrName, attrValue));
    }

    private static final class Tracker {
        final List<TrackedAttr> m_attrs = new ArrayList<TrackedAttr>();

        boolean m_tracking;
    }

    private static class TrackedAttr {
        final PmModelObject m_object;

        final String m_attrName;

        final byte[] m_bytesValue;

        private TrackedAttr(PmContext ctx, PmModelObject object, String attrName, Object attrValue) {
            m_object = object;
            m_attrName = attrName;
            m_bytesValue = PmSerializationUtil.getBytesValue(ctx, attrValue);
        }
    }
}
