-- Drops the checkpoint tables of a singleton group for MariaDB (those that create-scp.sql makes).
-- Run by ImDbSchemaUtil.createSchema before create-scp.sql when PE_DB_SCHEMA exists.

DROP TABLE IF EXISTS PES_PROCESS_DUPKEY;
DROP TABLE IF EXISTS PES_PROCESS_CHECKPOINT;
