/*
 * Gathers the metadata that drives table synchronisation: DDL and DML modification times,
 * per-instance sync start and last-sync times, truncate-add times and parent-child links between
 * tables. Most lookups try a RedisQueryAPI cache first and, on a miss, run a named SQL query
 * through SQLQueryAPI on either a user or an admin Adapter; some of them write the fetched result
 * back to the cache. Per-table results are packed into TableModDetails, which the
 * getSyncRelObject/updateSyncRelObject and getSyncQueryTableObject/updateSyncQueryTableObject
 * paths fold into SyncRelObject and SyncQueryTableObject instances carrying one sync subtype
 * chosen from all member tables. ChangeDataController.instanceID and adminCredential are shared
 * static inputs to every per-instance query.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncQueryTableObject;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.exception.TableRemovedException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; every member is static, so each call depends only on its arguments,
 * the cache, the database and ChangeDataController's static fields.
 */
public class RelationalUtil {

	/**
	 * Loads DDL mod times through userAdapter and this instance's sync start times through
	 * adminAdapter, then compares the two maps table by table. Example: sync start 100 and mod
	 * time 150 for one table gives true at that table.
	 */
	public static boolean isDDLModified(List tableList, Adapter userAdapter, long startTime, Adapter adminAdapter) throws Exception {
		Map tblModTimeMap = getTableModTime(tableList, userAdapter);
		Map tblSyncStartTimeMap = getSyncStartTime(tableList, adminAdapter, ChangeDataController.instanceID);

		int n = tableList.size();
		for (int i = 0; i < n; i++) {
			Long tableId = (Long) tableList.get(i);
			// Returns true as soon as any table's DDL mod time is later than its sync start time.
			// Tables with no sync start time for this instance are skipped, and a table with no DDL
			// mod time (a removed table) counts as modified. startTime is not used.
			if (tblSyncStartTimeMap.get(tableId) != null && (tblModTimeMap.get(tableId) == null || ((Long) tblSyncStartTimeMap.get(tableId)) < ((Long) tblModTimeMap.get(tableId)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same comparison as the four-argument overload, but the caller supplies the mod time map, so
	 * only the sync start time lookup on adminAdapter is run.
	 */
	public static boolean isDDLModified(List tableList, Map tblModTimeMap, Adapter userAdapter, long startTime, Adapter adminAdapter) throws Exception {

		Map tblSyncStartTimeMap = getSyncStartTime(tableList, adminAdapter, ChangeDataController.instanceID);

		int n = tableList.size();
		for (int i = 0; i < n; i++) {
			Long tableId = (Long) tableList.get(i);
			// Example: a table with sync start 100 and mod time 90 is unchanged; a table absent
			// from the sync start map is skipped even if it is also absent from the mod time map.
			if (tblSyncStartTimeMap.get(tableId) != null && (tblModTimeMap.get(tableId) == null || ((Long) tblSyncStartTimeMap.get(tableId)) < ((Long) tblModTimeMap.get(tableId)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the overloads above, every table is compared with one shared sync start time, so a
	 * table needs no per-instance sync record to be checked. Example: syncStartTime 200 with mod
	 * times 150 and 250 returns true at the second table.
	 */
	public static boolean isDDLModified(long syncStartTime, List tableList, Adapter userAdapter) throws Exception {
		Map tblModTimeMap = getTableModTime(tableList, userAdapter);
		int n = tableList.size();

		for (int i = 0; i < n; i++) {
			Long tableId = (Long) tableList.get(i);
			// Returns true if any table's DDL changed after the given sync start time, or it has no
			// DDL mod time (a removed table).
			if (tblModTimeMap.get(tableId) == null || syncStartTime < (Long) tblModTimeMap.get(tableId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null from the cache means a miss; only then is ZDBGetTablesModTime run. The result is not
	 * written back to the cache, and tables with no row are simply absent, which the isDDLModified
	 * callers read as removed.
	 */
	public static Map<Long, Long> getTableModTime(List<Long> tableList, Adapter userAdapter) throws Exception {
		Map<Long, Long> tblModTimeMap = null;
		tblModTimeMap = RedisQueryAPI.getTableDDLModTime(tableList);
		if (tblModTimeMap == null) {
			tblModTimeMap = new HashMap<Long, Long>();
			String sql = SQLQueryAPI.getSQLString("ZDBGetTablesModTime", new Object[][] { { "TABLEIDS", tableList.toArray() } });
			List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, userAdapter);

			int n = tableDetails.size();
			for (int i = 0; i < n; i++) {
				Object[] temp = tableDetails.get(i);
				// Column 0 is the table id and column 1 the mod time; both are parsed through
				// toString, so numeric and text column types both work, and a repeated id keeps
				// the last row's value.
				tblModTimeMap.put(Long.parseLong(temp[0].toString()), Long.parseLong(temp[1].toString()));
			}
		}
		return tblModTimeMap;
	}

	/**
	 * Always queries the database and never consults the cache; rows have the same id and time
	 * shape as in getTableModTime.
	 */
	public static Map<Long, Long> getCDCModTime(List<Long> tableList, Adapter userAdapter) throws Exception {
		Map<Long, Long> tblModTimeMap = new HashMap<Long, Long>();

		String sql = SQLQueryAPI.getSQLString("ZDBGetCDCModTime", new Object[][] { { "TABLEIDS", tableList.toArray() } });
		List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, userAdapter);

		int n = tableDetails.size();
		for (int i = 0; i < n; i++) {
			Object[] temp = tableDetails.get(i);
			tblModTimeMap.put(Long.parseLong(temp[0].toString()), Long.parseLong(temp[1].toString()));
		}

		return tblModTimeMap;
	}

	/**
	 * A cached value of 0 is treated as a miss, and 0 is also returned when the SQL fallback finds
	 * no row, so callers cannot tell a missing table from a stored time of 0.
	 */
	public static long getTableModTime(long tableID, Adapter userAdapter) throws Exception {
		long tblModTime = 0;
		tblModTime = RedisQueryAPI.getTableDDLModTime(tableID);
		if (tblModTime == 0) {
			String sql = SQLQueryAPI.getSQLString("ZDBGetTableModTime", new Object[][] { { "TABLEIDS", tableID } });
			Object tabModObject = SQLQueryAPI.getFirstValue(sql, userAdapter);
			if (tabModObject != null) {
				tblModTime = Long.parseLong(tabModObject.toString());
			}
		}

		return tblModTime;
	}

	/**
	 * The cache lookup is by table ids only; instanceId filters just the SQL fallback. The callers
	 * in this class pass the admin adapter here, and the fallback result is not cached.
	 */
	public static Map getSyncStartTime(List tableList, Adapter userAdapter, long instanceId) throws Exception {

		Map<Long, Long> tblSyncStartTimeMap = null;
		tblSyncStartTimeMap = RedisQueryAPI.getTableSyncTime(tableList);
		if (tblSyncStartTimeMap == null) {
			tblSyncStartTimeMap = new HashMap<Long, Long>();
			String sql = SQLQueryAPI.getSQLString("ZDBGetTableSyncStartTime", new Object[][] { { "TABLEIDS", tableList.toArray() }, { "INSTANCEID", instanceId } });
			List<Object[]> tableDetails = SQLQueryAPI.getAsListOfArray(sql, userAdapter);

			int n = tableDetails.size();
			for (int i = 0; i < n; i++) {
				Object[] temp = tableDetails.get(i);
				tblSyncStartTimeMap.put(Long.parseLong(temp[0].toString()), Long.parseLong(temp[1].toString()));
			}
		}
		return tblSyncStartTimeMap;
	}

	/**
	 * ZDBGetTableForNewSync must return a row whose first column is a count; any count differing
	 * from the list size reports a new table. Example: three ids with a count of 2 returns true.
	 */
	public static boolean isNewTableAdded(List tableList, long instanceId, Adapter adminAdapter) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetTableForNewSync", new Object[][] { { "TABLEIDS", tableList.toArray() }, { "INSTANCEID", instanceId } });
		int tblCount = Integer.parseInt(SQLQueryAPI.getFirstValue(sql, adminAdapter).toString());

		if (tableList.size() == tblCount) {
			return false;
		}
		return true;
	}

	/**
	 * Splits the database's tables into two lists by the flag in column 1: leading rows with 0 go
	 * to list 0, and every row from the first non-zero flag onward goes to list 1. This relies on
	 * the query ordering zero-flag rows first. Example: rows (1,0), (2,0), (3,1), (4,0) give list
	 * 0 = [1,2] and list 1 = [3,4].
	 */
	public static List[] getListofTables(long dbId, Adapter userAdapter) throws Exception {
		List<Object[]> dbTableList = null;
		List tblList[] = new List[2];
		tblList[0] = new ArrayList();
		tblList[1] = new ArrayList();
		String selectTableQry = QueryUtil.getSQLString("GetAllTablesList", new Object[][] { { "DBID", dbId } });
		dbTableList = SQLQueryAPI.getAsListOfArray(selectTableQry, userAdapter);

		// Null is returned only when the query result itself is null; an empty result gives two
		// empty lists.
		if (dbTableList == null) return null;

		int i = 0;
		int n = dbTableList.size();
		for (; i < n; i++) {
			Object[] temp = dbTableList.get(i);
			if (Integer.parseInt(temp[1].toString()) != 0) {
				break;
			}

			tblList[0].add(Long.parseLong(temp[0].toString()));
		}

		// Continues from the index where the first loop stopped, so no row is read twice.
		for (; i < n; i++) {
			Object[] temp = dbTableList.get(i);
			tblList[1].add(Long.parseLong(temp[0].toString()));
		}

		return tblList;
	}

	/**
	 * Returns each row as a two-element Long array in the query's column order, or null rather
	 * than an empty list when no rows come back.
	 */
	public static List getAllRelationships(List tableList, Adapter userAdapter) throws Exception {
		List<Long[]> relationDetails = null;
		String qry = "";
		qry = QueryUtil.getSQLString("GetParentChildRelInfo", new Object[][] { { "TABLEIDS", tableList.toArray() } });
		List tempRelationDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);
		for (int i = 0; i < tempRelationDetails.size(); i++) {
			Object[] row = (Object[]) tempRelationDetails.get(i);
			Long[] result = { Long.parseLong(row[0].toString()), Long.parseLong(row[1].toString()) };
			if (relationDetails == null) {
				relationDetails = new ArrayList<Long[]>();
			}
			relationDetails.add(result);
		}
		return relationDetails;
	}

	/**
	 * isQA only selects which named query is used; the values from column 1 of each row are
	 * returned as strings.
	 */
	public static List<String> getRelationColumnList(long parentId, long childId, Adapter userAdapter, boolean isQA) throws Exception {
		String relColQry = null;
		String queryName = isQA ? "GetJoinDataInfo_QA" : "GetJoinDataInfo";
		relColQry = QueryUtil.getSQLString(queryName, new Object[][] { { "PARENTID", parentId }, { "CHILDID", childId } });
		List<String> result = SQLQueryAPI.getAsList(relColQry, 1, userAdapter);
		return result;
	}

	/**
	 * Returns true as soon as the query yields at least one row; nothing about the rows themselves
	 * is examined.
	 */
	public static boolean isCyclicTablesInPhysicalRelationship(List<Long> tableList, Adapter userAdapter) throws Exception {
		boolean isInPhysicalRelationship = false;

		String query = QueryUtil.getSQLString("GetJoinDataInfoList", new Object[][] { { "TABLEIDS", tableList.toArray() } });
		List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, userAdapter);

		if (result != null && !result.isEmpty()) {
			isInPhysicalRelationship = true;
		}

		return isInPhysicalRelationship;
	}

	/**
	 * Each row gives a child id in column 0 and a parent id in column 1, and
	 * RelationalModel.addTableIdIntoMap files the pair into the map that is returned.
	 */
	public static HashMap getQryTblRelationalMap(List qryTblList, Adapter userAdapter) throws Exception {
		HashMap<Long, List<Long>> dependentMap = new HashMap<Long, List<Long>>();
		String query = QueryUtil.getSQLString("GetQueryTableParentChildDetails", new Object[][] { { "TABLEIDS", qryTblList.toArray() } });
		List dependentList = SQLQueryAPI.getAsListOfArray(query, userAdapter);

		int n = dependentList.size();
		for (int i = 0; i < n; i++) {
			Object[] row = (Object[]) dependentList.get(i);
			long childId = Long.parseLong(row[0].toString());
			long parentId = Long.parseLong(row[1].toString());
			RelationalModel.addTableIdIntoMap(childId, parentId, dependentMap);
		}
		return dependentMap;
	}

	/**
	 * Joins the ids with commas, e.g. [4, 9] becomes "4,9"; both a null and an empty list return
	 * null.
	 */
	public static String getTableListString(List<Long> tableIds) {
		String tblList = null;
		if (tableIds != null) {

			int n = tableIds.size();
			for (int i = 0; i < n; i++) {
				// On the first pass the null accumulator is replaced by an empty string, so the
				// text "null" is never prepended.
				tblList = (i == 0 ? "" : tblList + ",");
				tblList += tableIds.get(i);

			}
		}
		return tblList;
	}

	/**
	 * Same joining as the List overload, in the set's own iteration order; a null or empty set
	 * returns null.
	 */
	public static String getTableListString(Set<Long> tableIds) {
		String tblList = null;
		if (tableIds != null) {

			Iterator itr = tableIds.iterator();
			while (itr.hasNext()) {
				// Here the first element is detected by the accumulator still being null, since a
				// set has no index.
				tblList = (tblList == null ? "" : tblList + ",");
				tblList += itr.next();
			}
		}
		return tblList;
	}

	/**
	 * Copying into a HashSet removes duplicate ids and gives the Set that getLastSyncTimeMap
	 * needs.
	 */
	public static Map<Long, Long> getDependentTableLastSyncTimeMap(Collection<Long> depSet) throws Exception {
		Set<Long> dependentSet = new HashSet<Long>();
		dependentSet.addAll(depSet);
		return getLastSyncTimeMap(dependentSet);
	}

	/**
	 * On a cache miss the query runs on a new RptSlaveAdapter built from
	 * ChangeDataController.adminCredential, not on a caller adapter; it returns null when there
	 * are no rows and does not write the result back to the cache.
	 */
	public static Map<Long, Long> getLastSyncTimeMap(Set<Long> depSet) throws Exception {
		Map<Long, Long> syncTimeMap = null;
		syncTimeMap = RedisQueryAPI.getTableSyncTime(depSet);
		if (syncTimeMap == null) {
			String qry = QueryUtil.getSQLString("GetAllTableLastSyncDetails", new Object[][] { { "TABLEIDS", depSet.toArray() }, { "INSTANCEID", ChangeDataController.instanceID } });
			List<Object[]> details = SQLQueryAPI.getAsListOfArray(qry, new RptSlaveAdapter(ChangeDataController.adminCredential));
			if (details == null || details.isEmpty()) {
				return null;
			}

			syncTimeMap = new HashMap<Long, Long>();
			for (int i = 0; i < details.size(); i++) {
				Object row[] = details.get(i);
				syncTimeMap.put(Long.parseLong(row[0].toString()), Long.parseLong(row[1].toString()));
			}
		}
		return syncTimeMap;
	}

	/**
	 * On a cache miss, three queries run in order: mod and design times through userAdapter, then
	 * this instance's sync details and the truncate-add times through adminAdapter, each later
	 * pass filling in entries created by the first. The finished map and the set of query-table
	 * ids are then written to the cache, so the next call can be served from it.
	 */
	public static Map<Long, TableModDetails> getTableModDetailsMap(Set idSet, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		Map<Long, TableModDetails> tableModDetailsMap = null;
		Set<Long> queryTableList = null;
		tableModDetailsMap = RedisQueryAPI.getTableModDetailsMap(idSet);
		if (tableModDetailsMap == null) {
			tableModDetailsMap = new HashMap<Long, TableModDetails>();

			queryTableList = new HashSet<Long>();
			String qry = QueryUtil.getSQLString("GetTablesModDetailsWithDesignTime", new Object[][] { { "TABLEIDS", idSet.toArray() } });
			List<Object[]> tblModTimeDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);

			for (int i = 0; i < tblModTimeDetails.size(); i++) {
				Object row[] = tblModTimeDetails.get(i);
				long tableId = Long.parseLong(row[0].toString());
				// Columns 1, 2 and 5 go into the constructor, with sync fields and truncate time
				// left at 0 until the later passes; columns 1 and 2 take the slots named
				// ddlModTime and dmlModTime in updateSyncRelObject.
				TableModDetails tmd = new TableModDetails(0L, 0, Long.parseLong(row[1].toString()), Long.parseLong(row[2].toString()), 0L, Long.parseLong(row[5].toString()));
				tmd.setLastDesignModTime(Long.parseLong(row[3].toString()));
				tableModDetailsMap.put(tableId, tmd);

				if (row[4].toString().equalsIgnoreCase("6")) { // table type 6 is a querytable
					queryTableList.add(tableId);
				}
			}

			// Sync rows for tables missing from the first result are ignored, and tables with no
			// sync row keep the zero sync fields set above.
			qry = QueryUtil.getSQLString("GetAllTableLastSyncDetails", new Object[][] { { "TABLEIDS", idSet.toArray() }, { "INSTANCEID", ChangeDataController.instanceID } });
			List<Object[]> tblSyncModDetails = SQLQueryAPI.getAsListOfArray(qry, adminAdapter);
			for (int i = 0; i < tblSyncModDetails.size(); i++) {
				Object row[] = tblSyncModDetails.get(i);
				long tableId = Long.parseLong(row[0].toString());
				TableModDetails tmd = tableModDetailsMap.get(tableId);
				if (tmd != null) {
					tmd.updateTableSyncInfo(Long.parseLong(row[1].toString()), Integer.parseInt(row[2].toString()));
				}
			}
			
			//Get added time of truncate table
			qry = QueryUtil.getSQLString("GetTablesTruncateAddDetails", new Object[][] { { "TABLEIDS", idSet.toArray() } });
			List<Object[]> tblTruncateAddDetails = SQLQueryAPI.getAsListOfArray(qry, adminAdapter);
			if(tblTruncateAddDetails != null){
				for(Object [] truncateDet : tblTruncateAddDetails){
					long tableId = Long.parseLong(truncateDet[0].toString());
					TableModDetails tmd = tableModDetailsMap.get(tableId);
					if ( tmd != null ) {
						// A null truncate time is stored as 0.
						long truncateAddTime = truncateDet[1]==null?0L:Long.parseLong(truncateDet[1].toString());
						tmd.setLastTruncateAddTime(truncateAddTime);
					}
				}
			}

			RedisQueryAPI.updateTableMetaDataToRedis(idSet, queryTableList, tableModDetailsMap);
		}

		return tableModDetailsMap;
	}

	/**
	 * Takes each table's last sync time from TableModDetails without any I/O, so the result has
	 * exactly the input map's keys.
	 */
	public static Map<Long, Long> getLastSyncTimeMap(Map<Long, TableModDetails> tableModDetails) {
		Map<Long, Long> lastSyncTimeMap = new HashMap<Long, Long>();

		Iterator itr = tableModDetails.keySet().iterator();
		while (itr.hasNext()) {
			long tableId = (Long) itr.next();
			long lastSyncTime = tableModDetails.get(tableId).getLastSyncTime();
			lastSyncTimeMap.put(tableId, lastSyncTime);
		}
		return lastSyncTimeMap;
	}
	
	/**
	 * isDBQuery true skips the cache and goes straight to SQL; a cached 0 also falls through to
	 * SQL. The result is 0 when no row or a null value is found.
	 */
	public static long getLastTruncateAddTime(long tableId, Adapter adminAdapter, boolean isDBQuery) throws Exception{
		long truncateAddTime = isDBQuery ? 0 : RedisQueryAPI.getTableTruncateAddTime(tableId);
		if(truncateAddTime == 0L){
			String qry = QueryUtil.getSQLString("GetTableTruncateAddDetails", new Object[][] { { "TABLEID", tableId } });
			Object lastTruncateAddTime = SQLQueryAPI.getFirstValue(qry, adminAdapter);
			truncateAddTime = lastTruncateAddTime==null?0L:Long.parseLong(lastTruncateAddTime.toString());
		}
		return truncateAddTime;
	}

	/**
	 * Combines the table's sync record with the database-level mod times rather than the table's
	 * own, plus the truncate-add time. Both of those lookups pass true and so bypass the cache.
	 * The assembled object is not cached here, although getDBModTime refreshes the database entry.
	 */
	public static TableModDetails getTableDBModObject(long tableId, long dbId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		TableModDetails tableModDetails = null;
		tableModDetails = RedisQueryAPI.getTableDBModDetails(tableId, dbId, false);
		if (tableModDetails == null) {
			String qry = QueryUtil.getSQLString("GetTableLastSyncDetails", new Object[][] { { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID } });
			Object tableSyncDetails[] = SQLQueryAPI.getFirstResultAsArray(qry, adminAdapter);

			long dbModDetails[] = getDBModTime(dbId, userAdapter, true);
			long lastTruncateAddTime = getLastTruncateAddTime(tableId, adminAdapter, true);
			
			if (tableSyncDetails != null) {
				tableModDetails = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()), Integer.parseInt(tableSyncDetails[1].toString()), dbModDetails[0], dbModDetails[1], lastTruncateAddTime, 0);
			}else {
				tableModDetails = new TableModDetails(0, 0, dbModDetails[0], dbModDetails[1], lastTruncateAddTime, 0);
			}

		}
		return tableModDetails;
	}

	/**
	 * Query-table variant: reads GetQueryTableLastSyncDetails and, when a record exists, passes 1
	 * as the second argument instead of reading it from the row.
	 */
	public static TableModDetails getQueryTableDBModObject(long tableId, long dbId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		TableModDetails tableModDetails = null;
		tableModDetails = RedisQueryAPI.getTableDBModDetails(tableId, dbId, true);
		if (tableModDetails == null) {
			String qry = QueryUtil.getSQLString("GetQueryTableLastSyncDetails", new Object[][] { { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID } });
			Object tableSyncDetails[] = SQLQueryAPI.getFirstResultAsArray(qry, adminAdapter);

			long dbModDetails[] = getDBModTime(dbId, userAdapter, true);
			long lastTruncateAddTime = getLastTruncateAddTime(tableId, adminAdapter, true);
			if (tableSyncDetails != null) {
				tableModDetails = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()), 1, dbModDetails[0], dbModDetails[1], lastTruncateAddTime, 0);
			} else {
				tableModDetails = new TableModDetails(0, 0, dbModDetails[0], dbModDetails[1], lastTruncateAddTime, 0);
			}
		}
		return tableModDetails;
	}

	/**
	 * Returns a two-element array. With isDBQuery true the cache is skipped, the query always runs
	 * and the cache is refreshed with its result; null columns become 0. The query must return a
	 * row, since its first two columns are read directly.
	 */
	public static long[] getDBModTime(long dbId, Adapter user, boolean isDBQuery) throws Exception {
		long modTime[] = null;
		modTime = isDBQuery ? null : RedisQueryAPI.getDBModTime(dbId);
		if (modTime == null) {
			modTime = new long[2];
			Object temp[] = SQLQueryAPI.getFirstResultAsArray(QueryUtil.getSQLString("GetDBModDetails", new Object[][] { { "DBID", dbId } }), user);

			for (int i = 0; i < 2; i++) {
				modTime[i] = temp[i] != null ? Long.parseLong(temp[i].toString()) : 0;
			}
			RedisQueryAPI.updateDBMetaDataToRedis(dbId, modTime);
		}
		return modTime;
	}

	/**
	 * Delegates with isQuerytable false, so regular-table sync details are read.
	 */
	public static TableModDetails getTableModDetails(long tableId, Adapter user, Adapter adminAdapter) throws Exception {

		return getTableModDetails(tableId, user, false, adminAdapter);
	}

	/**
	 * On a cache miss the table must still have a GetTableModDetails row, otherwise
	 * TableRemovedException stops the sync. The sync record is then read with the query that
	 * matches the table type, and the assembled details are written back to the cache.
	 */
	public static TableModDetails getTableModDetails(long tableId, Adapter user, boolean isQuerytable, Adapter adminAdapter) throws Exception {
		TableModDetails tmd = null;
		tmd = RedisQueryAPI.getTableModDetails(tableId, isQuerytable);
		if (tmd == null) {
			String qry = QueryUtil.getSQLString("GetTableModDetails", new Object[][] { { "TABLEID", tableId } });
			Object modDetails[] = SQLQueryAPI.getFirstResultAsArray(qry, user);
			if (modDetails == null) {
				throw new TableRemovedException("Table Not Present", "Table (" + tableId + ") might be removed by user. Hence, stopping table sync ");
			}

			if (isQuerytable) {
				qry = QueryUtil.getSQLString("GetQueryTableLastSyncDetails", new Object[][] { { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID } });
			} else {
				qry = QueryUtil.getSQLString("GetTableLastSyncDetails", new Object[][] { { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID } });
			}
			Object tableSyncDetails[] = SQLQueryAPI.getFirstResultAsArray(qry, adminAdapter);
			
			long lastTruncateAddTime = getLastTruncateAddTime(tableId, adminAdapter, true);
			// Three cases: no sync record gives zero sync fields; a query table gets 1 as the
			// second argument; a regular table takes it from column 1 of the sync row.
			if (tableSyncDetails == null) {
				tmd = new TableModDetails(0, 0, Long.parseLong(modDetails[0].toString()), Long.parseLong(modDetails[1].toString()), lastTruncateAddTime, Long.parseLong(modDetails[2].toString()));
			} else if (isQuerytable) {
				tmd = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()), 1, Long.parseLong(modDetails[0].toString()), Long.parseLong(modDetails[1].toString()), lastTruncateAddTime, Long.parseLong(modDetails[2].toString()));
			} else {
				tmd = new TableModDetails(Long.parseLong(tableSyncDetails[0].toString()), Integer.parseInt(tableSyncDetails[1].toString()), Long.parseLong(modDetails[0].toString()), Long.parseLong(modDetails[1].toString()), lastTruncateAddTime, Long.parseLong(modDetails[2].toString()));
			}

			RedisQueryAPI.updateTableMetaDataToRedis(tableId, isQuerytable, tmd);
		}

		return tmd;
	}

	/**
	 * Loads the database's DBObject from DBObjectCache, keyed by id and DDL mod time. If the table
	 * belongs to a RelationalObject, that object's sync order is synced as one unit; otherwise the
	 * table's cyclic group is used. Both paths go to the six-argument overload, which gathers mod
	 * details itself.
	 */
	public static SyncRelObject getSyncRelObject(long tableId, long dbId, long dbDDLModTime, boolean isNew, Adapter userAdapter, Adapter adminAdapter) throws Exception { // Parent Table in Relational tree
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		SyncRelObject syncRelObject = null;
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId); // For Physically Related Tables
		if (ro != null) {
			syncRelObject = getSyncRelObject(ro.getSyncOrder(), isNew, false, userAdapter, ro, adminAdapter);
		} else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId); // For Physically cyclic relation Tables
			// The cyclic list is passed through as returned, with isCyclic true and no
			// RelationalObject.
			syncRelObject = getSyncRelObject(cyclicList, isNew, true, userAdapter, null, adminAdapter);
		}

		return syncRelObject;
	}

	/**
	 * Builds a fresh RelationalObject holding the cached one's sync order, depending map,
	 * flat-table flag and parent-child change list, and syncs it through getPartialSyncRelObject,
	 * which passes no flat-table list. Flat tables therefore cannot raise the subtype here.
	 */
	public static SyncRelObject getPartialSyncRelObject(long tableId, long dbId, long dbDDLModTime, boolean isNew, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		SyncRelObject syncRelObject = null;
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId);
		if (ro != null) {
			RelationalObject newRO = new RelationalObject(ro.getSyncOrder());
			newRO.setDependingMap(ro.getDependingMap());
			newRO.setIsFlatTableConstructedBool(ro.getIsFlatTableConstructedBool());
			newRO.setParentChildChangeList(ro.getParentChildChangesList());
			syncRelObject = getPartialSyncRelObject(ro.getSyncOrder(), isNew, false, userAdapter, newRO, adminAdapter);
		} else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId);
			syncRelObject = getSyncRelObject(cyclicList, isNew, true, userAdapter, null, adminAdapter);
		}

		return syncRelObject;
	}

	/**
	 * True when the table is in its RelationalObject's flat-table list, or when it belongs to no
	 * RelationalObject and to no cyclic group.
	 */
	public static boolean isRelationalFlatTable(long tableId, long dbId, long dbDDLModTime, Adapter userAdapter) throws Exception {
		boolean isRelationalFlatTable = false;
		DBObject tempDB = DBObjectCache.getDBObject(dbId, dbDDLModTime, userAdapter);
		RelationalObject ro = tempDB.getRelationObjectFromTable(tableId);
		if (ro != null) {
			if (ro.getFlatTableList() != null && ro.getFlatTableList().contains(tableId)) {
				isRelationalFlatTable = true;
			}
		} else {
			List<Long> cyclicList = tempDB.getcyclicListFromTable(tableId);
			if (cyclicList == null) {
				isRelationalFlatTable = true;
			}
		}

		return isRelationalFlatTable;
	}

	/**
	 * Works from a preloaded details map instead of querying. For a non-cyclic object that has
	 * flat tables, tableIds is replaced by the object's sync order and each flat table is wrapped
	 * from the map; relObject must therefore be non-null whenever isCyclic is false.
	 */
	public static SyncRelObject getSyncRelObject(List<Long> tableIds, boolean isNew, boolean isCyclic, Adapter userAdapter, RelationalObject relObject, Adapter adminAdapter, Map<Long, TableModDetails> tblModDetailsMap) throws Exception { // Child Table in Relational tree

		int syncSubType = isNew ? SyncConstants.NEW_SYNC : 0;

		List<SyncTableObject> relFlatList = null;

		if (!isCyclic && relObject.getFlatTableList() != null) {
			tableIds = relObject.getSyncOrder();
			List<Long> tempFlatList = relObject.getFlatTableList();

			relFlatList = new ArrayList<SyncTableObject>();
			for (int i = 0; i < tempFlatList.size(); i++) {
				relFlatList.add(getSyncTableObject(tempFlatList.get(i), tblModDetailsMap.get(tempFlatList.get(i))));
			}
		}

		SyncRelObject sro = new SyncRelObject(tableIds, null, syncSubType, relObject, relFlatList, isCyclic);

		updateSyncRelObject(sro, syncSubType, userAdapter, adminAdapter, tblModDetailsMap);

		return sro;
	}

	/**
	 * Chooses the subtype in two passes. Starting from 0 or EXIST_SYNC, the tables in sync order
	 * are scanned: RE_SYNC from any table wins and stops the scan, and EXIST_SYNC lifts 0. Unless
	 * the result is now RE_SYNC or NEW_SYNC, any flat table with RE_SYNC or NEW_SYNC makes it
	 * PARTIAL_NEW_SYNC, and any other non-zero flat subtype lifts 0 to EXIST_SYNC. Example: tables
	 * [0, EXIST_SYNC] and flat [NEW_SYNC] give PARTIAL_NEW_SYNC.
	 */
	public static void updateSyncRelObject(SyncRelObject sro, int syncSubType, Adapter userAdapter, Adapter adminAdapter, Map<Long, TableModDetails> tblModDetailsMap) throws Exception {
		Map<Long, TableModDetails> syncOrderTblModDetailsMap = null;

		List<Long> tableIds = sro.tableIds;
		List<SyncTableObject> relFlatList = sro.syncFlatList;

		if (tableIds != null) {
			syncOrderTblModDetailsMap = new HashMap<Long, TableModDetails>();

			for (int i = 0; i < tableIds.size(); i++) {
				long tableId = tableIds.get(i);
				TableModDetails tml = tblModDetailsMap.get(tableId);

				if (syncSubType == 0 || syncSubType == SyncConstants.EXIST_SYNC) {
					// Every id in the sync order must have an entry in tblModDetailsMap, since the
					// entry's method is called directly.
					int subType = tml.getSyncSubTypeExceptNew();
					if (subType == SyncConstants.RE_SYNC) {
						syncSubType = SyncConstants.RE_SYNC;
						// RE_SYNC is the strongest table result, so the remaining tables need not
						// be read.
						break;
					} else if (subType == SyncConstants.EXIST_SYNC) {
						syncSubType = SyncConstants.EXIST_SYNC;
					}
				}

				syncOrderTblModDetailsMap.put(tableId, tml);
			}
		}

		if (relFlatList != null && syncSubType != SyncConstants.RE_SYNC && syncSubType != SyncConstants.NEW_SYNC) {

			for (int i = 0; i < relFlatList.size(); i++) {
				int flatSyncSubType = relFlatList.get(i).getSyncSubType();
				if (flatSyncSubType != 0) {
					if (flatSyncSubType == SyncConstants.RE_SYNC || flatSyncSubType == SyncConstants.NEW_SYNC) {
						syncSubType = SyncConstants.PARTIAL_NEW_SYNC;
						break;
					} else if (syncSubType == 0) {
						syncSubType = SyncConstants.EXIST_SYNC;
					}
				}
			}

		}

		sro.updateSyncSubType(syncSubType);
		// The whole map given by the caller is stored, not just the entries for this object's
		// tables.
		sro.updateTableModDetailsMap(tblModDetailsMap);

	}

	/**
	 * Flat tables get their own details through getSyncTableObject, which goes cache-first per
	 * table and throws TableRemovedException for a table that is gone.
	 */
	public static SyncRelObject getSyncRelObject(List<Long> tableIds, boolean isNew, boolean isCyclic, Adapter userAdapter, RelationalObject relObject, Adapter adminAdapter) throws Exception { // Child Table in Relational tree

		int syncSubType = isNew ? SyncConstants.NEW_SYNC : 0;

		SyncRelObject sro = null;

		List<SyncTableObject> relFlatList = null;

		if (!isCyclic && relObject.getFlatTableList() != null) {// separate sync Detail for FTs.
			tableIds = relObject.getSyncOrder();
			List<Long> tempFlatList = relObject.getFlatTableList();
			relFlatList = new ArrayList<SyncTableObject>();
			for (int i = 0; i < tempFlatList.size(); i++) {
				relFlatList.add(getSyncTableObject(tempFlatList.get(i), userAdapter, adminAdapter));
			}

		}
		sro = new SyncRelObject(tableIds, null, syncSubType, relObject, relFlatList, isCyclic);

		updateSyncRelObject(sro, syncSubType, userAdapter, adminAdapter);

		return sro;
	}

	/**
	 * No flat-table list is passed, so only the given tables decide the subtype.
	 */
	public static SyncRelObject getPartialSyncRelObject(List<Long> tableIds, boolean isNew, boolean isCyclic, Adapter userAdapter, RelationalObject relObject, Adapter adminAdapter) throws Exception { // Child Table in Relational tree
		int syncSubType = isNew ? SyncConstants.NEW_SYNC : 0;
		SyncRelObject sro = new SyncRelObject(tableIds, null, syncSubType, relObject, null, isCyclic);

		updateSyncRelObject(sro, syncSubType, userAdapter, adminAdapter);

		return sro;
	}

	/**
	 * On a cache miss, loads mod times and, unless NEW_SYNC was requested, this instance's sync
	 * rows and truncate-add times. It then builds one TableModDetails per table, caches the map
	 * and picks the subtype with the same rules as the map-based overload. Rows of the mod query
	 * and the sync query are paired by position, so both must list the same tables in the same
	 * order.
	 */
	public static void updateSyncRelObject(SyncRelObject sro, int syncSubType, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		Map<Long, TableModDetails> tblModDetailsMap = null;
		List<Object[]> syncTimeDetails = null;
		HashMap lastTruncateAddDetailsMap = new HashMap();

		String qry;
		List<Long> tableIds = sro.tableIds;

		List<SyncTableObject> relFlatList = sro.syncFlatList;

		if (tableIds != null && !tableIds.isEmpty()) {
			tblModDetailsMap = RedisQueryAPI.getTableModDetailsMap(tableIds, false);
			if (tblModDetailsMap == null) {
				tblModDetailsMap = new HashMap<Long, TableModDetails>();
				qry = QueryUtil.getSQLString("GetTablesModDetails", new Object[][] { { "TABLEIDS", tableIds.toArray() } });
				List<Object[]> tblModTimeDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);

				if (syncSubType != SyncConstants.NEW_SYNC) {
					qry = QueryUtil.getSQLString("GetTablesLastSyncDetails", new Object[][] { { "TABLEIDS", tableIds.toArray() }, { "INSTANCEID", ChangeDataController.instanceID } });
					syncTimeDetails = SQLQueryAPI.getAsListOfArray(qry, adminAdapter);

					// Example: three tables with only two sync rows switch to NEW_SYNC, and every
					// table then gets details holding only its DDL time.
					if (syncTimeDetails == null || syncTimeDetails.size() < tableIds.size()) {
						syncSubType = SyncConstants.NEW_SYNC;
					}
					
					qry = QueryUtil.getSQLString("GetTablesTruncateAddDetails", new Object[][] { { "TABLEIDS", tableIds.toArray()} });
					// Fills lastTruncateAddDetailsMap from the query; the lookup below keys it by
					// the raw id object from the mod query, so the key types of the two queries
					// must match.
					SQLQueryAPI.getAsHashmap( qry, lastTruncateAddDetailsMap , 1 ,2 ,false , adminAdapter);
				}

				for (int i = 0; i < tblModTimeDetails.size(); i++) {
					TableModDetails tml = null;
					Object temp[] = tblModTimeDetails.get(i);

					long tableId = Long.parseLong(temp[0].toString());
					long ddlModTime = Long.parseLong(temp[1].toString());
					if (syncSubType != SyncConstants.NEW_SYNC && syncSubType != SyncConstants.RE_SYNC) {
						Object tempSyncDetails[] = syncTimeDetails.get(i);
						long dmlModTime = Long.parseLong(temp[2].toString());
						long lastTruncateAddTime = lastTruncateAddDetailsMap.get(temp[0])==null ? 0L : Long.parseLong(lastTruncateAddDetailsMap.get(temp[0]).toString());
						tml = new TableModDetails(Long.parseLong(tempSyncDetails[0].toString()), Integer.parseInt(tempSyncDetails[1].toString()), ddlModTime, dmlModTime, lastTruncateAddTime, 0L);
					} else {
						// For new or resync tables, only the DDL time is kept; the sync, DML and
						// truncate fields stay 0.
						tml = new TableModDetails(0, 0, ddlModTime, 0, 0, 0);
					}

					tblModDetailsMap.put(tableId, tml);
				}

				RedisQueryAPI.updateTableMetaDataToRedis(tableIds, tblModDetailsMap);
			}

			// Because any RE_SYNC wins and EXIST_SYNC only lifts 0, the result does not depend on
			// the key set's hash order: RE_SYNC if any table has it, else EXIST_SYNC if any has
			// that, else the starting value.
			if (!tblModDetailsMap.isEmpty()) {
				if (syncSubType == 0 || syncSubType == SyncConstants.EXIST_SYNC) {
					Set<Long> keySet = tblModDetailsMap.keySet();
					for (Long tableId : keySet) {
						TableModDetails tmd = tblModDetailsMap.get(tableId);
						int subType = tmd.getSyncSubTypeExceptNew();
						if (subType == SyncConstants.RE_SYNC) {
							syncSubType = SyncConstants.RE_SYNC;
							break;
						} else if (subType == SyncConstants.EXIST_SYNC) {
							syncSubType = SyncConstants.EXIST_SYNC;
						}
					}

				}

			}

		}

		// Same flat-table rule as in the map-based overload: a new or resyncing flat table turns
		// the whole object into PARTIAL_NEW_SYNC.
		if (relFlatList != null && syncSubType != SyncConstants.RE_SYNC && syncSubType != SyncConstants.NEW_SYNC) {
			for (int i = 0; i < relFlatList.size(); i++) {
				int flatSyncSubType = relFlatList.get(i).getSyncSubType();
				if (flatSyncSubType != 0) {
					if (flatSyncSubType == SyncConstants.RE_SYNC || flatSyncSubType == SyncConstants.NEW_SYNC) {
						syncSubType = SyncConstants.PARTIAL_NEW_SYNC;
						break;
					} else if (syncSubType == 0) {
						syncSubType = SyncConstants.EXIST_SYNC;
					}
				}
			}

		}

		sro.updateSyncSubType(syncSubType);
		sro.updateTableModDetailsMap(tblModDetailsMap);

	}

	public static boolean getRelSyncSubType(RelationalQueryObject relQueryObject) {
		return true;
	}

	/**
	 * Builds details through the regular-table path, so a removed table raises
	 * TableRemovedException here.
	 */
	public static SyncTableObject getSyncTableObject(long tableId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		SyncTableObject sto = new SyncTableObject(tableId, getTableModDetails(tableId, userAdapter, adminAdapter));
		return sto;
	}

	/**
	 * Wraps the given details without any lookup.
	 */
	public static SyncTableObject getSyncTableObject(long tableId, TableModDetails tmd) throws Exception {
		SyncTableObject sto = new SyncTableObject(tableId, tmd);
		return sto;
	}

	/**
	 * Same as getSyncTableObject but reads the query-table sync record.
	 */
	public static SyncTableObject getSyncQueryTableObject(long tableId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		SyncTableObject sto = new SyncTableObject(tableId, getTableModDetails(tableId, userAdapter, true, adminAdapter));
		return sto;
	}

	/**
	 * Returns the raw rows of GetQueryTableDependentList for one table, unparsed.
	 */
	public static List<Object[]> getQueryDependList(long tableId, Adapter userAdapter) throws Exception {
		String qry = QueryUtil.getSQLString("GetQueryTableDependentList", new Object[][] { { "TABLEID", tableId } });
		return SQLQueryAPI.getAsListOfArray(qry, userAdapter);
	}

	/**
	 * Batch form that runs GetTableDependentList over all given ids.
	 */
	public static List<Object[]> getQueryDependList(List<Long> tableList, Adapter userAdapter) throws Exception {
		String qry = QueryUtil.getSQLString("GetTableDependentList", new Object[][] { { "TABLEIDS", tableList.toArray() } });
		return SQLQueryAPI.getAsListOfArray(qry, userAdapter);
	}

	//To get the tableList which are interconnected with the input tableList.(Either physically related or logically linked by Linked Queries)
	public static List<Long> getAllTablesInvolvedInRelation(List<Long> tableList, Adapter userAdapter) throws Exception {
		// Returns the input list itself when the query result is null. Otherwise it returns a new
		// list of the distinct child and parent ids in first-seen order, so an input table that
		// appears in no row is not included.
		List<Long> involvedTablesList = tableList;
		
		String qry = SQLQueryAPI.getSQLString("TableListInvolvedInRelation", new Object[][] { { "TABLEIDS", tableList.toArray() } });
		List<Object[]> resultArray = SQLQueryAPI.getAsListOfArray(qry, userAdapter);
		
		if(resultArray != null){
			involvedTablesList = new ArrayList<Long>();
			for(Object[] tableArray : resultArray){
				
				Long childTableId = Long.parseLong(tableArray[0].toString());
				Long parentTableId = Long.parseLong(tableArray[1].toString());
				
				if(!involvedTablesList.contains(childTableId)){
					involvedTablesList.add(childTableId);
				}
				
				if(!involvedTablesList.contains(parentTableId)){
					involvedTablesList.add(parentTableId);
				}
			}
		}
		
		return involvedTablesList;
	}
	
	/**
	 * Returns the subtype of the query table's database-level details from
	 * getQueryTableDBModObject.
	 */
	public static int getQueryTableSubSyncStatus(long tableId, long dbId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		TableModDetails tmd = getQueryTableDBModObject(tableId, dbId, userAdapter, adminAdapter);
		return tmd.getSyncSubType();
	}

	/**
	 * Loads details for all dependent tables in one batch, so the later per-object work needs no
	 * further table queries.
	 */
	public static SyncQueryTableObject getSyncQueryTableObject(RelationalQueryObject relQueryObject, long queryTableId, Adapter userAdapter, Adapter adminAdapter) throws Exception {
		Set depSet = relQueryObject.dependentList;
		Map<Long, TableModDetails> tableModDetailsMap = getTableModDetailsMap(depSet, userAdapter, adminAdapter);
		return getSyncQueryTableObject(relQueryObject, queryTableId, userAdapter, adminAdapter, tableModDetailsMap);
	}

	/**
	 * The same map is stored on the object and handed to updateSyncQueryTableObject, so both see
	 * identical details.
	 */
	public static SyncQueryTableObject getSyncQueryTableObject(RelationalQueryObject relQueryObject, long queryTableId, Adapter userAdapter, Adapter adminAdapter, Map<Long, TableModDetails> tableModDetailsMap) throws Exception {
		SyncQueryTableObject syncQueryTableObject = new SyncQueryTableObject(queryTableId);
		syncQueryTableObject.setRelQueryObject(relQueryObject);
		syncQueryTableObject.setTableModDetailsMap(tableModDetailsMap);

		updateSyncQueryTableObject(relQueryObject, queryTableId, userAdapter, adminAdapter, tableModDetailsMap, syncQueryTableObject);
		return syncQueryTableObject;
	}

	/**
	 * Adds the dependents, then the flat tables, relational objects and cyclic groups whose
	 * subtype is non-zero, and finally every query table unconditionally. tableModDetailsMap must
	 * hold an entry for each table in the sync orders and cyclic groups, since the seven-argument
	 * getSyncRelObject reads those entries directly.
	 */
	public static void updateSyncQueryTableObject(RelationalQueryObject relQueryObject, long queryTableId, Adapter userAdapter, Adapter adminAdapter, Map<Long, TableModDetails> tableModDetailsMap, SyncQueryTableObject syncQueryTableObject) throws Exception {
		Set depSet = relQueryObject.dependentList;
		Set<Long> flatTableSet = relQueryObject.getFlatTableSet();

		syncQueryTableObject.addDepenentSet(depSet);

		if (flatTableSet != null) {
			Iterator<Long> itr = flatTableSet.iterator();
			while (itr.hasNext()) {
				long tableId = itr.next();
				SyncTableObject stb = getSyncTableObject(tableId, tableModDetailsMap.get(tableId));
				if (stb.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncTableObject(stb);
				}
			}
		}

		Set<RelationalObject> relObjectList = relQueryObject.getRelObjectList();
		if (relObjectList != null) {

			Iterator<RelationalObject> itr = relObjectList.iterator();
			while (itr.hasNext()) {
				RelationalObject tempRelObject = itr.next();
				SyncRelObject syncRelObject = getSyncRelObject(tempRelObject.getSyncOrder(), false, false, userAdapter, tempRelObject, adminAdapter, tableModDetailsMap);
				if (syncRelObject.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncRelObject(syncRelObject);
				}
			}

		}

		Set<List<Long>> cyclicList = relQueryObject.getCyclicList();
		if (cyclicList != null) {
			Iterator<List<Long>> itr = cyclicList.iterator();
			while (itr.hasNext()) {
				List<Long> tempRelCyclic = itr.next();
				SyncRelObject syncRelObject = getSyncRelObject(tempRelCyclic, false, true, userAdapter, null, adminAdapter, tableModDetailsMap);
				if (syncRelObject.getSyncSubType() != 0) {
					syncQueryTableObject.addSyncRelObject(syncRelObject);
				}
			}
		}

		LinkedHashSet<Long> queryTableList = relQueryObject.getQueryTableList();
		if (queryTableList != null) {
			Iterator<Long> itr = queryTableList.iterator();
			while (itr.hasNext()) {
				long tableId = itr.next();
				syncQueryTableObject.addQueryTable(tableId);
			}
		}

	}

	/**
	 * Returns null when the input is null or, once trimmed, equals splitString; splitting itself
	 * always uses a comma. Entries must be bare digits: "12,40" gives [12, 40], while "12, 40"
	 * throws NumberFormatException.
	 */
	public static List<Long> getTableListFromString(String tableListString, String splitString) {
		if (tableListString != null && !tableListString.trim().equals(splitString)) {
			String[] tableArray = tableListString.split(",");
			List<Long> tableList = new ArrayList<Long>();

			for (int i = 0; i < tableArray.length; i++) {
				tableList.add(Long.parseLong(tableArray[i]));
			}

			return tableList;
		}
		return null;
	}

	/**
	 * For a non-cyclic object, lists the sync order followed by the flat tables; for a cyclic one,
	 * lists the object's table ids.
	 */
	public static List<Long> getRelationalDependingTablesList(SyncRelObject syncRelObject) {
		List<Long> dependingTableList = new ArrayList<Long>();

		//For physically related tableList
		if (!syncRelObject.isCyclic) {
			if (syncRelObject.relObject.getSyncOrder() != null && !syncRelObject.relObject.getSyncOrder().isEmpty()) {
				dependingTableList.addAll(syncRelObject.relObject.getSyncOrder());
			}

			//For non-physically related tableList
			if (syncRelObject.relObject.getFlatTableList() != null && !syncRelObject.relObject.getFlatTableList().isEmpty()) {
				dependingTableList.addAll(syncRelObject.relObject.getFlatTableList());
			}
		} else { //For physically cyclic related tableList

			dependingTableList.addAll(syncRelObject.tableIds);
		}

		return dependingTableList;
	}

	/**
	 * Walks query-table dependants level by level. Each round queries the children of the current
	 * frontier, adds them to the result and removes their parents, so only the deepest dependants
	 * remain. Example: base {1}, then row (10,1), then row (20,10), then no rows gives [20].
	 */
	public static List<Long> getDependentQueryTablesListForRelatedTablesSync(Set<Long> baseTableIdsSet, Adapter userAdapter) throws Exception {
		List<Long> dependentQueryTablesList = new ArrayList<Long>();
		Set<Long> dependentQueryTablesSet = new HashSet<Long>();

		while (baseTableIdsSet != null && !baseTableIdsSet.isEmpty()) {
			String query = QueryUtil.getSQLString("GetRelatedTablesQueryDependentList", new Object[][] { { "TABLEIDS", baseTableIdsSet.toArray() } });
			List<Object[]> tempResultList = SQLQueryAPI.getAsListOfArray(query, userAdapter);

			// The frontier is replaced before the rows are read, so a round with no rows leaves it
			// empty and ends the loop.
			baseTableIdsSet = new HashSet<Long>();
			if (tempResultList != null && !tempResultList.isEmpty()) {
				for (Object[] tableArr : tempResultList) {
					long childTableId = Long.parseLong(tableArr[0].toString());
					long parentTableId = Long.parseLong(tableArr[1].toString());

					if (dependentQueryTablesSet.contains(parentTableId)) {
						dependentQueryTablesSet.remove(parentTableId);
					}

					dependentQueryTablesSet.add(childTableId);
					baseTableIdsSet.add(childTableId);
				}
			}
		}

		if (dependentQueryTablesSet != null && !dependentQueryTablesSet.isEmpty()) {
			dependentQueryTablesList.addAll(dependentQueryTablesSet);
		}

		return dependentQueryTablesList;
	}
}
