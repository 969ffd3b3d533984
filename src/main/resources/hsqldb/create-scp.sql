-- Checkpoint tables of a singleton group for HSQLDB (the DB checkpoint model, PES_*).
-- Run by ImDbSchemaUtil.createSchema when PES_PROCESS_CHECKPOINT is missing; a statement ends with
-- ';' at the end of a line.

-- one row per checkpointed root process; STATUS 1 active, 5 retained, 10 discarded; TYPE 1 auto,
-- 2 manual; the *_MODULE_NAME columns hold "<module name>_<version>"; max(PROCESS_ID) is where the
-- process ids of a restarted engine start
CREATE TABLE PES_PROCESS_CHECKPOINT (
    PROCESS_ID          BIGINT          NOT NULL,
    APPLICATION_NAME    VARCHAR(255),
    OWNER_MODULE_NAME   VARCHAR(255),
    MODULE_NAME         VARCHAR(255),
    DEFINITION_NAME     VARCHAR(255),
    RESTART_PROC_ID     BIGINT,
    RESTART_TASK_ID     INTEGER,
    STATUS              SMALLINT,
    TYPE                SMALLINT,
    CHKPT_DATA          BLOB,
    CONSTRAINT PES_PROCESS_CHECKPOINT_PK PRIMARY KEY (PROCESS_ID)
);
CREATE INDEX PES_PROCESS_CHECKPOINT_IX1 ON PES_PROCESS_CHECKPOINT (APPLICATION_NAME, STATUS, TYPE);
CREATE INDEX PES_PROCESS_CHECKPOINT_IX2 ON PES_PROCESS_CHECKPOINT (APPLICATION_NAME, OWNER_MODULE_NAME);
CREATE INDEX PES_PROCESS_CHECKPOINT_IX3 ON PES_PROCESS_CHECKPOINT (STATUS, TYPE);

-- the duplicate key of a checkpointed process (at most one per process); EXPIRES and
-- EXPIRATION_TIME are set when the process finishes with a dup-key timeout, and expired rows are
-- purged by deleteExpiredDupkeys
-- Duplicate keys: the service locks the table, counts the unexpired rows with the same key and
-- adds the key only if there are none, so IX1 is not unique (an expired row that is not
-- purged yet must not block the key).
CREATE TABLE PES_PROCESS_DUPKEY (
    PROCESS_ID          BIGINT          NOT NULL,
    APPLICATION_NAME    VARCHAR(255),
    OWNER_MODULE_NAME   VARCHAR(255),
    DEFINITION_NAME     VARCHAR(255),
    DUP_KEY             VARCHAR(255),
    EXPIRES             BOOLEAN         DEFAULT FALSE NOT NULL,
    EXPIRATION_TIME     TIMESTAMP,
    CONSTRAINT PES_PROCESS_DUPKEY_PK PRIMARY KEY (PROCESS_ID)
);
CREATE INDEX PES_PROCESS_DUPKEY_IX1 ON PES_PROCESS_DUPKEY (APPLICATION_NAME, OWNER_MODULE_NAME, DEFINITION_NAME, DUP_KEY);
CREATE INDEX PES_PROCESS_DUPKEY_IX2 ON PES_PROCESS_DUPKEY (DUP_KEY);
CREATE INDEX PES_PROCESS_DUPKEY_IX3 ON PES_PROCESS_DUPKEY (EXPIRES, EXPIRATION_TIME);
