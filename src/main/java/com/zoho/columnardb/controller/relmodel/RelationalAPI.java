/*
 * Gives a DB sync its cached relational model and its query-table refresh order, both served by
 * DBObjectCache.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.reports.framework.query.Adapter;

import java.util.List;

/**
 * Entry points of a DB sync into the relational model. Both go through DBObjectCache.
 */
public class RelationalAPI {

	/**
	 * Used at the start of a DB sync, so the DDL time is read from the row store itself rather than
	 * from Redis.
	 */
	public static DBObject getDBObject(long dbId, Adapter userAdapter) throws Exception {
		long dbDDLModTime = RelationalUtil.getDBModTime(dbId, userAdapter, true)[0];
		return DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
	}

	/**
	 * The database's query tables in refresh order, or null when it has none.
	 */
	public static List<Long> getDBQueryTableList(long dbId, Adapter userAdapter) throws Exception {
		// Unlike getDBObject, this path lets the cache read the DDL time itself, with the flag
		// false.
		return DBObjectCache.getDBObject(dbId, userAdapter).getQryTableList();
	}
}
