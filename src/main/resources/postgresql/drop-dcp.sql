-- Drops the checkpoint tables of a distributed group for PostgreSQL (those that create-dcp.sql makes).
-- Run by ImDbSchemaUtil.createSchema before create-dcp.sql when PE_DB_SCHEMA exists.
-- The large objects that oid columns point to are not removed here (vacuumlo does that).

DROP TABLE IF EXISTS PE_PROCESS_DUPKEY;
DROP TABLE IF EXISTS PE_PROCESS_CHECKPOINT;
