/*
 * Shared constants: sentinel and fixed identifier values, thread group names, names under which
 * beans are registered, and lock names. Fields of an interface are implicitly public, static and
 * final, so the modifiers add nothing. Classes that implement the interface can use these names
 * unqualified.
 */
package com.tibco.pvm.infra.util;

/**
 * Miscellaneous constants used throughout PvM
 */
public interface IpmConsts {

    /**
     * Several "no value" markers here share -1. Compare against the named constant rather than a
     * raw -1, since a -1 taken from one field cannot be told apart by value from another.
     */
    public static final long VIRTUAL_PRIMARY_ID = -1;
    public static final long NO_TASK_ID = -1;
    public static final long NO_LINK_ID = -1;
    public static final long NO_OWNER_ID = -1;
    public static final int NO_TOKEN = -1;
    public static final int NO_DATATYPE = -1;

    /**
     * MASTER_ID is -1 and SLAVE_ZERO_ID is 0, so these two identifiers differ from each other, but
     * MASTER_ID equals the -1 sentinels above.
     */
    public static final int MASTER_ID = -1;
    public static final int SLAVE_ZERO_ID = 0;

    public static final int INMEM_ROOTID = 0;
    public static final int ROOT_TASK_ID = 0;

    /**
     * These class and loop identifiers are shorts. NO_CLASS_ID, BASE_TASK_CLASS_ID and
     * LINK_CLASS_ID are all 0, so the value alone does not show which one is meant.
     */
    public static final short NO_CLASS_ID = 0;
    public static final short INITIAL_LOOP_ID = 0;
    public static final long DEFAULT_DEFINITION_ID = -1;
    public static final long DEFAULT_PROTO_ID = -1;
    /**
     * UNRESOLVED is true and VIRTUAL is false. Code that sets or tests a flag with these names
     * keeps the meaning visible, whereas a bare true or false would not.
     */
    public static final boolean UNRESOLVED = true;
    public static final boolean VIRTUAL = false;
    public static final short BASE_TASK_CLASS_ID = 0;
    public static final short MULTIINSTANCE_TASK_CLASS_ID = 1;
    public static final short LINK_CLASS_ID = 0;
    public static final String ROOT_TASK_NAME = "Root Task";
    public static final int INMEM_ROOT_TASK_PRIMARY_ID = 0;

    /**
     * The two group identifiers are 1 and 2.
     */
    public static final int SINGLETON_GROUPID = 1;
    public static final int DISTRIBUTED_GROUPID = 2;


    public static final long IGNORE_OWNER_ID = -1L;

    /**
     * A fixed positive identifier, separate from the NO_DATATYPE marker, which is -1.
     */
    public static final int NULL_DATATYPE_ID = 9999;

    public static final int NO_ENGINEID = -1;
    public static final int NOT_SET = -1;

    public static final int CODE_SUCCESSFUL = 0;

    /**
     * Names for the two worker thread groups: one for in-memory processing and one for
     * database-backed processing.
     */
    public interface ThreadGroups {
        public static final String IN_MEMORY = "In-Memory Process Worker";
        public static final String PERSISTENT = "DB Process Worker";
    }

    /**
     * Names under which shared components are registered. Any of them can be passed as the name
     * argument of IpmBeanAccessor.getBean together with the expected type.
     */
    public interface Beans {
        public static final String SYS_ID_GEN = "pvm-system-idGen";
        public static final String SETTINGS_MANAGER = "pvm-manager-settings";
        public static final String SETTINGS_SYSTEM = "pvm-settings-system";
        public static final String CONNECTION_PROVIDER = "pvm-connection-provider";
        public static final String LOCAL_ENGINE = "pvm-engine-local";
        public static final String SYSTEM_ACCESSOR = "pvm-sys-accessor";
        public static final String SYSTEM_LOGGER = "pvm-sys-logger";
        public static final String SYSTEM_DESCRIPTOR = "pvm-sys-descriptor";
        public static final String CONFIG_READER = "pvm-helper-config";
        public static final String BEHAVIOR_CACHE = "pvm-cache-behaviors";
        public static final String DB_EVENTDIRECTOR = "pvm-db-eventDirector";
        public static final String INMEM_EVENTDIRECTOR = "pvm-inmem-eventDirector";
        public static final String PR_EVENTDIRECTOR = "pvm-runner-eventDirector";
        public static final String DB_EVENTSCHEDULER = "pvm-db-eventScheduler";
        public static final String SERIALIZER_REGISTRY = "pvm-serializer-registry";
        public static final String DB_IDRESOLVER = "pvm-db-idResolver";
        public static final String INMEM_IDRESOLVER = "pvm-inmem-idresolver";
        public static final String OBJECT_FINDER = "pvm-util-objectFinder";
        public static final String REALIZER_MANAGER = "pvm-realizer-manager";
        public static final String IM_RUNTIME_HELPERS = "pvm-imc-helper-runtime";
        public static final String DB_RUNTIME_HELPERS = "pvm-db-helper-runtime";
        public static final String TX_MANAGER = "pvm-tx-txManager";
        public static final String TX_XAMANAGER = "pvm-tx-xaTxManager";
        public static final String DEFATTR_LOADER = "pvm-loader-defattr";
        public static final String DB_LOG_BLOCK_RUNNER = "pvm-db-logTxBlockRunner";
        public static final String DB_LOCK_BLOCK_RUNNER = "pvm-db-lockTxBlockRunner";
        public static final String DB_RETRY_BLOCK_RUNNER = "pvm-db-retryTxBlockRunner";
        public static final String DB_RETHROW_BLOCK_RUNNER = "pvm-db-rethrowTxBlockRunner";

        public static final String ENV_DATA_MANAGER = "pvm-util-envDataManager";
        public static final String DB_METADATA = "pvm-db-metadata";

        public static final String MANAGER_SERVICE = "pvm-manager-services";
        public static final String RUNNER_MANAGER = "pvm-manager-runner";

        public static final String MANAGER_NOTIFICATION = "pvm-manager-notification";
        public static final String MANAGER_ENGINE = "pvm-manager-engine";
        public static final String MANAGER_MODULE_READY = "pvm-manager-moduleReady";

        //catalog (multiple tiers)
        public static final String REGISTRY_DATATYPE = "pvm-registry-dataType";
        public static final String REGISTRY_OBJTYPE = "pvm-registry-objectType";
        public static final String CATALOG_DATASYSTEM = "pvm-catalog-dataSystem";
        public static final String CATALOG_OBJECTSYSTEM = "pvm-catalog-objectSystem";
        /**
         * Holds the same string as MANAGER_SERVICE, so both constants name one bean.
         */
        public static final String CATALOG_SERVICE = "pvm-manager-services";

        public static final String MANAGER_APPLICATION = "pvm-manager-application";
        public static final String MANAGER_DEPLOYMENT = "pvm-manager-deployment";
        public static final String MANAGER_MODULE = "pvm-manager-module";

        //process instance
        public static final String MANAGER_PERSIST_PM = "pvm-manager-persist-processInstance";
        public static final String MANAGER_INMEM_PM = "pvm-manager-inmem-processInstance";

        public static final String MANAGER_RESOURCE = "pvm-manager-resource";
        public static final String MANAGER_LOCAL_SETTINGS = "pvm-manager-localSettings";

        public static final String STARTUP_RUNNER = "pvm-startup-runner";
    }

    /**
     * Each lock name is the same text as the name of its constant.
     */
    public interface Locks {
        public static final String TABLE_DATATYPE = "TABLE_DATATYPE";
        public static final String TABLE_OBJECTTYPE = "TABLE_OBJECTTYPE";
        public static final String TABLE_GROUP = "TABLE_GROUP";
        public static final String TABLE_SERIALIZER = "TABLE_SERIALIZER";
        public static final String MUTEX_STARTUP = "MUTEX_STARTUP";
        public static final String MUTEX_GROUP = "MUTEX_GROUP";
    }
}
