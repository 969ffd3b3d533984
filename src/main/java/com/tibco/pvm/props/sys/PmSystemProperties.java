/*
 * Builds, once at class initialization, a fixed table of configuration settings keyed by property
 * name. Each entry holds a type, a default value string and, for most entries, a minimum value
 * string. The static block fills a local HashMap through two register helpers and then publishes
 * it as an unmodifiable view. Both helpers call PmConfigPropertyFactory.newROProperty and differ
 * only in whether a minimum is passed. Name supplies the key strings, and getProperties and
 * getProperty only read the finished table.
 */
package com.tibco.pvm.props.sys;

import com.tibco.pvm.util.config.PmConfigProperty;
import com.tibco.pvm.util.config.PmConfigProperty.Type;
import com.tibco.pvm.util.config.PmConfigPropertyFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PmSystemProperties {

    /**
     * Assigned once, at the end of the static block. Only the unmodifiable view escapes, so the
     * set of entries cannot change after the class is initialized.
     */
    private static final Map<String, PmConfigProperty> properties;

    static {
        // 21 is only an initial capacity; the map grows as needed. It ends up holding 49 entries,
        // one per Name constant, each under a distinct key so that no registration replaces
        // another.
        Map<String, PmConfigProperty> props = new HashMap<String, PmConfigProperty>(21);

        // Defaults and minimums are strings handed unparsed to the factory, and their meaning
        // depends on the Type given. Nothing here checks that a value parses as its type or lies
        // at or above its minimum.
        registerPropertyWithMinValue(props, Name.SYSTEM_TX_TIMEOUT, Type.INTEGER, "-1", "-1");
        registerProperty(props, Name.SYSTEM_IDURI_PREFIX, Type.STRING, "pvm:");
        registerProperty(props, Name.SYSTEM_THREAD_PREFIX, Type.STRING, "PVM");

        // done to provide a min value of 0
        registerPropertyWithMinValue(props, Name.ENGINE_STEPCOUNT, Type.INTEGER, "0", "0");
        registerPropertyWithMinValue(props, Name.ENGINE_INMEM_STEPCOUNT, Type.INTEGER, "-1", "-1");
        // Here the default is 5 and the minimum 1. In lines such as the step counts, the same
        // string serves as both the default and the minimum.
        registerPropertyWithMinValue(props, Name.ENGINE_INMEM_POOL_SIZE, Type.INTEGER, "5", "1");
        registerPropertyWithMinValue(props, Name.ENGINE_PERSIST_STEPCOUNT, Type.INTEGER, "-1", "-1");
        registerPropertyWithMinValue(props, Name.ENGINE_PERSIST_POOL_SIZE, Type.INTEGER, "5", "1");

        registerPropertyWithMinValue(props, Name.GRQ_BATCH_SIZE, Type.INTEGER, "25", "1");
        registerPropertyWithMinValue(props, Name.GRQ_FILL_LEVEL, Type.INTEGER, "50", "1");
        registerPropertyWithMinValue(props, Name.GRQ_LOW_LEVEL, Type.INTEGER, "10", "1");
        registerPropertyWithMinValue(props, Name.GRQ_IDLE_SLEEP, Type.INTEGER, "100", "100");

        registerPropertyWithMinValue(props, Name.EEQ_BATCH_SIZE, Type.INTEGER, "25", "1");

        // String.valueOf(Boolean.FALSE) gives the string "false"; boolean settings get no minimum.
        registerProperty(props, Name.ALLOW_NULL_MSGPART, Type.BOOLEAN, String.valueOf(Boolean.FALSE));

        registerPropertyWithMinValue(props, Name.M_GRQC_BATCHSIZE, Type.INTEGER, "1000", "500");
        registerPropertyWithMinValue(props, Name.M_GRQC_BATCHCOUNT, Type.INTEGER, "-1", "-1");
        // Interval settings use strings such as "P30" with a minimum "P1" and are stored exactly
        // as written. A new interval setting must use a form the factory accepts for
        // Type.INTERVAL.
        registerPropertyWithMinValue(props, Name.M_GRQC_INTERVAL, Type.INTERVAL, "P30", "P1");

        registerPropertyWithMinValue(props, Name.M_ERQC_BATCHSIZE, Type.INTEGER, "1000", "500");
        registerPropertyWithMinValue(props, Name.M_ERQC_BATCHCOUNT, Type.INTEGER, "-1", "-1");
        registerPropertyWithMinValue(props, Name.M_ERQC_INTERVAL, Type.INTERVAL, "P30", "P1");

        registerPropertyWithMinValue(props, Name.M_EEQC_BATCHSIZE, Type.INTEGER, "1000", "500");
        registerPropertyWithMinValue(props, Name.M_EEQC_BATCHCOUNT, Type.INTEGER, "-1", "-1");
        registerPropertyWithMinValue(props, Name.M_EEQC_INTERVAL, Type.INTERVAL, "P30", "P1");

        registerPropertyWithMinValue(props, Name.M_PPC_BATCHSIZE, Type.INTEGER, "1000", "500");
        registerPropertyWithMinValue(props, Name.M_PPC_BATCHCOUNT, Type.INTEGER, "-1", "-1");
        registerPropertyWithMinValue(props, Name.M_PPC_INTERVAL, Type.INTERVAL, "P30", "P1");

        registerPropertyWithMinValue(props, Name.M_WIC_BATCHSIZE, Type.INTEGER, "500", "250");
        registerPropertyWithMinValue(props, Name.M_WIC_BATCHCOUNT, Type.INTEGER, "-1", "-1");
        registerPropertyWithMinValue(props, Name.M_WIC_INTERVAL, Type.INTERVAL, "P30", "P15");

        // These six recovery and heartbeat settings go through registerProperty, so they carry a
        // null minimum, unlike the bounded integer settings around them.
        registerProperty(props, Name.RECOVERY_HEARTBEAT_INTERVAL, Type.LONG, "15");
        registerProperty(props, Name.ENGINE_HEARTBEAT_INTERVAL, Type.LONG, "3600");
        registerProperty(props, Name.RECOVERY_FAILURE_THRESHOLD, Type.LONG, "31");
        registerProperty(props, Name.RECOVERY_GC_INTERVAL, Type.LONG, "3600");
        registerProperty(props, Name.RECOVERY_GC_BATCH_SIZE, Type.INTEGER, "10000");
        registerProperty(props, Name.RECOVERY_PERIODIC_RECOVERY_INTERVAL, Type.LONG, "310");

        registerPropertyWithMinValue(props, Name.CHECKPOINT_BATCH_SIZE, Type.INTEGER, "100", "1");
        registerPropertyWithMinValue(props, Name.CHECKPOINT_POOL_SIZE, Type.INTEGER, "10", "1");
        // done to enforce minimum value
        registerPropertyWithMinValue(props, Name.CHECKPOINT_DUPKEY_TIMEOUT, Type.INTEGER, "0", "-1");

        registerPropertyWithMinValue(props, Name.PAGING_POOL_SIZE, Type.INTEGER, "10", "1");

        registerPropertyWithMinValue(props, Name.BPEL_M_MC_INTERVAL, Type.INTERVAL, "P10", "P5");
        registerPropertyWithMinValue(props, Name.BPEL_BG_DKC_INTERVAL, Type.INTERVAL, "P30", "P1");
        registerPropertyWithMinValue(props, Name.BPEL_BG_PMP_INTERVAL, Type.INTERVAL, "P30", "P1");
        registerPropertyWithMinValue(props, Name.BPEL_BG_UMP_INTERVAL, Type.INTERVAL, "P30", "P1");
        // Unlike the other intervals, this default begins with "D" instead of "P", while its
        // minimum is "P60"; both strings are kept as given.
        registerPropertyWithMinValue(props, Name.BPEL_BG_PPP_INTERVAL, Type.INTERVAL, "D1", "P60");
        registerPropertyWithMinValue(props, Name.BPEL_BG_PMP_NUMMSGS, Type.INTEGER, "500", "50");
        registerPropertyWithMinValue(props, Name.BPEL_BG_UMP_NUMMSGS, Type.INTEGER, "500", "50");

        registerPropertyWithMinValue(props, Name.EXT_BG_PSP_INTERVAL, Type.INTERVAL, "P30", "P1");
        registerPropertyWithMinValue(props, Name.EXT_BG_PSP_NUMMSGS, Type.INTEGER, "500", "50");

        registerProperty(props, Name.BPEL_BG_UMP_START, Type.BOOLEAN, String.valueOf(Boolean.FALSE));

        // Wrapping happens after the last put, so the view is complete once properties is
        // assigned; props is never referenced again.
        properties = Collections.unmodifiableMap(props);

    }

    private PmSystemProperties() {
        super();
    }

    /**
     * Registers an entry with a null minimum. A later put under the same name would silently
     * replace the earlier entry, because HashMap keeps one value per key.
     */
    private static void registerProperty(Map<String, PmConfigProperty> props, String name, Type type, String value) {
        props.put(name, PmConfigPropertyFactory.newROProperty(name, type, value, null));
    }

    /**
     * Same as registerProperty, but forwards minValue to the factory instead of null.
     */
    private static void registerPropertyWithMinValue(Map<String, PmConfigProperty> props, String name, Type type, String value, String minValue) {
        props.put(name, PmConfigPropertyFactory.newROProperty(name, type, value, minValue));
    }

    /**
     * Returns the same unmodifiable view on every call. Calling put, remove or clear on it throws
     * UnsupportedOperationException.
     */
    public static Map<String, PmConfigProperty> getProperties() {
        return properties;
    }

    /**
     * Returns null for any name that was not registered, so callers must check the result before
     * use.
     */
    public static PmConfigProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Key strings for the table; as interface fields they are implicitly public, static and final.
     * Lookups match the exact text, so keys that mix dotted camel case with hyphenated forms, such
     * as pvm.engine.heartbeat-interval, must be used exactly as written. A new constant also needs
     * a registration in the static block, or getProperty returns null for it.
     */
    public interface Name {

        String SYSTEM_TX_TIMEOUT = "pvm.system.txTimeout";
        String SYSTEM_IDURI_PREFIX = "pvm.system.idUriPrefix";
        String SYSTEM_THREAD_PREFIX = "pvm.system.threadPrefix";

        String ENGINE_STEPCOUNT = "pvm.engine.stepCount";
        String ENGINE_INMEM_STEPCOUNT = "pvm.inmem.engine.stepCount";
        String ENGINE_INMEM_POOL_SIZE = "pvm.inmem.engine.threadPool.size";
        String ENGINE_PERSIST_STEPCOUNT = "pvm.persist.engine.stepCount";
        String ENGINE_PERSIST_POOL_SIZE = "pvm.persist.engine.threadPool.size";

        String ALLOW_NULL_MSGPART = "pvm.allow.null.msgpart";

        String GRQ_BATCH_SIZE = "pvm.groupRQ.batchSize";
        String GRQ_FILL_LEVEL = "pvm.groupRQ.fillLevel";
        String GRQ_LOW_LEVEL = "pvm.groupRQ.lowWaterLevel";
        String GRQ_IDLE_SLEEP = "pvm.groupRQ.idleSleep";

        String EEQ_BATCH_SIZE = "pvm.engineEQ.batchSize";

        String M_GRQC_BATCHSIZE = "pvm.maintenance.groupRQCleanup.batchSize";
        String M_GRQC_BATCHCOUNT = "pvm.maintenance.groupRQCleanup.batchCount";
        String M_GRQC_INTERVAL = "pvm.maintenance.groupRQCleanup.interval";

        String M_ERQC_BATCHSIZE = "pvm.maintenance.engineRQCleanup.batchSize";
        String M_ERQC_BATCHCOUNT = "pvm.maintenance.engineRQCleanup.batchCount";
        String M_ERQC_INTERVAL = "pvm.maintenance.engineRQCleanup.interval";

        String M_EEQC_BATCHSIZE = "pvm.maintenance.engineEQCleanup.batchSize";
        String M_EEQC_BATCHCOUNT = "pvm.maintenance.engineEQCleanup.batchCount";
        String M_EEQC_INTERVAL = "pvm.maintenance.engineEQCleanup.interval";

        String M_PPC_BATCHSIZE = "pvm.maintenance.processPagingCleanup.batchSize";
        String M_PPC_BATCHCOUNT = "pvm.maintenance.processPagingCleanup.batchCount";
        String M_PPC_INTERVAL = "pvm.maintenance.processPagingCleanup.interval";

        String M_WIC_BATCHSIZE = "pvm.maintenance.workItemCleanup.batchSize";
        String M_WIC_BATCHCOUNT = "pvm.maintenance.workItemCleanup.batchCount";
        String M_WIC_INTERVAL = "pvm.maintenance.workItemCleanup.interval";

        String ENGINE_HEARTBEAT_INTERVAL = "pvm.engine.heartbeat-interval";
        String RECOVERY_HEARTBEAT_INTERVAL = "pvm.recovery.heartbeat-interval";
        String RECOVERY_FAILURE_THRESHOLD = "pvm.recovery.failure-threshold";
        String RECOVERY_GC_INTERVAL = "pvm.recovery.gc-interval";
        String RECOVERY_GC_BATCH_SIZE = "pvm.recovery.gc-batch-size";
        String RECOVERY_PERIODIC_RECOVERY_INTERVAL = "pvm.recovery.periodic-recovery-interval";

        String CHECKPOINT_POOL_SIZE = "pvm.checkpoint.threadPool.size";
        String CHECKPOINT_BATCH_SIZE = "pvm.checkpoint.batch.size";
        String CHECKPOINT_DUPKEY_TIMEOUT = "pvm.checkpoint.dupkeyTimeout";

        String PAGING_POOL_SIZE = "pvm.paging.threadPool.size";

        String BPEL_M_MC_INTERVAL = "pvm.bpel.maintenance.moduleCleanup.interval";
        String BPEL_BG_DKC_INTERVAL = "pvm.bpel.maintenance.dupKeyCleanup.interval";
        String BPEL_BG_PPP_INTERVAL = "pvm.bpel.maintenance.purgeProcess.interval";
        String BPEL_BG_PMP_INTERVAL = "pvm.bpel.bg.pendingMsgProcessor.interval";
        String BPEL_BG_PMP_NUMMSGS = "pvm.bpel.bg.pendingMsgProcessor.numMsgs";

        String EXT_BG_PSP_INTERVAL = "pvm.ext.bg.pendingSigProcessor.interval";
        String EXT_BG_PSP_NUMMSGS = "pvm.ext.bg.pendingSigProcessor.numMsgs";

        String BPEL_BG_UMP_START = "pvm.bpel.bg.unclaimedPendingMsgProcessor.start";
        String BPEL_BG_UMP_INTERVAL = "pvm.bpel.bg.unclaimedPendingMsgProcessor.interval";
        String BPEL_BG_UMP_NUMMSGS = "pvm.bpel.bg.unclaimedPendingMsgProcessor.numMsgs";
    }
}
