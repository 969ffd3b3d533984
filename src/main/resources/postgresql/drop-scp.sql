-- Drops the checkpoint tables of a singleton group for PostgreSQL (those that create-scp.sql makes).
-- Run by ImDbSchemaUtil.createSchema before create-scp.sql when PE_DB_SCHEMA exists.
-- The large objects that oid columns point to are not removed here (vacuumlo does that).

DROP TABLE IF EXISTS PES_PROCESS_DUPKEY;
DROP TABLE IF EXISTS PES_PROCESS_CHECKPOINT;
