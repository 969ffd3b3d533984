-- Drops the checkpoint tables of a distributed group for MariaDB (those that create-dcp.sql makes).
-- Run by ImDbSchemaUtil.createSchema before create-dcp.sql when PE_DB_SCHEMA exists.

DROP TABLE IF EXISTS PE_PROCESS_DUPKEY;
DROP TABLE IF EXISTS PE_PROCESS_CHECKPOINT;
