-- Columnar store (PostgreSQL, dbType CStore): the controller's own tables, in the columnar
-- database (schema public; on-premise, the schema named by coldb_dbname).
-- These are ordinary tables (the upserts use ON CONFLICT and the rewrite job runs VACUUM on them).
-- The synced tables T_<id>, T_<id>_insert, _delete, _delete_alone, _temp, ... are created by the
-- controller as foreign tables on SERVER cstore_server (see stubs/cstore_server.sql).
-- Ids and times are BIGINT (callers cast them to Long); times are epoch milliseconds.
-- Idempotent: every statement may run again on a loaded database.

CREATE TABLE IF NOT EXISTS ColDBInstanceInfo (
  INSTANCEID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS OptimizeTableInfo (
  ZUID BIGINT NULL,
  DBID BIGINT NULL,
  TABLEID BIGINT NOT NULL,
  TIME BIGINT NOT NULL,
  PREVIOUS_COUNT BIGINT NOT NULL,
  CURRENT_COUNT BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS OptimizeTableInfo_TABLEID ON OptimizeTableInfo (TABLEID);

CREATE TABLE IF NOT EXISTS CustomerColTableRewriteStatus (
  ZUID BIGINT NULL,
  DBID BIGINT NULL,
  TABLEID BIGINT NOT NULL PRIMARY KEY,
  TIME BIGINT NOT NULL
);
