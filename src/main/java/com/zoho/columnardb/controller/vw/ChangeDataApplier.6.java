package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private ColStoreTransAdapter colStoreTransAdapter;
    private ReUseRptSlaveAdapter adminAdapter;
    private RowStoreTransAdapter rowStoreUserTransAdapter;
    private RowStoreTransAdapter rowStoreAdminTransAdapter;
    private long zuId;
    private long dbId;
    private boolean isDMLForcedSync = false;

    /**
     * Returns {index of last "order by", index of the last "nulls first" or "nulls last" after it,
     * length of that phrase}. Matching ignores case. With no such phrase, the index is -1 and the
     * length is 11. Example: "select a from t order by a nulls last" gives {16, 27, 10}.
     */
    public static int[] getAllIndexes(String createTableSearchString) {
        String searchStringOrderBy = "order by";
        String searchStringNullsFirst = "nulls first";
        String searchStringNullsLast = "nulls last";

        int startIndex = -1, endIndex = -1;
        int lengthNullsFirst = searchStringNullsFirst.length();
        int lengthNullsLast = searchStringNullsLast.length();
        int length = lengthNullsFirst;
        startIndex = createTableSearchString.toLowerCase().lastIndexOf(searchStringOrderBy);

        int endIndexNullsFirst = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsFirst);
        int endIndexNullsLast = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsLast);

        // It should not be case sensitive
        int[] resultArr = {startIndex, endIndex, length};

        // When both phrases follow "order by", the later one wins. A missing "order by" (-1) lets
        // any occurrence count.
        if ((endIndexNullsFirst != -1 && endIndexNullsLast != -1) && (endIndexNullsFirst > startIndex && endIndexNullsLast > startIndex)) {
            if (endIndexNullsFirst > endIndexNullsLast) {
                endIndex = endIndexNullsFirst;
                length = lengthNullsFirst;
            } else {
                endIndex = endIndexNullsLast;
                length = lengthNullsLast;
            }
        } else if (endIndexNullsFirst != -1 && endIndexNullsFirst > startIndex) {
            endIndex = endIndexNullsFirst;
            length = lengthNullsFirst;
        } else if (endIndexNullsLast != -1 && endIndexNullsLast > startIndex) {
            endIndex = endIndexNullsLast;
            length = lengthNullsLast;
        }

        resultArr = new int[]{startIndex, endIndex, length};

        return resultArr;
    }

    public static String getQueryTableConvQuery(long tableId, Adapter userAdapter) throws Exception {
        String queryName = ChangeDataController.isPostgresBuild && ChangeDataController.isVectorwiseEngine ? "GetQTConvQuery_PGVW" : "GetQTConvQuery";
        String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLEID", tableId}});
        String createTableString = SQLQueryAPI.getFirstValue(query, userAdapter).toString();
        return createTableString;
    }

    public static void creatView(long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter) throws Exception {
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        creatView(tableId, rowStoreUserAdapter, colStoreAdapter, createTableString);
    }

    /**
     * Builds CREATE VIEW T_<tableId> in the column store. Backticks left after conversion become
     * double-quoted identifiers.
     */
    public static void creatView(long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, String createTableString) throws Exception {
        StringBuffer viewString = new StringBuffer("CREATE VIEW T_");

        LOGGER.log(Level.INFO, "Create View T_{0}", tableId);
        createTableString = removeBackTickForCStore(createTableString); //No I18N
        createTableString = getConvertedQuery(createTableString, true, colStoreAdapter);
        viewString.append(tableId).append(" AS ");
        viewString.append(createTableString.replaceAll("`", "\""));
        // Only the masked form of the statement is logged.
        log(getMaskedSQLForLogging(viewString.toString()));

        SQLQueryAPI.executeUpdate(viewString.toString(), colStoreAdapter);
    }

    public void applyParentChanges(long parentId, long childId, List relationColumnList) throws Exception {

        // A null relation list means no statement is run at all.
        if (relationColumnList == null)
            return;

        log("apply parent changes");

        String parentTableName = "t_" + parentId;
        String childTableName = "t_" + childId;

        // Keeps only ids present in the parent's _delete table and absent from its _insert table.
        // An id that was deleted and inserted again in the same batch is not treated as a delete.
        // distinct avoids duplicate ids.
        String parentActualDeleteUpdate = "insert into " + parentTableName + "_delete_alone select distinct del.__ZDBID from " + parentTableName + "_delete del left join " + parentTableName + "_insert ins on del.__ZDBID=ins.__ZDBID where ins.__ZDBID is null";

        log(parentActualDeleteUpdate);
        int rowInserted = SQLQueryAPI.executeUpdate(parentActualDeleteUpdate, colStoreAdapter);
        log(rowInserted);
        int n = relationColumnList.size();
        for (int i = 0; i < n; i++) {
            // Points the relation at the parent's delete_alone table. For example, "t_5.__ZDBID"
            // becomes "t_5_delete_alone.__ZDBID". Every ".__" in the expression is rewritten, not
            // just the first.
            String joinRelation = relationColumnList.get(i).toString().replace(".__", "_delete_alone.__");
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWActualDeleteUpdation", new Object[][]{//No I18N
                    {"TABLENAME", childTableName + "_delete_alone"},//No I18N
                    {"PARENTTABLENAME", parentTableName + "_delete_alone"},//No I18N
                    {"CHILDTABLENAME", childTableName},//No I18N
                    {"JOINNAME", joinRelation}}), colStoreAdapter);//No I18N
        }
    }

    private boolean isCDCForced(List<Long> tableIDs, Map<Long, TableModDetails> ddlModtime) throws Exception {
        Map<Long, Long> cdcUpdationTime = RelationalUtil.getCDCModTime(tableIDs, adminAdapter);
        // A table with no CDC modification time forces CDC.
        if(cdcUpdationTime.size()<tableIDs.size()){
            return true;
        }
        for (int i = 0; i < tableIDs.size(); i++) {
            // CDC is also forced when a table has no DDL details, or when its CDC time is older
            // than its last DDL time.
            if (ddlModtime.get(tableIDs.get(i)) == null || cdcUpdationTime.get(tableIDs.get(i)) < ddlModtime.get(tableIDs.get(i)).getLastDDLModTime()) {
                return true;
            }
        }
        return false;
    }

    public void syncRelationalTables(List<RelationalObject> relObjList, Long dbId, String clusterIp, boolean isSchedulerSync, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
        Iterator<RelationalObject> relObjItr = relObjList.iterator();
        while (relObjItr.hasNext()) {
            RelationalObject relObj = relObjItr.next();
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Relational Table Sync Due to Scheduler Stopped By Flag");
            // These checks sit outside the try, so an exception from them ends the whole loop
            // instead of being recorded against one relation.
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Relational Table Sync due to User Sync Request Waiting In Queue");

            SyncRelObject syncRelObject = null;
            try {
                syncRelObject = RelationalUtil.getSyncRelObject(relObj.getSyncOrder(), false, false, rowStoreUserAdapter, relObj, adminAdapter);
                // Sub type 0 means the relation is already synced, so it is skipped without
                // touching the error list.
                if (syncRelObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO, "Relationship already synced {0} ", RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
                    continue;
                }
                syncRelationalTable(syncRelObject, dbSyncStartTime);
            } catch (Exception e) {
                logOrThrowException(e, "Relational Table List is " + RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString(), true);
                // Failed flat and relational table ids go into errorWhileSyncList so that query
                // tables depending on them are skipped.
                if (relObj.getFlatTableList() != null && !relObj.getFlatTableList().isEmpty()) {
                    errorWhileSyncList.addAll(relObj.getFlatTableList());
                    LOGGER.log(Level.INFO, "Added relational flat tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getFlatTableList().toString());
                }
                if (relObj.getSyncOrder() != null && !relObj.getSyncOrder().isEmpty()) {
                    errorWhileSyncList.addAll(relObj.getSyncOrder());
                    LOGGER.log(Level.INFO, "Added relational tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getSyncOrder().toString());
                }

            }
        }
    }

    /**
     * Always regenerates the sync details first if they are stale.
     */
    public void syncRelationalTable(SyncRelObject syncRelObject, Long dbSyncStartTime) throws Exception {
        syncRelationalTable(syncRelObject, true, dbSyncStartTime);
    }

    /**
     * isRegen set to true refreshes the sync details before syncing when any table has changed
     * since they were read.
     */
    public void syncRelationalTable(SyncRelObject syncRelObject, boolean isRegen, Long dbSyncStartTime) throws Exception {

        if (isRegen) {
            // Reset so that it becomes true only when a changed table is found below.
            isRegen = false;
            List tableIds = syncRelObject.relObject.getSyncOrder();
            if (tableIds != null) {
                //get map
                Set<Long> depSet = new HashSet<>();
                depSet.addAll(tableIds);
                long startTime = System.currentTimeMillis();
                Map<Long, TableModDetails> tableModDetailsMapNew = RelationalUtil.getTableModDetailsMap(depSet, rowStoreUserAdapter, adminAdapter);
                if (tableModDetailsMapNew != null && !tableModDetailsMapNew.isEmpty()) {
                    for (int i = 0; i < tableIds.size(); i++) {
                        long tableId = (long) tableIds.get(i);
                        // A table missing from the old or the new details map can never trigger
                        // regeneration.
                        if (syncRelObject.tableModDetailsMap.get(tableId) == null || tableModDetailsMapNew.get(tableId) == null) {
                            continue;
                        } else {
                            long oldDDLTime = syncRelObject.tableModDetailsMap.get(tableId).getLastDDLModTime();
                            long oldTruncateAddTime = syncRelObject.tableModDetailsMap.get(tableId).getLastTruncateAddTime();
                            long maxTime = oldDDLTime > oldTruncateAddTime ? oldDDLTime : oldTruncateAddTime;
                            long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
                            long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
                            long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime();
                            // A regeneration is needed when a sync happened after the later of the
                            // old DDL and truncate/add times, or when either of those times has
                            // moved forward. Example: old DDL 100, old truncate 120, new sync 130
                            // gives 120 < 130, so regenerate.
                            if (maxTime < newSyncTime) {
                                isRegen = true;
                                break;
                            }
                            if (oldDDLTime < newDDLTime) {
                                isRegen = true;
                                break;
                            }
                            if (oldTruncateAddTime < newTruncateAddTime) {
                                isRegen = true;
                                break;
                            }
                        }
                    }
                }
                if (isRegen) {
                    RelationalUtil.updateSyncRelObject(syncRelObject, 0, rowStoreUserAdapter, adminAdapter);
                    long diff = System.currentTimeMillis() - startTime;
                    LOGGER.log(Level.INFO, "Time taken for regenerating sync details (Relational Table): {0} in millis", diff);

                }
            }
        }

        RelationalObject relObj = syncRelObject.relObject;
        HashMap<Long, Object[]> tableIDCombineArgsMap = new HashMap<>();
        List<Long> tableIDs = relObj.getSyncOrder();
        if (tableIDs != null) {
            Map<Long, Long> ddlModifiedMap = RelationalUtil.getTableModTime(tableIDs, rowStoreUserAdapter);
            boolean isExistSync = true;
            // Sub type 0 skips the incremental sync. Sub types 1 and 2 do a full resync first.
            if (syncRelObject.getSyncSubType() == 0) {
                isExistSync = false;
            }
            // if ddl modified or new table
            if (syncRelObject.getSyncSubType() == 1 || syncRelObject.getSyncSubType() == 2) {
                LOGGER.log(Level.INFO, "New table/ ddl modified so entire resync");
                List<Long> syncTableIds = getTableListForDDLSync(tableIDs, ddlModifiedMap, adminAdapter, relObj.getDependingMap());
                // When no table is picked for DDL sync, all tables are resynced in full and the
                // incremental sync below is skipped.
                if (syncTableIds == null || syncTableIds.isEmpty()) {
                    syncTableIds = tableIDs;
                    isExistSync = false;
                }
                // Computed once for the whole set, so either every table is resynced with forced
                // CDC and its DDL time, or none is.
                boolean isCDCForced = isCDCForced(syncTableIds, syncRelObject.tableModDetailsMap);
                Iterator<Long> itr = syncTableIds.iterator();
                while (itr.hasNext()) {
                    long tableId = itr.next();
                    String tableName = "T_" + tableId;
                    String sql = QueryUtil.getSQLString("DeleteFromSyncTable",//No I18N
                            new Object[][]{{"TABLEID", tableId},//No I18N
                                {"INSTANCEID", ChangeDataController.instanceID}});//No I18N
                    // The table's sync row is deleted before syncNew runs for it.
                    SQLQueryAPI.executeUpdate(sql, adminAdapter);
                    if (isCDCForced) {
                        syncNew(tableName, tableId, dbId, new Object[]{Boolean.TRUE, ddlModifiedMap.get(tableId)}, dbSyncStartTime, false);
                    } else {
                        syncNew(tableName, tableId, dbId, new Object[]{Boolean.FALSE, 0l}, dbSyncStartTime, false);
                    }
                }
            }

            if (isExistSync) {
                HashMap<Long, Long> rowsCountMap = new HashMap<>();
                String syncStartTime = getCurrentTime();

                Iterator<Long> itr = tableIDs.iterator();
                while (itr.hasNext()) {

                    long tableId = itr.next();
                    String tableName = "T_" + tableId;
                    // syncStartTime is taken once before the loop, and the DDL check runs before
                    // each table. A DDL change anywhere in the relation while staging aborts the
                    // sync before any combine query runs.
                    boolean isDDLModified = RelationalUtil.isDDLModified(tableIDs, rowStoreUserAdapter, Long.parseLong(syncStartTime), adminAdapter);
                    if (isDDLModified) {
                        throw new Exception("During Relational tables sync : DDL modification happened");
                    }
                    // The row count before sync is kept for the stats update after combine.
                    long previousRowsCount = (long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
                    Object[] combineArgs = syncExisting(tableName, syncRelObject.tableModDetailsMap.get(tableId).getLastSyncTime(), syncRelObject.tableModDetailsMap.get(tableId).getLastSyncFlag(), tableId, dbSyncStartTime, 2);
                    tableIDCombineArgsMap.put(tableId, combineArgs);
                    rowsCountMap.put(tableId, previousRowsCount);
                }

                List<Object[]> parentChangesList = relObj.getParentChildChangesList();
                Iterator<Object[]> parentChangesitr = parentChangesList.iterator();
                while (parentChangesitr.hasNext()) {
                    Object[] obj = parentChangesitr.next();
                    long parentID = (long) obj[0]; //parentId;
                    long childID = (long) obj[1]; //childId;
                    List<String> relationalColumns = (List<String>) obj[2];
                    if (relationalColumns != null && !relationalColumns.isEmpty()) {

                        // Parent changes are applied only after every table in the sync order has
                        // gone through syncExisting. They must be applied before the combine
                        // queries are built below.
                        applyParentChanges(parentID, childID, relationalColumns);
                    }

                }
                int count = 0;
                // This map is a HashMap, so combine, reset-mark and sync-table queries are built
                // in hash order of table id, not in the relation's sync order.
                Iterator<Long> tableIDItr = tableIDCombineArgsMap.keySet().iterator();
                List<String> resetOldMarkQuery = new ArrayList<>();
                List<String> syncUpdateQuery = new ArrayList<>();
                StringBuffer combineQuery = new StringBuffer();
                List<String> combineQueryList = new ArrayList<>();
                while (tableIDItr.hasNext()) {
                    count++;
                    String[] updateQueries = updateColDBBaseTable(tableIDCombineArgsMap.get(tableIDItr.next()), true);
                    // Slot 0 is the combine query, slot 1 the reset-mark query and slot 2 the
                    // sync-table update.
                    boolean updateQueryFound = updateQueries[0] != null && !updateQueries[0].isEmpty() ? true : false;
                    if (count == 1 && updateQueryFound) {
                        combineQuery.append(updateQueries[0]);
                        combineQueryList.add(updateQueries[0]);
                    } else if (updateQueryFound) {
                        if (combineQuery.length() != 0) {
                            combineQuery.append(",");
                        }
                        combineQuery.append(updateQueries[0]);
                        combineQueryList.add(updateQueries[0]);
                    }
                    if (updateQueries[1] != null && !updateQueries[1].isEmpty()) {
                        resetOldMarkQuery.add(updateQueries[1]);
                    }
                    syncUpdateQuery.add(updateQueries[2]);
                }
                if (!combineQuery.toString().isEmpty()) {

                    if (ChangeDataController.isVectorwiseEngine) {
                        String combineQueryStr = combineQuery.toString();
                        List<String> combineList = combineQueryList;
                        // All combine queries run in one column-store transaction, so either every
                        // table in the relation gets its changes or none does.
                        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                            public Object execute(Object inputData) throws Exception {
                                Iterator<String> combineRelationalQuerItr = combineList.iterator();
                                while (combineRelationalQuerItr.hasNext()) {
                                    String combineQueryString = combineRelationalQuerItr.next();
                                    SQLQueryAPI.executeUpdate(combineQueryString, colStoreTransAdapter);
                                }
                                LOGGER.log(Level.INFO, "combine finished for tables : {0} ", combineList.toString());
                                return null;
                            }
                        }, null);
                    } else {
                        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                            public Object execute(Object callbackData) throws Exception {

                                // Each combine query is split on "##" and its two to four parts
                                // run in order in this transaction. A query without "##", or with
                                // any other part count, is not executed.
                                for (String syncQuery : combineQueryList) {
                                    if (syncQuery != null && syncQuery.contains("##")) {
                                        String[] queryArray = syncQuery.split("##");
                                        if (queryArray != null && (queryArray.length == 2 || queryArray.length == 3 || queryArray.length == 4)) {
                                            for (String updateQuery : queryArray) {
                                                SQLQueryAPI.executeUpdate(updateQuery.trim(), colStoreTransAdapter);
                                            }
                                        }
                                    }
                                }
                                return null;
                            }
                        }, null);
                    }
                }
                List<String> resetOldMarkQuery1 = resetOldMarkQuery;
                List<String> syncUpdateQuery1 = syncUpdateQuery;
                // ROW STORE RESET OLD MARK
                RowStoreTransHandler.INST.invokeInTransaction(new Task() {
                    public Object execute(Object inputData) throws Exception {
                        for (int i = 0; i < resetOldMarkQuery1.size(); i++) {
                            SQLQueryAPI.executeUpdate(resetOldMarkQuery1.get(i), rowStoreUserTransAdapter);
                        }
                        return null;
                    }
                }, null);
                // ROW STORE ZSYNC TABLE UPDATE
                RowStoreTransHandler.INST.setRowStoreTransState(null);
                RowStoreTransHandler.INST.invokeInTransaction(new Task() {
                    public Object execute(Object inputData) throws Exception {
                        for (int i = 0; i < syncUpdateQuery1.size(); i++) {
                            SQLQueryAPI.executeUpdate(syncUpdateQuery1.get(i), rowStoreAdminTransAdapter);
                        }
                        return null;
                    }
                }, null);

                Iterator<Long> tableIDIterator = tableIDCombineArgsMap.keySet().iterator();
                while (tableIDIterator.hasNext()) {
                    Object[] combineArgs = tableIDCombineArgsMap.get(tableIDIterator.next());
                    Long tableIdNew = (Long) combineArgs[1];
                    Long syncStartTimeNew = Long.parseLong(combineArgs[7].toString());
                    // The change count for stats is combineArgs[2] minus combineArgs[3]. For
                    // example, 50 and 20 give 30. A table with no saved row count uses 0.
                    long currentChangesCount = (long) combineArgs[2] - (long) combineArgs[3];
                    long previousRowsCount = rowsCountMap.get(tableIdNew) == null ? 0 : rowsCountMap.get(tableIdNew);
                    ChangeDataController.putintoFIFOMap(tableIdNew, syncStartTimeNew);
                    // The synced map gets the relation-wide start time, while the FIFO map gets
                    // the per-table time from combineArgs[7].
                    SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableIdNew, Long.parseLong(syncStartTime), isDMLForcedSync);
                    RedisQueryAPI.updateTableSyncDataToRedis(tableIdNew, false, new String[]{combineArgs[7].toString(), combineArgs[5].toString()});

                    updateStatsMetaTableForRegeneration(tableIdNew, previousRowsCount, currentChangesCount, colStoreAdapter, false, false);
                    clearRowsInColStoreStagingTables(combineArgs[0].toString(), 2);
                }
            }
        }
        // Runs even when there is no sync order or the relation was already synced.
        addToCacheGenQueue(tableIDs);

        // Flat tables are always synced after the relational tables, one by one in list order.
        if (syncRelObject.syncFlatList != null) {
            LOGGER.log(Level.INFO, "Relation Flat table exceution Start");
            for (int i = 0, j = syncRelObject.syncFlatList.size(); i < j; i++) {
                syncFlatTable(syncRelObject.syncFlatList.get(i), dbSyncStartTime);
            }
            LOGGER.log(Level.INFO, "Relation Flat table exceution End");
        }

    }

}
