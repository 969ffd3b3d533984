-- Checkpoint tables of a singleton group for MariaDB (the DB checkpoint model, PES_*).
-- Run by ImDbSchemaUtil.createSchema when PES_PROCESS_CHECKPOINT is missing; a statement ends with
-- ';' at the end of a line.
-- InnoDB, binary collation so that names and keys compare exactly.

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
    CHKPT_DATA          LONGBLOB,
    CONSTRAINT PES_PROCESS_CHECKPOINT_PK PRIMARY KEY (PROCESS_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE INDEX PES_PROCESS_CHECKPOINT_IX1 ON PES_PROCESS_CHECKPOINT (APPLICATION_NAME, STATUS, TYPE);
CREATE INDEX PES_PROCESS_CHECKPOINT_IX2 ON PES_PROCESS_CHECKPOINT (APPLICATION_NAME, OWNER_MODULE_NAME);
CREATE INDEX PES_PROCESS_CHECKPOINT_IX3 ON PES_PROCESS_CHECKPOINT (STATUS, TYPE);

-- the duplicate key of a checkpointed process (at most one per process); EXPIRES and
-- EXPIRATION_TIME are set when the process finishes with a dup-key timeout, and expired rows are
-- purged by deleteExpiredDupkeys
-- Duplicate keys: on this database the service counts the unexpired rows with the same key
-- without a table lock and adds the key by "insert ignore", so UK1 is what turns a
-- concurrent duplicate into "nothing inserted"; its four columns are 191 characters so that
-- UK1 fits InnoDB's 3072-byte key. A key that expired but is not purged yet still blocks.
-- EXPIRATION_TIME is DATETIME(3): it is only set from and compared with the server clock,
-- and DATETIME also takes timeouts that end after 2038.
CREATE TABLE PES_PROCESS_DUPKEY (
    PROCESS_ID          BIGINT          NOT NULL,
    APPLICATION_NAME    VARCHAR(191),
    OWNER_MODULE_NAME   VARCHAR(191),
    DEFINITION_NAME     VARCHAR(191),
    DUP_KEY             VARCHAR(191),
    EXPIRES             BOOLEAN         DEFAULT FALSE NOT NULL,
    EXPIRATION_TIME     DATETIME(3),
    CONSTRAINT PES_PROCESS_DUPKEY_PK PRIMARY KEY (PROCESS_ID),
    CONSTRAINT PES_PROCESS_DUPKEY_UK1 UNIQUE (APPLICATION_NAME, OWNER_MODULE_NAME, DEFINITION_NAME, DUP_KEY)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE INDEX PES_PROCESS_DUPKEY_IX2 ON PES_PROCESS_DUPKEY (DUP_KEY);
CREATE INDEX PES_PROCESS_DUPKEY_IX3 ON PES_PROCESS_DUPKEY (EXPIRES, EXPIRATION_TIME);
