/*
 * Decides whether a database's columnar copy is current and whether query tables should be
 * materialized, with lookups against the user's row store, the admin store and the columnar
 * server. The sync checks compare modification times with recorded sync times or across two grids.
 * The materialization checks first try explicit configuration, then the auto rules in order:
 * first-level limits, then the order-by, limit and union clause lists, then whether the tables
 * already exist as materialized tables. `ChangeDataController.materializedViewInfoMap` is shared
 * state: it caches each query table's type under its id and keeps sync times of failed views under
 * "<id>_created_time" keys. Several helpers build quoted "'t_<id>'" lists and count matching
 * tables.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.exception.DBRemovedException;
import com.zoho.columnardb.sync.exception.DBSyncInterruptedException;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(SyncUtil.class.getName());
	
	/**
	 * Synced means the sync time recorded for this instance is at least the later of the DB's own
	 * modification time and its newest object modification time. Example: DB time 100 and newest
	 * object 150 give 150, so a sync time of 160 returns true and 120 returns false.
	 */
	public static boolean isDBSynced(long dbId, DBServerIpCred userRowStoreCred) throws Exception {
		boolean syncStatus = false;
		 RptSlaveAdapter userAdapter = new RptSlaveAdapter(userRowStoreCred);
		 Object DBModTimeObj = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetDBModTime", new Object [][]{{"DBID",dbId}}), userAdapter);
		 // A missing DB modification time means the DB is gone from the user's store, so this
		 // throws instead of reporting it as unsynced.
		 if(DBModTimeObj == null){
			 throw new DBRemovedException("DB Removed Exception : Configuration Mismatch", "DB ("+dbId+") is not found from ZDBDatabase as it may be deleted so pls remove this DB from VectorwiseDB Alone Configuraiton");
		 }
		 long DBModTime = (long) DBModTimeObj;
		 // No object modification time leaves the DB time as the value to compare.
		 Object LastModTimeObj = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetMaxObjModTime", new Object [][]{{"DBID",dbId}}), userAdapter);
		 if(LastModTimeObj != null){
			 long lastObjModTime  = (long) LastModTimeObj;
			 DBModTime = DBModTime > lastObjModTime ? DBModTime : lastObjModTime;
		 } 
		 // The sync time comes from the admin store, not the user's store, and is keyed by this
		 // controller's instance id. Other instances have their own records.
		 Object syncTime = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetDBSyncTime", new Object [][]{{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID}}), new RptSlaveAdapter(ChangeDataController.adminCredential));
		 if(syncTime != null && Long.parseLong(syncTime.toString()) >= DBModTime){
			 log("DB Synced so returning");
			 syncStatus = true;
		 }
		return syncStatus;
	}
	
	/**
	 * Runs the same metadata query on both grids and compares the first row of each. Column 0 is
	 * the DDL modification time and column 1 the data modification time.
	 */
	public static boolean isAllDataGridsSynced(long dbId, DBServerIpCred userRowStoreCred, DBServerIpCred userRowStoreCredOtherGrid) throws Exception {
		boolean gridSyncStatus = false;
		RptSlaveAdapter userAdapter = new RptSlaveAdapter(userRowStoreCred);
		RptSlaveAdapter userAdapterOtherGrid = new RptSlaveAdapter(userRowStoreCredOtherGrid);
		String metaQuery = QueryUtil.getSQLString("GetDBAllModTime", new Object [][]{{"DBID",dbId}});
		List<Object[]> mainGridDBMetaInfoArr = SQLQueryAPI.getAsListOfArray(metaQuery , userAdapter);
		List<Object[]> otherGridDBMetaInfoArr = SQLQueryAPI.getAsListOfArray(metaQuery , userAdapterOtherGrid);
		
		// A missing or empty result from either grid, or a null first row, leaves the result
		// false.
		if(mainGridDBMetaInfoArr != null && !mainGridDBMetaInfoArr.isEmpty() && mainGridDBMetaInfoArr.get(0) != null && otherGridDBMetaInfoArr != null && !otherGridDBMetaInfoArr.isEmpty() && otherGridDBMetaInfoArr.get(0) != null)
		{
			long mainGridDDLModTime = (Long)mainGridDBMetaInfoArr.get(0)[0];
			long mainGridDataModTime = (Long)mainGridDBMetaInfoArr.get(0)[1];
			
			long otherGridDDLModTime = (Long)otherGridDBMetaInfoArr.get(0)[0];
			long otherGridDataModTime = (Long)otherGridDBMetaInfoArr.get(0)[1];
			
			// Both times must match exactly. Example: equal DDL times with data times 500 and 501
			// count as out of sync.
			if (mainGridDDLModTime == otherGridDDLModTime && mainGridDataModTime == otherGridDataModTime) {
				gridSyncStatus = true;
				log("Both Data GRIDs are in SYNC");
			}
				
		}
		
		return gridSyncStatus;
	}

	/**
	 * Returns a two-element array: [0] says whether to materialize and [1] whether fallback is
	 * allowed. Fallback is true only when explicit configuration chose materialization, never when
	 * an auto rule did.
	 */
	public static boolean[] isMaterializedQueryTable(DBObject dbObject, List<Long> queryTableList, long dbId, long zuId) {
		boolean isMaterializeQueryTable = false;
		boolean isFallbackAllow = false;
		if(ChangeDataController.isMaterializationNeeded)
		{//checking if explicit configuration is there for a query table required to be store as materialized query table
			isMaterializeQueryTable = SyncConfigurationUtil.hasToMaterializeQueryTable(queryTableList, dbId, zuId);
			isFallbackAllow = isMaterializeQueryTable;
		}
		// Auto rules run only when explicit configuration did not already decide, in this order:
		// first-level limits, then clause lists starting from the order-by type, then existing
		// materialized tables.
		if(!isMaterializeQueryTable && ChangeDataController.isAutoMaterializationAllowed) {
			isMaterializeQueryTable = isFirstLevelQueryTableWithAllowedLimit(dbObject.getFirstLevelQueryTableMap(), queryTableList, dbObject.getQueryTableLevelMap(), dbId, zuId);
			if(!isMaterializeQueryTable) {
				try {
					isMaterializeQueryTable = Boolean.parseBoolean(isOrderByOrLimitOrUnionClauseQueryTable(dbObject, queryTableList, dbId, zuId, SyncConstants.AUTO_MATERIALIZE_ORDERBY)[0].toString());
				} catch (Exception e) {
					// A failure in the clause check counts as not materializing, so the last rule
					// still gets a chance.
					isMaterializeQueryTable = false;
				}

				if(!isMaterializeQueryTable) {
					isMaterializeQueryTable = isQueryTableListHasMaterializedViews(queryTableList);
				}
			}
		}

		return new boolean[] {isMaterializeQueryTable, isFallbackAllow};
	}

	/**
	 * True when any listed query table is first-level, is not excluded (or already exists as a
	 * materialized table), involves at most the allowed number of tables, and sits strictly below
	 * the configured level. Example: with a limit of 5 tables and max level 3, a table using 4
	 * tables at level 2 qualifies, but the same table at level 3 does not.
	 */
	public static boolean isFirstLevelQueryTableWithAllowedLimit(Map<Long, Long> queryTableFirstLevelMap, List<Long> queryTableList, Map<Long, Integer> queryTableLevelMap, long dbId, long zuId) {
		boolean isMaterializeQueryTable = false;
		boolean isQTIncludedForMaterialization = SyncConfigurationUtil.isQTIncludedForAutoMaterialization(dbId, zuId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet, SyncConfigurationUtil.firstLevelQTMaterializationConfigurationMap);
		boolean isQTExcludedForMaterialization = SyncConfigurationUtil.isQTExcludedForAutoMaterialization(dbId, zuId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet, SyncConfigurationUtil.firstLevelQTMaterializationConfigurationMap);
		// The DB- or user-level exclusion always wins. Inclusion only matters when first-level
		// materialization is globally off. Empty or null inputs return false.
		if((!ChangeDataController.isFirstLevelQTMaterializationAllowed && !isQTIncludedForMaterialization) || isQTExcludedForMaterialization || queryTableList == null || queryTableList.isEmpty() || queryTableFirstLevelMap == null || queryTableFirstLevelMap.isEmpty()) {
			return isMaterializeQueryTable;
		}
		int maxAllowedTablesCount = SyncConfigurationUtil.getMaxTableCountForAutoMaterialization(dbId, zuId);
		int maxLevelConfigured = SyncConfigurationUtil.getMaxLevelConfiguredForAutoMaterialization(dbId, zuId);
		int involvedTablesCount;
		int queryTableLevel;
		for (Long queryTableId : queryTableList) {
			if(queryTableId != null) {
				if(queryTableFirstLevelMap.containsKey(queryTableId))
				{//first level QT's map
					// A table excluded by id is still allowed if its columnar copy is already a
					// materialized table rather than a view.
					if(!SyncConfigurationUtil.isQTExcludedForAutoMaterialization(queryTableId, SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet) ||
					isQueryTableAsMaterializedView(queryTableId, true))
					{
						involvedTablesCount = queryTableFirstLevelMap.get(queryTableId).intValue();
						queryTableLevel = queryTableLevelMap.get(queryTableId).intValue();
						// The first qualifying table ends the loop, since one match is enough.
						if(involvedTablesCount <= maxAllowedTablesCount && queryTableLevel < maxLevelConfigured)
						{
							isMaterializeQueryTable = true;
							break;
						}
					}
				}
			}
				
		}
		return isMaterializeQueryTable;
	}

	/**
	 * Shared by the order-by, limit and union checks, which pass their own clause list, exclusion
	 * set, inclusion map and global switch. Returns true if any listed query table appears in the
	 * clause list.
	 */
	public static boolean isOrderByOrLimitClauseQueryTable(List<Long> orderByOrLimitClauseQueryTableList, List<Long> queryTableList, long dbId, long zuId, Set excludedSet, Map includedMap, boolean isOrderByOrLimitClauseQTMaterializationAllowed) {
		boolean isMaterializeQueryTable = false;
		boolean isQTIncludedForMaterialization = SyncConfigurationUtil.isQTIncludedForAutoMaterialization(dbId, zuId, excludedSet, includedMap);
		boolean isQTExcludedForMaterialization = SyncConfigurationUtil.isQTExcludedForAutoMaterialization(dbId, zuId, excludedSet, includedMap);
		// The rules match the first-level check: exclusion wins, and inclusion overrides a
		// disabled global switch. Empty inputs give false.
		if((!isOrderByOrLimitClauseQTMaterializationAllowed && !isQTIncludedForMaterialization) || isQTExcludedForMaterialization || queryTableList == null || queryTableList.isEmpty() || orderByOrLimitClauseQueryTableList == null || orderByOrLimitClauseQueryTableList.isEmpty()) {
			return isMaterializeQueryTable;
		}
		for (Long queryTableId : queryTableList) {
			if(queryTableId != null && orderByOrLimitClauseQueryTableList.contains(queryTableId))
			{
				isMaterializeQueryTable = true;
				break;
			}
		}

		return isMaterializeQueryTable;
	}

	/**
	 * Returns [matched, type] for the first clause type that matches, starting at
	 * `materializationType`. On no match it recurses with the type number plus one. The chain ends
	 * when the number is none of the three known types, which gives [false, -1].
	 */
	public static Object[] isOrderByOrLimitOrUnionClauseQueryTable(DBObject dbObject, List<Long> queryTableList, long dbId, long zuId, int materializationType) throws Exception {
		Object[] resultArr = null;
        boolean isQueryTableMaterialize = false;
        if(materializationType == SyncConstants.AUTO_MATERIALIZE_ORDERBY) {
            List<Long> orderByClauseQueryTableList = dbObject.getOrderByClauseQueryTableList();
            isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(orderByClauseQueryTableList, queryTableList, dbId, zuId, SyncConfigurationUtil.orderByQTMaterializationExcludedSet, SyncConfigurationUtil.orderByQTMaterializationConfigurationMap, ChangeDataController.isOrderByClauseQTMaterializationAllowed);
            resultArr = new Object[]{isQueryTableMaterialize, SyncConstants.AUTO_MATERIALIZE_ORDERBY};
        } else if(materializationType == SyncConstants.AUTO_MATERIALIZE_LIMIT) {
            List<Long> limitClauseQueryTableList = dbObject.getLimitClauseQueryTableList();
            isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(limitClauseQueryTableList, queryTableList, dbId, zuId, SyncConfigurationUtil.limitQTMaterializationExcludedSet, SyncConfigurationUtil.limitQTMaterializationConfigurationMap, ChangeDataController.isLimitClauseQTMaterializationAllowed);
            resultArr = new Object[]{isQueryTableMaterialize, SyncConstants.AUTO_MATERIALIZE_LIMIT};
        } else if(materializationType == SyncConstants.AUTO_MATERIALIZE_UNION) {
            List<Long> unionClauseQueryTableList = dbObject.getUnionClauseQueryTableList();
            isQueryTableMaterialize = isOrderByOrLimitClauseQueryTable(unionClauseQueryTableList, queryTableList, dbId, zuId, SyncConfigurationUtil.unionQTMaterializationExcludedSet, SyncConfigurationUtil.unionQTMaterializationConfigurationMap, ChangeDataController.isUnionClauseQTMaterializationAllowed);
            resultArr = new Object[]{isQueryTableMaterialize, SyncConstants.AUTO_MATERIALIZE_UNION};
        } else {
            // Reached when the type number matches none of the three known constants. It stops the
            // recursion and reports type -1.
            return new Object[]{isQueryTableMaterialize, -1};
        }

        if(isQueryTableMaterialize) {
            return resultArr;
        }
        else {
            return isOrderByOrLimitOrUnionClauseQueryTable(dbObject, queryTableList, dbId, zuId, materializationType + 1);
        }
	}

	public static void throwExceptionIfSchedulerStopped(boolean isSchedulerSync, String cause) throws Exception {
		boolean isSchedulerNeeded = Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		if(isSchedulerSync && !isSchedulerNeeded) {
			throw new DBSyncInterruptedException("DB SYNC Interrupted Exception", cause);
		}
	}

	/**
	 * Resolves whether one query table should be materialized. Returns either a plain Boolean or
	 * the array [configured, isLimitClause, killTime, isAutoMaterialization], depending on
	 * `isBoolReturn`. A configured level of -1 means no explicit setting, and an auto rule then
	 * forces the level to 0.
	 */
	public static Object isQueryTableConfiguredForMateriaization(long tableId, long dbId, long zuId, Map<Long, Integer> queryTableLevelMap, boolean isBoolReturn, DBObject dbObject) throws Exception {
		boolean isQueryTableConfigured = false;
            int configuredQueryKillTime = SyncConfigurationUtil.getQueryTableKillTime(tableId, dbId, zuId);
            int queryTableConfiguredMaterializationLevel = SyncConfigurationUtil.getMaximumAllowedMaterializationLevel(tableId, dbId, zuId);
            // A missing map or entry gives level -1, which can only pass the later check when the
            // configured level is 0.
            int queryTableLevel = queryTableLevelMap == null ? -1 : queryTableLevelMap.get(tableId) == null ? -1 : queryTableLevelMap.get(tableId).intValue();
        List<Long> queryTableList = new ArrayList<Long>();
        queryTableList.add(tableId);
        
        // The limit-clause flag is computed for the single table whatever path follows, and is
        // only returned in the array form.
        boolean isLimitClauseQueryTable = isOrderByOrLimitClauseQueryTable(dbObject.getLimitClauseQueryTableList(), queryTableList, dbId, zuId, SyncConfigurationUtil.limitQTMaterializationExcludedSet, SyncConfigurationUtil.limitQTMaterializationConfigurationMap, ChangeDataController.isLimitClauseQTMaterializationAllowed);

		boolean isQTAutoMaterialization = false;
        if(queryTableConfiguredMaterializationLevel == -1) { // check if qt required for materialization if its not configured explicitly
			boolean isQueryTableMaterialize = false;
			int materializationType = 0;
            Map<Long, Long> firstLevelQueryTableMap = dbObject.getFirstLevelQueryTableMap();

            isQueryTableMaterialize  = isFirstLevelQueryTableWithAllowedLimit(firstLevelQueryTableMap, queryTableList, queryTableLevelMap, dbId, zuId);
            materializationType = SyncConstants.AUTO_MATERIALIZE_LEVEL;

            if(!isQueryTableMaterialize) {
                Object[] resultArr = SyncUtil.isOrderByOrLimitOrUnionClauseQueryTable(dbObject, queryTableList, dbId, zuId, SyncConstants.AUTO_MATERIALIZE_ORDERBY);
                isQueryTableMaterialize = Boolean.parseBoolean(resultArr[0].toString());
                // The type reported by the clause chain selects the auto kill time below. It is -1
                // when no clause matched, but then it is not used.
                materializationType = Integer.parseInt(resultArr[1].toString());
            } 
            
            if(isQueryTableMaterialize) {
                queryTableConfiguredMaterializationLevel = 0;
                // An auto-chosen table takes the kill time for its materialization type in place
                // of the per-table value read earlier.
                configuredQueryKillTime = SyncConfigurationUtil.getQueryTableKillTime(dbId, zuId, materializationType);
                isQTAutoMaterialization = true;
            }
        }
        // Level 0 means materialize regardless of depth. Otherwise the table's level must be known
        // and strictly below the configured level. Example: configured level 3 passes a table at
        // level 2, but not one at level 3 or an unknown level.
        if((queryTableConfiguredMaterializationLevel == 0 || (queryTableLevel != -1 && queryTableLevel < queryTableConfiguredMaterializationLevel )))
		{
			isQueryTableConfigured = true;
		}

        if(isBoolReturn) {
            return isQueryTableConfigured;
        } else {
            return new Object[]{isQueryTableConfigured, isLimitClauseQueryTable, configuredQueryKillTime, isQTAutoMaterialization};
        }
	}

	/**
	 * Builds "'t_<id>',..." for all ids and asks the columnar server for a matching materialized
	 * table. A null result means none. An empty or null list, or any exception (which is logged),
	 * leaves the result true.
	 */
	public static boolean isQueryTableListHasMaterializedViews(List<Long> queryTableList) {
		boolean hasMaterializedViews = true;
		try {
			if(queryTableList != null && !queryTableList.isEmpty()) {
				StringBuilder buff = new StringBuilder();
				String tableIds = "";
				for (Long tableId : queryTableList) {
					buff.append("'t_").append(tableId).append("',");
				}
				// Strips the trailing comma. Example: ids 7 and 9 give "'t_7','t_9'".
				if(buff.toString().endsWith(",")) {
					tableIds = buff.toString().substring(0, buff.toString().length()-1);
				}
				// The engine flag picks the query variant, and on-premise builds use the
				// configured columnar database as the schema instead of "public".
				String queryName = ChangeDataController.isVectorwiseEngine ? "GetMaterializedQueryTableCount" : "GetMaterializedQueryTableCount_pgsql";
				String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
				String query = QueryUtil.getSQLString(queryName, new Object [][]{{"TABLEIDS",tableIds}, {"SCHEMANAME",schemaName}});
				
				Object tableTypeObj = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
	  			if(tableTypeObj == null) {
					hasMaterializedViews = false;
				} 
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching materialization config info", e);
		}
		return hasMaterializedViews;
	}

	/**
	 * Convenience form that passes false for the second argument.
	 */
	public static boolean isQueryTableAsMaterializedView(long tableId) {
		return isQueryTableAsMaterializedView(tableId, false);
	}
	
	/**
	 * Defaults to true (materialized table) and returns false only when the type is known to be a
	 * view. Types are cached in `materializedViewInfoMap` under the table id, so the server is
	 * queried once per table.
	 */
	public static boolean isQueryTableAsMaterializedView(long tableId, boolean isDBCheckNeeded) {
		boolean isMaterializedView = true;
		try {
			// A cached entry is either "View" or "Table". Only "View" turns the result false.
			if(ChangeDataController.materializedViewInfoMap.containsKey(tableId)) {
				String type = ChangeDataController.materializedViewInfoMap.get(tableId).toString();
	  			if(type.equalsIgnoreCase("View")) {
					isMaterializedView = false;
				} 
			} else {
				String queryName = ChangeDataController.isVectorwiseEngine ? "GetQueryTableType" : "GetQueryTableType_pgsql";
				String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
				String query = QueryUtil.getSQLString(queryName, new Object [][]{{"TABLEID",tableId}, {"SCHEMANAME",schemaName}});
				
				String type = "Table";
				Object tableTypeObj = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
	  			// A null lookup caches nothing and keeps the default true, so the next call
	  			// queries again.
	  			if(tableTypeObj != null) {
	  				String tableType = tableTypeObj.toString();
	  				// Both the short "V" and the full "VIEW" type codes are treated as views and
	  				// cached as "View".
	  				if(tableType.equalsIgnoreCase("V") || tableType.equalsIgnoreCase("VIEW")) {
						isMaterializedView = false;
						type = "View";
					} 
					ChangeDataController.materializedViewInfoMap.put(tableId, type);
				}
			}
			
		} catch (Exception e) {
			// A failure is logged and the default true is returned.
			log("Exception while retrieving info of materialized query table or not"+tableId);
		}
		return isMaterializedView;
	}

	/**
	 * Acts only in new query table mode for a materializing sync. For each query table configured
	 * for materialization whose columnar copy is a view, it stores that table's last sync time
	 * under "<id>_created_time" in the shared map.
	 */
	public static void updateMaterializedViewsFailed(SyncDBObject syncDBObject, DBObject dbObject) throws Exception {
		if(ChangeDataController.isNewQueryTableMode && syncDBObject.isMaterialize ) {
			List<Long> queryTableList = syncDBObject.syncQueryTableObject.getQueryTableList();
			if(queryTableList != null) {
				for (Long queryTableId : queryTableList) {
					if((boolean) isQueryTableConfiguredForMateriaization(queryTableId, syncDBObject.dbId, syncDBObject.zuId, syncDBObject.syncQueryTableObject.getRelQueryObject().getDependentQueryTableLevelMap(), true, dbObject)){
						if(!SyncUtil.isQueryTableAsMaterializedView(queryTableId, true)) {
							TableModDetails tmd = syncDBObject.syncQueryTableObject.getTableModDetailsMap().get(queryTableId);
							if(tmd != null){
								// The string key keeps these entries apart from the per-id type
								// entries in the same map. `getFailedMaterializedViewSyncTime`
								// reads them back.
								ChangeDataController.materializedViewInfoMap.put(""+queryTableId+"_created_time",tmd.getLastSyncTime());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when no time was recorded for the table. The stored value is expected to be a
	 * Long, since it is cast on read.
	 */
	public static long getFailedMaterializedViewSyncTime(long tableId) {
		long syncTime = 0;
		if(ChangeDataController.materializedViewInfoMap.containsKey(""+tableId+"_created_time")){
			syncTime = (long) ChangeDataController.materializedViewInfoMap.get(""+tableId+"_created_time");
		}
		return syncTime;
	}

	/**
	 * Null or empty input returns true without querying. Otherwise the ids are joined as
	 * "'t_7','t_9'" and the table count found must equal the list size.
	 */
	public static boolean isQueryTablesExist(List<Long> queryTableList) {
		boolean isQueryTableExistsInSystem = true;
		if(queryTableList != null && !queryTableList.isEmpty()) {
			String tableNames = "";
			for (Long tableId : queryTableList) {
				tableNames += "'t_"+tableId+"',";
			}
			if(!tableNames.isEmpty() && tableNames.endsWith(",")) {
				tableNames = tableNames.substring(0,tableNames.length()-1);
			}
			isQueryTableExistsInSystem = SyncUtil.isQueryTableExists(tableNames, queryTableList.size());
		}
		return isQueryTableExistsInSystem;
	}

	/**
	 * Returns true without querying when the "coldb.query.check.needed" system property is false
	 * or the name list is empty. A null count, a different count, or any exception gives false.
	 */
	public static boolean isQueryTableExists(String tableName, int noOfQueryTables) {
		boolean isQueryTableExistsInSystem = true;
		boolean isCheckNeeded = Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "true" ));
		if(isCheckNeeded && !tableName.isEmpty()) {
			try {
				String schemaName = "public";
				if(ChangeDataController.isOnPremiseBuild)
				{
					schemaName = ChangeDataController.colDBDatabase;
				}
				String queryName = ChangeDataController.isVectorwiseEngine ? "IsQTExists" : "IsQTExists_pgsql";
				String query = QueryUtil.getSQLString(queryName, new Object [][]{{"TABLENAMES",tableName}, {"SCHEMANAME",schemaName}});
				
				Object result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				// Example: two names with a count of 1 gives false, as does a missing result.
				if(result == null || noOfQueryTables != Integer.parseInt(result.toString())) {
					isQueryTableExistsInSystem = false;
				}
			} catch (Exception e) {
				isQueryTableExistsInSystem = false;
			}
			log("tablelists = "+tableName+"; result :"+isQueryTableExistsInSystem);

		}
		return isQueryTableExistsInSystem;
	}

	/**
	 * The enabled-users setting is a string of "#<id>#" tokens matched against either the user id
	 * or the DB id, or exactly "*" for everyone. Example: "#12##42#" enables user 42 or DB 12. An
	 * empty string disables it for all.
	 */
	public static boolean isNewSyncModeEnabled(long zuId, long dbId) {
		boolean isNewSyncMode =false;
		if(!ChangeDataController.newSyncModeEnabledUsers.isEmpty() && (ChangeDataController.newSyncModeEnabledUsers.contains("#"+zuId+"#") || ChangeDataController.newSyncModeEnabledUsers.contains("#"+dbId+"#") || ChangeDataController.newSyncModeEnabledUsers.equals("*"))) {
			isNewSyncMode = true;
		}
		return isNewSyncMode;
	}

	/**
	 * Uses the same "#<id>#" or "*" matching as `isNewSyncModeEnabled`, against its own setting.
	 */
	public static boolean isDeleteInsertRowsBeforeCombineEnabled(long zuId, long dbId) {
		boolean isDeleteInsertRows =false;
		if(!ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.isEmpty() && (ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.contains("#"+zuId+"#") || ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.contains("#"+dbId+"#") || ChangeDataController.deleteInsertRowsBeforeCombineEnabledUsers.equals("*"))) {
			isDeleteInsertRows = true;
		}
		return isDeleteInsertRows;
	}
	
	/**
	 * Returns the configured extra size only on the `isPostgresEngine` engine, and only for ids
	 * listed as "#<id>#". The "*" wildcard is not matched here, and a null setting gives 0.
	 */
	public static int getExtraVarcharSize(long zuId,long dbId)
	{
		int extraVarcharSize = 0;
		if(ChangeDataController.isPostgresEngine && ChangeDataController.extraVarcharSizeEnabledUsers != null && !ChangeDataController.extraVarcharSizeEnabledUsers.isEmpty() && (ChangeDataController.extraVarcharSizeEnabledUsers.contains("#"+zuId+"#") || ChangeDataController.extraVarcharSizeEnabledUsers.contains("#"+dbId+"#")))
		{
			extraVarcharSize = extraVarcharSize + ChangeDataController.extraVarcharSize;
		}
		return extraVarcharSize;
	}
	
	/**
	 * Writes the key/value pair to the admin store's property table with node id 0. Failures are
	 * logged and swallowed, so callers cannot tell whether the write happened.
	 */
	public static void updateRedisCacheClearFlag(String key, String value) {
		try {
			String query = QueryUtil.getSQLString("InsertIntoColDBProperty", new Object[][]{{"KEY",key},{"VALUE",value}, {"NODEID",0L}}, true);
			SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
		}
		catch(Exception e) {
			log("exception while updating redis cache clear flag");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the properties with result column 1 as the key and column 2 as the value. On failure
	 * the map is returned with whatever was read, possibly empty.
	 */
	public static HashMap<String, String> getColDBRedisRelProps() {
		HashMap<String, String> map = new HashMap<>();
		try {
			String query = QueryUtil.getSQLString("GetColDBRedisProperties");
			SQLQueryAPI.getAsHashmap(query, map, 1, 2, false, new RptSlaveAdapter(ChangeDataController.adminCredential));
		}
		catch(Exception e) {
			log("exception while getting redis cache clear flag");
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Reuses the materialized table count query with the lowercased name as a single quoted entry.
	 * A null result or any exception gives false, and each result is logged.
	 */
	public static boolean isTableExists(String tableName) {
		 boolean isTableExistsInSystem = true;
		 try {
			String queryName = ChangeDataController.isVectorwiseEngine ? "GetMaterializedQueryTableCount" : "GetMaterializedQueryTableCount_pgsql";
			String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
            String query = QueryUtil.getSQLString(queryName, new Object [][]{{"TABLEIDS","'"+tableName.toLowerCase()+"'"}, {"SCHEMANAME",schemaName}});
            Object tableTypeObj = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred
            ));
            if(tableTypeObj == null) {
                isTableExistsInSystem = false;
            } 
         } catch (Exception e) {
			isTableExistsInSystem = false;
		 }
		 LOGGER.log(Level.INFO, "tablename = {0}  result : {1}", new Object[]{tableName,isTableExistsInSystem});
		 return isTableExistsInSystem;
	}

	/**
	 * Logs at INFO. `msg` must not be null, since `toString` is called on it.
	 */
	private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
