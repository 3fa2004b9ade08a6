/*
 * Shared integer and string codes for the sync code, in separate groups: sync kinds, sync outcome
 * statuses 0 to 18, table kinds, sync sub types, ANSI support labels, scheduler modes,
 * auto-materialize reasons and query database kinds. Values repeat across groups, for example 1 is
 * TABLESYNC, FLAT_TABLE and NEW_SYNC, so a code means something only together with the field it is
 * stored in.
 */
package com.zoho.columnardb.sync;

public interface SyncConstants {

	int DBSYNC = 0;
	int TABLESYNC = 1;
	int PARTIAL_DBSYNC = 2;

	int SYNCHRONIZED = 0;
	int WAS_IN_QUEUE_NOW_SYNCHRONIZED = 1;
	int DB_QUEUE_IS_FULL = 2;
	int DB_ALREADY_IN_QUEUE = 3;
	int DB_SYNC_TIME_OUT = 4;
	int SYNC_TIME_OUT = 5;
	int ERROR_WHILE_SYNCHRONIZING = 6;
	int DDL_MODIFIED = 7;
	int ALREADY_IN_QUEUE_DML = 8;
	int ALREADY_IN_QUEUE_DDL = 9;
	int QUEUE_FULL_AND_DML = 10;
	int QUEUE_FULL_AND_DDL = 11;
	int FALLBACK_DML_MODIFIED = 12;
	int FALLBACK_DDL_MODIFIED = 13;
	int READONLY_NOT_SYNC = 14;
	int MATERIALIZE_VIEW_FALLBACK = 15;
	int ERROR_WHILE_SYNCHRONIZING_NO_NEED_FALLBACK = 16;
	int SYNCHRONIZED_OLD_DATA = 17;
	int SYNCHRONIZED_DELAY_DATA = 18;

	int FLAT_TABLE = 1;
	int RELATIONAL_TABLE = 2;
	int QUERY_TABLE = 3;
	int INITIAL_QUERY_TABLE_QUERY = 4;
	// To synch tables and its related flat tables without query table refresh
	int RELATED_TABLES_SYNC = 5;
	int RELATIONAL_QUERY_TABLE = 6;
	int RELATIONAL_TABLE_PARTIAL = 7;
	int INVOLVED_TABLES_ALONE = 8;

	/**
	 * Sub-sync types chosen by SyncQueryTableObject. That class also uses -1 for undecided and 0
	 * when nothing forces a sync, and neither value is defined here.
	 */
	int NEW_SYNC = 1;
	int RE_SYNC = 2;
	int EXIST_SYNC = 3;
	int PARTIAL_NEW_SYNC = 4;

	String ANSI_SUPPORT = "ANSI Standard Supported";
	String ANSI_NOT_SUPPORT = "ANSI Standard Not Supported";

	int SCHEDULER_YES_QUERY_ALLOWED = 1;
	int SCHEDULER_YES_QUERY_NOT_ALLOWED = 2;
	int SCHEDULER_NO_QUERY_ALLOWED = 3;
	int SCHEDULER_NO_QUERY_NOT_ALLOWED = 4;
	int SCHEDULER_NO_DR_ALONE_QUERY_ALLOWED = 5;
	String DUMMY_VWREQID_ADMIN = "-2";

	int AUTO_MATERIALIZE_LEVEL = 1;
	int AUTO_MATERIALIZE_ORDERBY = 2;
	int AUTO_MATERIALIZE_LIMIT = 3;
	int AUTO_MATERIALIZE_UNION = 4;

	int QUERYDB_MYSQL = 0;
	int QUERYDB_VW = 1;
	int QUERYDB_CSTORE = 2;
	int QUERYDB_POSTGRES = 3;
}
