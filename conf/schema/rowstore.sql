-- Row store (MariaDB / MySQL): the metadata tables of one customer database. The product
-- application writes them; the controller reads them and writes only
-- ZDBTable.LAST_DDL_MODIFIED_TIME, the T_<id>_dml_cdc tables and their triggers.
-- Ids and times are BIGINT (callers cast them to Long); times are epoch milliseconds.
-- The customer's data tables are T_<id> (__ZDBID BIGINT NOT NULL PRIMARY KEY, <user columns>),
-- created with the data, not here.
-- Idempotent: every statement may run again on a loaded database.

CREATE TABLE IF NOT EXISTS ZDBDatabase (
  ID BIGINT NOT NULL PRIMARY KEY,
  OWNER_ZUID BIGINT NOT NULL,
  STATUS INT NOT NULL,                         -- 1 active, 0 deleted
  LAST_DDL_MODIFIED_TIME BIGINT NOT NULL DEFAULT 0,
  LAST_DATA_MODIFIED_TIME BIGINT NOT NULL DEFAULT 0,
  KEY (OWNER_ZUID, STATUS)
);

CREATE TABLE IF NOT EXISTS ZDBTable (
  ID BIGINT NOT NULL PRIMARY KEY,              -- the <id> of T_<id>
  DBID BIGINT NOT NULL,
  TABLE_TYPE INT NOT NULL,                     -- 0 table, 6 query table
  STATUS INT NOT NULL,                         -- 1 active, 0 deleted
  LAST_DDL_MODIFIED_TIME BIGINT NOT NULL DEFAULT 0,
  LAST_DATA_MODIFIED_TIME BIGINT NOT NULL DEFAULT 0,
  LAST_DESIGN_MODIFIED_TIME BIGINT NOT NULL DEFAULT 0,
  REFRESH_INTERVAL BIGINT NOT NULL DEFAULT 0,  -- 0 none, -1 daily, >0 seconds
  KEY (DBID, STATUS, TABLE_TYPE)
);

CREATE TABLE IF NOT EXISTS ZDBColumn (
  TABLE_ID BIGINT NOT NULL,
  COLUMN_NAME VARCHAR(128) NOT NULL,           -- the column's name in T_<id>
  IS_PII INT NOT NULL DEFAULT 0,
  PRIMARY KEY (TABLE_ID, COLUMN_NAME)
);

CREATE TABLE IF NOT EXISTS ZDBQueryTable (
  TABLE_ID BIGINT NOT NULL PRIMARY KEY,
  QUERY_STRING LONGTEXT NOT NULL,
  QUERY_STRING_MYSQL LONGTEXT NULL
);

CREATE TABLE IF NOT EXISTS ZDBRelation (
  PARENT_TABLE_ID BIGINT NOT NULL,
  PARENT_COLUMN_NAME VARCHAR(128) NOT NULL,
  CHILD_TABLE_ID BIGINT NOT NULL,
  CHILD_COLUMN_NAME VARCHAR(128) NOT NULL,
  RELATION_TYPE INT NOT NULL,                  -- 1 physical lookup, 2 query link
  KEY (PARENT_TABLE_ID),
  KEY (CHILD_TABLE_ID)
);

CREATE TABLE IF NOT EXISTS ZDBQueryTableDependency (
  QUERY_TABLE_ID BIGINT NOT NULL,
  DEPENDENT_TABLE_ID BIGINT NOT NULL,
  DEPENDENT_TABLE_TYPE INT NOT NULL,
  PRIMARY KEY (QUERY_TABLE_ID, DEPENDENT_TABLE_ID),
  KEY (DEPENDENT_TABLE_ID)
);
