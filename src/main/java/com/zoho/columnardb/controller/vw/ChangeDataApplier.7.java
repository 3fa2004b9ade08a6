package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

    private SyncFlagType syncFlagType;

    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private ColStoreTransAdapter colStoreTransAdapter;

    private ReUseRptSlaveAdapter adminAdapter;
    private long zuId;
    private long dbId;
    private int syncFlagBitPosition;
    private boolean isDMLForcedSync = false;

    public List<Long> getTableListForDDLSync(List<Long> tableIds, Map<Long, Long> ddlModMap, Adapter rowStoreUserAdapter, HashMap<Long, List<Long>> dependingMap) throws Exception{
        Map<Long, Long> syncTimeMap = RelationalUtil.getSyncStartTime(tableIds, rowStoreUserAdapter, ChangeDataController.instanceID);
        if(syncTimeMap==null || syncTimeMap.isEmpty()){
            return null;
        }else{
            List<Long> ddlSyncList = new ArrayList<Long>();
            // Walks tableIds from the end, so later entries are checked first. Each table whose
            // sync start time is missing or older than its DDL mod time is queued together with
            // its dependents from dependingMap.
            for(int i=tableIds.size()-1;i>=0;i--){
                long tableId = tableIds.get(i);
                // The contains check keeps a table that was already pulled in as a dependent from
                // being added again.
                if((syncTimeMap.get(tableId)==null || syncTimeMap.get(tableId) < ddlModMap.get(tableId)) && !ddlSyncList.contains(tableId)){
                    ddlSyncList.add(tableId);
                    List<Long> dependTableList = dependingMap.get(tableId);
                    if(dependTableList != null){
                        mergeList(ddlSyncList,dependTableList);
                        if(ddlSyncList.size()==tableIds.size())
                            return null;
                    }
                }
            }
            return ddlSyncList;
        }
    }

    /**
     * Appends only the elements of list2 not already in list1 and keeps their order. Duplicates
     * inside list2 are dropped too, because list1 grows as it goes.
     */
    public static void mergeList(List<Long> list1, List<Long> list2){
        for(int i=0;i<list2.size();i++) {
            if(!list1.contains(list2.get(i)))
                list1.add(list2.get(i));
        }
    }

    public void syncCyclicTables(List<List<Long>> cyclicList,Long dbId,String clusterIp,boolean isSchedulerSync,Set<Long> errorWhileSyncList,Long dbSyncStartTime)throws Exception{
        Iterator<List<Long>> it = cyclicList.iterator();
        while(it.hasNext()){
            List<Long> cycle= it.next();
            // These checks sit outside the try, so an interruption ends the whole loop instead of
            // being caught and marked as a failed cycle.
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,"DBSYNC Interrupted in Cyclic Table Sync Due to Scheduler Stopped By Flag");
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Cyclic Table Sync due to User Sync Request Waiting In Queue");
            try {
                SyncRelObject syncRelObject =  RelationalUtil.getSyncRelObject(cycle, false, true, rowStoreUserAdapter, null, adminAdapter);
                if(syncRelObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO, "cyclic relationship is already synced {0}", RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
                    continue;
                }
                syncCyclicTable(cycle, dbSyncStartTime);
            } catch (Exception e) {
                logOrThrowException(e, "Cyclic Table List is " + cycle.toString(),true);
                // The whole cycle is marked failed, even if only one of its tables went wrong.
                errorWhileSyncList.addAll(cycle);
                LOGGER.log(Level.INFO, "Added cyclic tables list {0} to error while sync list so that its depending query tables are skipped to create", cycle.toString());
            }
        }
    }
    public void syncCyclicTable(List<Long> cyclicList, Long dbSyncStartTime) throws Exception{

        Iterator<Long> cycleItr = cyclicList.iterator();
        // Taken once before the loop, so after every table the DDL check looks at the whole cycle
        // since the cycle began.
        String syncStartTime = getCurrentTime();
        while(cycleItr.hasNext()){
            long tableId = cycleItr.next();
            String tableName = "T_" + tableId;
            String sql = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[][]{{"TABLEID", tableId},{"INSTANCEID", ChangeDataController.instanceID}});
            SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
            // {true, -1L} has the same shape as the isCDCCreated result and always asks for CDC to
            // be set up. The sync row is deleted first so the insert in syncNew starts fresh.
            syncNew(tableName, tableId, dbId, new Object[]{true,-1L}, dbSyncStartTime,false);
            // Any DDL change in any table of the cycle aborts the rest. Tables already synced in
            // this loop stay synced.
            boolean ddlChangeStatus = RelationalUtil.isDDLModified(cyclicList, rowStoreUserAdapter, Long.parseLong(syncStartTime), adminAdapter);
            if(ddlChangeStatus) {
                throw new Exception("During Cyclic tables sync : DDL modification happened");
            }

        }
    }

    /**
     * Returns {needsCDC, time}. For example, with ddlModTime=100, truncateAddTime=250 and a stored
     * CDC time of 200, the result is {true, 250}. With a stored time of 300 it is {false, 0}. A
     * missing stored time always gives true.
     */
    private Object[] isCDCCreated(long ddlModTime, long truncateAddTime, long tableID) throws Exception {
        Object[] cdcDetails =new Object[2];
        String getCDCTime = QueryUtil.getSQLString("GetCDCModTime",new Object[][]{{"TABLEID",tableID}});
        Object cdcUpdationTime = (Object)SQLQueryAPI.getFirstValue(getCDCTime, this.adminAdapter);
        if (cdcUpdationTime != null && (long)cdcUpdationTime >= ddlModTime && (long)cdcUpdationTime >= truncateAddTime) {
            cdcDetails[0] = false;
            cdcDetails[1] = 0L;
        } else {
            cdcDetails[0] = true;
            cdcDetails[1] = (ddlModTime>truncateAddTime)?ddlModTime:truncateAddTime;
        }
        return cdcDetails;
    }

    public void syncFlatTables(List<Long> tableIDs, Long dbId, String clusterIp, boolean isSchedulerSync,Set<Long> errorWhileSyncList,Long dbSyncStartTime) throws Exception{
        Iterator<Long> it = tableIDs.iterator();
        while(it.hasNext()) {
            long tableId = it.next();
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,"DBSYNC Interrupted in Flat Table Sync Due to Scheduler Stopped By Flag");
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Flat Table Sync due to User Sync Request Waiting In Queue");
            try {
                SyncTableObject syncTableObject =  RelationalUtil.getSyncTableObject(tableId, rowStoreUserAdapter, adminAdapter);
                if(syncTableObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO, "Table Already synced tableid={0}", tableId);
                    continue;
                }
                syncFlatTable(syncTableObject, dbSyncStartTime);
            } catch (Exception e) {
                logOrThrowException(e, "Flat Table Id is " + tableId,true);
                errorWhileSyncList.add(tableId);
                LOGGER.log(Level.INFO, "Added flat table {0} to error while sync list so that its depending query tables are skipped to create", tableId);
            }
        }
    }

    public void syncFlatTable(SyncTableObject syncTableObject, Long dbSyncStartTime) throws Exception {
        syncFlatTable(syncTableObject,true,dbSyncStartTime);
    }

    public void syncFlatTable(SyncTableObject syncTableObject, boolean isRegen, Long dbSyncStartTime) throws Exception{

        long tableId = syncTableObject.tableId;
        try {
            String tableName = "T_" + tableId;
            long startTime = System.currentTimeMillis();
            TableModDetails tableModDetails = RelationalUtil.getTableModDetails(tableId, rowStoreUserAdapter,adminAdapter);
            // Both stay 0 when no mod details are found, so isCDCCreated then compares against 0.
            long modTime = 0, truncateAddTime = 0;
            if (tableModDetails != null) {
                modTime = tableModDetails.getLastDDLModTime();
                truncateAddTime = tableModDetails.getLastTruncateAddTime();

                // The stored mod details are swapped for the fresh ones when they are older than
                // the last sync or older than the current DDL or truncate-add time.
                // resetSyncSubType then recomputes the branch taken below.
                if (isRegen && syncTableObject.tableModDetails != null) {
                    boolean resetSyncType = false;
                    long maxTime = (syncTableObject.tableModDetails.getLastDDLModTime() > syncTableObject.tableModDetails.getLastTruncateAddTime()) ? syncTableObject.tableModDetails.getLastDDLModTime() : syncTableObject.tableModDetails.getLastTruncateAddTime();
                    long lastSyncTime = tableModDetails.getLastSyncTime();
                    if (maxTime < lastSyncTime) {
                        resetSyncType = true;
                    } else if (syncTableObject.tableModDetails.getLastDDLModTime() < modTime) {
                        resetSyncType = true;
                    } else if (syncTableObject.tableModDetails.getLastTruncateAddTime() < truncateAddTime) {
                        resetSyncType = true;
                    }
                    if (resetSyncType) {
                        syncTableObject.tableModDetails = tableModDetails;
                        syncTableObject.resetSyncSubType();
                        LOGGER.log(Level.INFO, "Time taken for regenerating sync details ( Flat table T_{0}): {1} in millis", new Object[]{tableId, (System.currentTimeMillis() - startTime)});
                    }
                }
            }
            if(syncTableObject.getSyncSubType() == 1) {
                // new
                syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,false);

            } else if (syncTableObject.getSyncSubType() == 2) {
                String sql = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[][]{{"INSTANCEID", ChangeDataController.instanceID}, {"TABLEID", tableId}});
                SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
                syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,false);

            } else if (syncTableObject.getSyncSubType() == 3) {
                // truncateAdded
                // deleting the rows from staging tables
                if(syncTableObject.tableModDetails.isTruncateAddedWithoutDDL()){
                    clearRowsInColStoreStagingTables(tableName, 1);
                    syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,true);
                } else {
                    // Read before syncExisting so the stats update gets the row count as it was
                    // before these changes.
                    long previousRowsCount = (Long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount", new Object[][]{{"TABLENAME", tableName}}), this.colStoreAdapter);
                    Object[] combineArgs = syncExisting(tableName, syncTableObject.tableModDetails.getLastSyncTime(), syncTableObject.tableModDetails.getLastSyncFlag(), tableId, dbSyncStartTime, 1);
                    updateColDBBaseTable(combineArgs,false);
                    // The net change is element 2 minus element 3 of the combine arguments.
                    long currentChangesCount = (long)combineArgs[2] - (long)combineArgs[3];
                    updateStatsMetaTableForRegeneration(tableId, previousRowsCount, currentChangesCount, this.colStoreAdapter, false, false);
                }
                // Staging rows are cleared after both branches, including after the truncate path,
                // which also cleared them before loading.
                clearRowsInColStoreStagingTables(tableName, 1);
            }
            // Reached only when no exception was thrown, and also when the sub type matched no
            // branch.
            addToCacheGenQueue(tableId);
        } catch (Exception ex) {
            // The table's DDL mod time is marked before the original exception is rethrown
            // unchanged.
            updateTableDDLModTime(tableId, ex);
            throw ex;
        }
    }

    public void updateTableDDLModTime(long tableId, Exception ex){
        try {
            // The property defaults to true. Only a TableStructureModifiedException, thrown
            // directly or as the direct cause of a RuntimeException, triggers the update.
            boolean isPropEnabled = Boolean.parseBoolean(System.getProperty("coldb.table.ddl.reset.onstructuremodified", "true"));
            if(isPropEnabled && DataGridInstanceFetchUtil.isReadWriteDataGrid()){
                if (ex != null && (ex instanceof TableStructureModifiedException || (ex instanceof RuntimeException && ex.getCause() != null && ex.getCause() instanceof TableStructureModifiedException))) {
                    String updateQuery = QueryUtil.getSQLString("UpdateDDLModTime", new Object[][]{{"TABLEID", tableId}}, true);
                    SQLQueryAPI.executeUpdate(updateQuery, new RptSlaveAdapter(rowStoreUserAdapter.credForGetConn));
                    LOGGER.log(Level.INFO, "TableStructureModifiedException :: Updated DDL Mod time for table {0}", tableId);
                }
            }
        }catch (Exception e){
            log(e);
        }

    }



    private void updateCDCTable(String tableName, String syncStartTime) throws Exception {
        syncFlagType.updateCDCTable(syncFlagBitPosition, tableName, syncStartTime, rowStoreUserAdapter);
    }

    private String getCurrentTime() throws Exception {

        // The time comes from the database, not the JVM clock, so it is on the same clock as the
        // mod times stored there.
        String timeQueryStr = QueryUtil.getSQLString("GetCurrentTime", true);

        Long syncStartTime = null;
        syncStartTime = (Long) SQLQueryAPI.getFirstValue(timeQueryStr,getRWUserRowStoreAdapter());
        return syncStartTime.toString();
    }

    private void syncNew(String tableName, long tableId, long dbId, Object[] cdcDetails, Long dbSyncStartTime,boolean isTruncateAdded) throws Exception {
        LOGGER.log(Level.INFO,"table {0} is new :: truncateadd :: {1} " ,new Object[]{tableName,isTruncateAdded});
        int extraVarcharSize = SyncUtil.getExtraVarcharSize(this.zuId, dbId);
        String tableNameToLoad = isTruncateAdded ? tableName + "_insert":tableName;
        // A truncate-added table already has a sync status row, so it is updated. New tables get a
        // fresh row inserted.
        String metaUpdateQueryName = isTruncateAdded ? "UpdateColTableSyncStatus" :"InsertIntoColTableSyncStatus";

        String indexQuery ="";
        // Without flag sync, the index is on mod time only. With flag sync, the index is created
        // only on non-Postgres builds. Otherwise indexQuery stays empty.
        if(ChangeDataController.isIndexAllowedOnCdcTable) {
            Object[][] data = {{"ID", tableId}};
            if (!this.syncFlagType.isSyncWithFlag()) {
                indexQuery = QueryUtil.getSQLString("CreateIndexForModTime", data);
            } else if (!ChangeDataController.isPostgresBuild) {
                indexQuery = QueryUtil.getSQLString("CreateIndexForModTimeAndFlag", data);
            }
        }
        // Triggers and staging tables are created before the start time is fixed and before rows
        // are read.
        SyncMetaDataCreator.createTriggersAndSyncStagingTables(tableName, rowStoreUserAdapter, this.colStoreAdapter, tableId, this.adminAdapter, cdcDetails, extraVarcharSize,isTruncateAdded,indexQuery,false);
        // A shared start time for the whole DB sync takes precedence over a per-table one.
        String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
        updateCDCTable(tableName, syncStartTime);
        String queryStr = QueryUtil.getSQLString("ZDBGetModifiedRows", new Object[][]{{"TABLENAME", tableName}});
        String idQueryStr = QueryUtil.getSQLString("ZDBGetModifiedRowsIDAlone", new Object[][]{{"TABLENAME", tableName}});
        long updatedRowCount = 0;
        updatedRowCount = populateRowsToColumnarTables(tableNameToLoad, queryStr, idQueryStr);
        // Read after loading and stored as END_TIME.
        String syncUpdateTime = getCurrentTime();
        LOGGER.log(Level.INFO, "updatedRowCount: {0}", updatedRowCount);
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdatecount(updatedRowCount, updatedRowCount, 0);
        }
        String sql = "";
        // if truncate added, the rows loaded into the "_insert" table are moved into the main table
        mergeChangesIfTruncateAdded(tableName, tableNameToLoad, isTruncateAdded);
        sql = QueryUtil.getSQLString(metaUpdateQueryName, new Object[][]{{"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime}, {"LAST_SYNC_FLAG", 1}, {"DBID", dbId}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}});
        SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
        // The same start time is published to the FIFO map, the delay checker and Redis. The "1"
        // matches LAST_SYNC_FLAG.
        ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
        SyncDelayChecker.putintoSyncedMap(this.zuId, dbId, tableId, Long.parseLong(syncStartTime),isDMLForcedSync);
        RedisQueryAPI.updateTableSyncDataToRedis(tableId, false, new String[]{syncStartTime, "1"});
        generateStatistics(tableId, this.colStoreAdapter, false);
    }

    public void mergeChangesIfTruncateAdded(String tableName, String tableNameToLoad, boolean isTruncateAdded) throws Exception{
        if(isTruncateAdded){
            // Vectorwise merges through a combine query. Other engines replace the main table's
            // rows with those of the "_insert" table.
            if(ChangeDataController.isVectorwiseEngine) {
                String combineQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName},{"TEMPTABLENAME", tableNameToLoad}});
                useCombineForSync(tableName, false, combineQuery);
            } else{
                // The delete (or truncate, when isTruncateAdd is set) and the insert-select both
                // run in one invokeInTransaction call on colStoreTransAdapter. Table names are
                // lowercased for the column store.
                ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                    public Object execute(Object callBackData) throws Exception {
                        String deleteQuery=QueryUtil.getSQLString("DeleteAllRowsFromTable",new Object[][]{{"TABLENAME",tableName.toLowerCase()}});
                        String insertQuery=QueryUtil.getSQLString("InsertIntoSelectTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()},{"TEMPTABLENAME", tableNameToLoad.toLowerCase()}});
                           if(ChangeDataController.isTruncateAdd){
                                   deleteQuery= QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase()}});
                           }
                        SQLQueryAPI.executeUpdate(deleteQuery, colStoreTransAdapter);
                        SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
                        return null;
                    }
                },null);
            }
        }
    }

}
