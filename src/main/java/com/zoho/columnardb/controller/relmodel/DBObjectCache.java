/*
 * Caches one DBObject per database id in a concurrent map and hands it out while its recorded DDL
 * time is current. Callers either let the cache read the DDL time itself or pass in a time they
 * have read. Either way, the object is rebuilt and replaced when that time moves forward.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.reports.framework.query.Adapter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one DBObject per database. The object is rebuilt when the database's DDL time has moved
 * past the time it was built for, since a new table, relation or query table moves that time.
 */
public class DBObjectCache {

	private static final Logger LOGGER = Logger.getLogger(DBObjectCache.class.getName());

	/**
	 * Shared by all threads. Nothing here removes an entry, so an object stays until a rebuild
	 * replaces it.
	 */
	private static ConcurrentMap<Long, DBObject> dbObjectMap = new ConcurrentHashMap<Long, DBObject>();

	/**
	 * Looks the database's DDL time up (Redis first, then the row store) and returns the cached
	 * object for it.
	 */
	public static DBObject getDBObject(long dbId, Adapter userAdapter) throws Exception {
		long dbDDLModTime = RelationalUtil.getDBModTime(dbId, userAdapter, false)[0];
		return getDBObject(dbId, dbDDLModTime, userAdapter);
	}

	/**
	 * Two threads that find the object stale at the same time both rebuild it, and the later one
	 * stays in the cache; both objects are equally valid.
	 */
	public static DBObject getDBObject(long dbId, long dbDDLModTime, Adapter userAdapter) throws Exception {
		DBObject dbObject = dbObjectMap.get(dbId);
		// Only a strictly newer time triggers a rebuild. With a cached time of 200, asking for 200
		// or 150 returns the cached object, while asking for 250 builds a new one.
		if (dbObject == null || dbObject.getDBDDLModTime() < dbDDLModTime) {
			LOGGER.log(Level.INFO, "Building DB object for dbId {0} for DDL time {1}", new Object[] { dbId, dbDDLModTime });
			dbObject = new DBObject(dbId, dbDDLModTime, userAdapter);
			dbObjectMap.put(dbId, dbObject);
		}
		return dbObject;
	}
}
