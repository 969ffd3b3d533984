-- Checkpoint tables of a distributed group for MariaDB (the DB checkpoint model, PE_*), for a
-- checkpoint database of its own: the storage's create.sql makes the same two tables, so on the
-- storage's database PE_PROCESS_CHECKPOINT exists and this script is not run.
-- Run by ImDbSchemaUtil.createSchema when PE_PROCESS_CHECKPOINT is missing; a statement ends with
-- ';' at the end of a line. Keep both tables identical to those of create.sql.
-- InnoDB, binary collation so that names and keys compare exactly.

-- one row per checkpointed root process; ENGINE_ID -1 is bound to no engine; STATUS 1 active,
-- 5 retained, 10 finished; TYPE 1 auto, 2 manual; RESOURCE_ID -1 is none
CREATE TABLE PE_PROCESS_CHECKPOINT (
    PROCESS_ID          BIGINT          NOT NULL,
    PROCESS_URI         VARCHAR(255),
    ENGINE_ID           INTEGER,
    APPLICATION_ID      BIGINT,
    OWNER_MODULE_ID     BIGINT,
    DEFINITION_ID       BIGINT,
    RESTART_PROC_ID     BIGINT,
    RESTART_TASK_ID     INTEGER,
    STATUS              SMALLINT,
    TYPE                SMALLINT,
    RESOURCE_ID         BIGINT,
    CHKPT_DATA          LONGBLOB,
    CONSTRAINT PE_PROCESS_CHECKPOINT_PK PRIMARY KEY (PROCESS_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE INDEX PE_PROCESS_CHECKPOINT_IX1 ON PE_PROCESS_CHECKPOINT (ENGINE_ID, STATUS, TYPE);
CREATE INDEX PE_PROCESS_CHECKPOINT_IX2 ON PE_PROCESS_CHECKPOINT (ENGINE_ID, RESOURCE_ID, STATUS);
CREATE INDEX PE_PROCESS_CHECKPOINT_IX3 ON PE_PROCESS_CHECKPOINT (OWNER_MODULE_ID);
CREATE INDEX PE_PROCESS_CHECKPOINT_IX4 ON PE_PROCESS_CHECKPOINT (STATUS, TYPE);

-- the duplicate key of a checkpointed process (at most one per process); EXPIRES and
-- EXPIRATION_TIME are set when the process finishes with a dup-key timeout, and expired rows are
-- purged by deleteExpiredDupkeys
-- Duplicate keys: on this database the key is added by "insert ignore" without a table lock,
-- so UK1 is what turns a concurrent duplicate into "nothing inserted".
-- EXPIRATION_TIME is DATETIME(3): it is only set from and compared with the server clock,
-- and DATETIME also takes timeouts that end after 2038.
CREATE TABLE PE_PROCESS_DUPKEY (
    PROCESS_ID          BIGINT          NOT NULL,
    DEFINITION_ID       BIGINT,
    OWNER_MODULE_ID     BIGINT,
    DUP_KEY             VARCHAR(255),
    EXPIRES             BOOLEAN         DEFAULT FALSE NOT NULL,
    EXPIRATION_TIME     DATETIME(3),
    CONSTRAINT PE_PROCESS_DUPKEY_PK PRIMARY KEY (PROCESS_ID),
    CONSTRAINT PE_PROCESS_DUPKEY_UK1 UNIQUE (OWNER_MODULE_ID, DEFINITION_ID, DUP_KEY)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE INDEX PE_PROCESS_DUPKEY_IX2 ON PE_PROCESS_DUPKEY (DUP_KEY);
CREATE INDEX PE_PROCESS_DUPKEY_IX3 ON PE_PROCESS_DUPKEY (EXPIRES, EXPIRATION_TIME);

-- the row with PROCESS_ID -1 (no key) is what the tools' checkpoint listing joins checkpoints
-- without a duplicate key to
INSERT INTO PE_PROCESS_DUPKEY (PROCESS_ID, DEFINITION_ID, OWNER_MODULE_ID, DUP_KEY, EXPIRES) VALUES (-1, -1, -1, NULL, FALSE);
