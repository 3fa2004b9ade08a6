package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.sync.QueryTableIssueChecker;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.UnsupportedQueryTableException;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class
            .getName());

    private String userRowStoreIPAddress;

    private SyncFlagType syncFlagType;

    private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;

    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;

    private ColStoreTransAdapter colStoreTransAdapter;

    private ReUseRptSlaveAdapter adminAdapter;

    private RowStoreTransAdapter rowStoreUserTransAdapter;

    private RowStoreTransAdapter rowStoreAdminTransAdapter;

    private long zuId;
    private long dbId;

    private int syncFlagBitPosition;
    

    private long queryTableId;
    private long queryTableLastDDLModTime;
    private boolean continueWhileException = false;
    private boolean isSyncLockRemoved = false;
    private boolean isDMLForcedSync = false;
    private boolean isExceptionCaughtWhileDBSync = false;

    /**
     * These maps and the build time are static, so every instance shares them.
     */
    private static Map<Long,RunImpl> runImplMap = new HashMap<Long, RunImpl>();
    private static Map<String,String> convQueryMap = new HashMap<>();
    private static long queryCacheBuildTime = System.currentTimeMillis();
    public ChangeDataApplier(SyncFlagType syncFlagType,
                             ReUseRptSlaveAdapter adminAdapter, ReUseRptSlaveAdapter rowStoreUserAdapter,
                             ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid,
                             ReUseRptSlaveAdapter colStoreAdapter, long zuId, long dbId,
                             int syncFlagBitPosition) throws Exception {
        this.adminAdapter = adminAdapter;
        this.rowStoreUserAdapter = rowStoreUserAdapter;
        this.colStoreAdapter = colStoreAdapter;

        // Each transaction adapter joins the current transaction if there is one, otherwise it
        // creates one.
        this.colStoreTransAdapter = new ColStoreTransAdapter(
                colStoreAdapter.credForGetConn,
                TransactionOption.EXISTING_OR_CREATE_TXN);

        this.rowStoreUserTransAdapter = new RowStoreTransAdapter(
                rowStoreUserAdapter.credForGetConn,
                TransactionOption.EXISTING_OR_CREATE_TXN);

        this.rowStoreAdminTransAdapter = new RowStoreTransAdapter(
                adminAdapter.credForGetConn,
                TransactionOption.EXISTING_OR_CREATE_TXN);

        this.zuId = zuId;
        this.dbId = dbId;
        this.syncFlagBitPosition = syncFlagBitPosition;
        userRowStoreIPAddress = rowStoreUserAdapter.credForGetConn.ipAddr;

        queryTableId = 0;
        this.rowStoreUserAdapterOtherGrid = rowStoreUserAdapterOtherGrid;
        this.syncFlagType = syncFlagType;
    }

    /*
     * generate the insert string
     */
    private String getPreparedStatement(int colCount, String tableName) {
        // colCount must be at least 1 for the closing parenthesis to be written. For example, 3
        // gives "insert into T values (  ? , ? ,? )".
        StringBuilder prepareStmtString = new StringBuilder("insert into ")
                .append(tableName).append(" values ( ");
        for (int i = 1; i <= colCount; i++) {
            if (i == colCount) {
                prepareStmtString.append("? )");
            } else {
                prepareStmtString.append(" ? ,");
            }
        }
        log("Prepare Stmt:"+prepareStmtString);
        return prepareStmtString.toString();
    }

    public void synchronize(boolean isMaterialize, boolean isSyncLockNeeded,
                            boolean allowToIncreaseCoreThread, boolean isSchedulerSync,
                            String clusterIp, Long acquiredBy,
                            List[] dependingTablesList, Long dbSyncStartTime,
                            boolean isDefaultCustomerSchedulerSync) throws Exception {
        // Vectorwise is configured to skip constraint checks on bulk insert before any table is
        // synced.
        if (ChangeDataController.isVectorwiseEngine == true){
            SQLQueryAPI.execute(
                    "call vectorwise (setconf 'system, bulk_insert_constraint_checking , ''false''')",
                    colStoreAdapter);
            setColDBInsertMode();
        }

        DBObject dbo = RelationalAPI.getDBObject(dbId, rowStoreUserAdapter);
        Set<Long> errorWhileSyncList = new HashSet<Long>();
        LOGGER.log(Level.INFO, "flat table execution start");
        List<Long> tableIDs = dbo.getFlatTableIDs();
        if(tableIDs!=null)syncFlatTables(tableIDs, dbId, clusterIp, isSchedulerSync, errorWhileSyncList, dbSyncStartTime);
        List<List<Long>> cyclicList = dbo.getCyclicTableIDs();
        LOGGER.log(Level.INFO, "cyclic table sync start");
        if(cyclicList!=null)syncCyclicTables(cyclicList, dbId, clusterIp, isSchedulerSync, errorWhileSyncList, dbSyncStartTime);
        List<RelationalObject> relObjList = dbo.getRelationalTableList();
        LOGGER.log(Level.INFO, "Relational table sync start");
        if(relObjList!=null)syncRelationalTables(relObjList,dbId,clusterIp, isSchedulerSync,errorWhileSyncList,dbSyncStartTime);
        // This lock release runs only after flat, cyclic and relational tables are synced and
        // before query tables, so query table sync runs without it. The array needs at least two
        // entries; index 1 is reused below as the query tables' depending list.
        isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(dbId, dependingTablesList[0],
                dependingTablesList[1], isMaterialize, (isSyncLockNeeded || isDefaultCustomerSchedulerSync), syncFlagType.isSyncWithFlag());
        // Default customer scheduler syncs stop after base tables and never sync query tables.
        if (!isDefaultCustomerSchedulerSync) {
            List<Long> queryTableIDs = dbo.getQryTableList();
            if(queryTableIDs!=null)syncQueryTables(queryTableIDs, null, true, isMaterialize, isSyncLockNeeded, allowToIncreaseCoreThread, isSchedulerSync, 
                    dbId, clusterIp, acquiredBy, dbo.getQueryTableLevelMap(),dependingTablesList[1],errorWhileSyncList,dbSyncStartTime);
       }
    }
    
    /**
     * Syncs each query table in list order. A failure on one table is recorded in
     * errorWhileSyncList and handed to logOrThrowException, so the loop only stops if that call
     * rethrows.
     */
    public void syncQueryTables(List<Long> queryTableIDs, Map<Long,Long> qryIdsLastSyncTimeMap, boolean isDBSync, boolean isMaterialize, boolean isSyncLockNeeded, 
            boolean allowToIncreaseCoreThread, boolean isSchedulerSync, Long dbId, String clusterIp, Long acquiredBy, Map<Long,Integer> queryTableLevelMap,List<Long> dependingTablesList,
            Set<Long> errorWhileSyncList,Long dbSyncStartTime) throws Exception {
    	long tableId = 0l;
        String lastUpdatedTime = "0";
        String queryTableCompletedIdsList = "";
        Set<Long> queryTableIdsSet = null;
        Map<Long, TableModDetails> tableModDetailsMap = null;
        boolean hasNoErrorsOrDDLModified = true;
        boolean isThreadCountIncreased = false;
        int exceptionId = 0;
        try {
            if (isMaterialize) {
                // When materializing, the cluster IP entry is released before query tables are
                // synced.
                ClusterLock.removeClusterIpFromMap(clusterIp, acquiredBy, dbId, dependingTablesList, isMaterialize, false, isSyncLockNeeded);
                if (allowToIncreaseCoreThread) {
                    // The flag records whether the count was actually raised, so finally lowers it
                    // only in that case.
                    isThreadCountIncreased = ThreadCountLock.increaseMaximumAllowedCoreThreadCount();
                }
            }

            // The last sync map is built only when the caller passes none. tableModDetailsMap is
            // also built only here, so a DB sync with a supplied map hands null to
            // hasNoErrorsOrDDLModified.
            if (isDBSync && qryIdsLastSyncTimeMap == null) {
                LOGGER.log(Level.INFO, "Creating query tables tableModDetailsMap for DBSYNC on syncQueryTables for QueryTable List {0} ",  queryTableIDs.toString());
                queryTableIdsSet = new HashSet<Long>(queryTableIDs);
                tableModDetailsMap = RelationalUtil.getTableModDetailsMap(queryTableIdsSet, rowStoreUserAdapter, adminAdapter);
                Set<Long> dependingTablesSet = new HashSet<Long>();
                dependingTablesSet.addAll(dependingTablesList);
                qryIdsLastSyncTimeMap = RelationalUtil.getLastSyncTimeMap(dependingTablesSet);
            }

            for(int i = 0,n=queryTableIDs.size();i < n ;i++) {
                tableId = queryTableIDs.get(i);
                if (isDBSync) {
                    // These checks run before each table, so a DB sync can stop between tables but
                    // never in the middle of one.
                    SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,
                            "DBSYNC Interrupted in Query Table Sync Due to Scheduler Stopped By Flag");
                    TableLock.isUserRequestWaitingInQueue(isSchedulerSync,dbId,clusterIp,"DBSYNC Interrupted in Query Table Sync due to User Sync Request Waiting In Queue");
                }
                try {
                    SyncTableObject syncQryObject = RelationalUtil.getSyncQueryTableObject(tableId,rowStoreUserAdapter, adminAdapter);
                    DBObject dbo = DBObjectCache.getDBObject(dbId,rowStoreUserAdapter);
                    RelationalQueryObject rqo = dbo.getRelQueryObject(tableId,rowStoreUserAdapter);
                    Set<Long> depSet = rqo.getCompleteDepList();
                    // A query table with no dependencies, or one depending only on itself, is
                    // rejected and lands in the per table error handling below.
                    if(depSet == null ||((depSet.size() == 1) &&  (depSet.contains(tableId)))) {
                        throw new UnsupportedQueryTableException("Query Tables ("+tableId+")with plain text columns alone are not supported", "No depending tables as no columns other than plain text are selected in SELECT clause of query");
                    }
                    int syncSubType = syncQryObject.getSyncSubType();
                    if (qryIdsLastSyncTimeMap != null) {
                        // Parallel sync is on unless the property is "false". When on, each table
                        // gets its own start time instead of the DB sync start.
                        if(Boolean.parseBoolean(System.getProperty("coldb.qt.refresh.parallel.sync", "true"))){
                            dbSyncStartTime = new Long(getCurrentTime());
                        }
                        int syncStatus = getSyncStatusForQryTbl(tableId, syncQryObject, rqo, qryIdsLastSyncTimeMap, isMaterialize);
                        LOGGER.log(Level.INFO, "syncstatus = {0}", syncStatus);
                        // A status of 0 keeps the sub type stored on the sync object. Any other
                        // status replaces it.
                        if (syncStatus != 0) {
                            syncSubType = syncStatus;
                        }
                    }
                    if (isDBSync) {
                        // Strips the brackets from the list text, e.g. "[12, 34]" becomes "12,
                        // 34".
                        String queryTableIds = rqo.getQueryTableList().toString();
                        queryTableIds = queryTableIds.substring(1, queryTableIds.length() - 1);
                        Object[] resultArray = QueryTableIssueChecker
                                .hasNoErrorsOrDDLModified(queryTableIds, tableModDetailsMap, isMaterialize);
                        // Index 0 holds the boolean result and index 1 the exception id. Outside
                        // DB sync this flag is never reassigned and stays true.
                        hasNoErrorsOrDDLModified = (boolean) resultArray[0];
                        exceptionId = (int) resultArray[1];
                    }

                    if (hasNoErrorsOrDDLModified) {
                        // Sub type codes: 0 means no change, 3 means DML only, and any other value
                        // (1 new, 2 dependency DDL) rebuilds the table fully.
                        if (syncSubType == 0) { // no changes so simply skip here

                            LOGGER.log(Level.INFO, "No changes : {0}", tableId);

                        } else if (syncSubType == 3) {// DML or dep(Only DML change) changes


                            LOGGER.log(Level.INFO, "No DDL chanmges only dml changes {0}", tableId);

                            // For DML only changes, a materialized view gets an incremental sync
                            // (false). Otherwise, in new query table mode, only the status row is
                            // written with equal start and end times and a cache build is queued.
                            // In the old mode nothing is done.
                            if(isMaterialize && (boolean) SyncUtil.isQueryTableConfiguredForMateriaization(tableId,dbId,zuId,queryTableLevelMap,true,dbo) && SyncUtil.isQueryTableAsMaterializedView(tableId,isDBSync)) {
                                lastUpdatedTime = getCurrentTime();
                                syncQueryTable(syncQryObject,false,isMaterialize,qryIdsLastSyncTimeMap,queryTableLevelMap,rqo.getCompleteDepList(),errorWhileSyncList,dbSyncStartTime);
                            }
                            else if(ChangeDataController.isNewQueryTableMode) {
                                String updateTime = getCurrentTime();
                                String updateString = QueryUtil.getSQLString("InsertOrUpdateColQueryTableSyncStatus",
                                        new Object[][]{{"DBID",dbId},{"TABLEID",tableId},{"INSTANCEID",Long.valueOf(ChangeDataController.instanceID)},{"START_TIME",updateTime},{"END_TIME",updateTime}},
                                        true);
                                SQLQueryAPI.executeUpdate(updateString,adminAdapter);
                                SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableId, Long.parseLong(updateTime), isDMLForcedSync);
                                addToCacheGenQueue(tableId);
                            }
                        } else {// DDL and parentTableModified changes
                            LOGGER.log(Level.INFO, "DDL changes or Parent table ddl/dml modified {0}", tableId);
                            lastUpdatedTime = getCurrentTime();

                            syncQueryTable(syncQryObject, true, isMaterialize, qryIdsLastSyncTimeMap, queryTableLevelMap, rqo.getCompleteDepList(), errorWhileSyncList,dbSyncStartTime);
                        }

                        // Completed ids collect with a trailing comma, which finally trims off.
                        queryTableCompletedIdsList = queryTableCompletedIdsList + tableId + ",";
                    } else {
                        String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(exceptionId);
                        log("On DBSYNC : Found Errors in QueryTables so exiting from syncing operation for query table id : "
                                + tableId + " for exception type of " + errorTypeValue);
                        log(new SQLException(errorTypeValue));
                        if (errorWhileSyncList != null) {
                            errorWhileSyncList.add(tableId);
                        }
                    }

                } catch (Exception e) {
                    // If the root cause matches a configured exception type, it is recorded in
                    // QueryTableError and passed on as not caught. lastUpdatedTime may still hold
                    // "0" or a previous table's time here.
                    boolean isExceptionCaught = true;
                    if (e.getCause() != null) {
                        LOGGER.log(Level.INFO, "Root Cause is {0}", e.getCause().toString());

                        String exceptionRootCause = e.getCause().toString();
                        boolean isExceptionTypeAvailble = SyncConfigurationUtil.isExceptionTypeAvailable(exceptionRootCause);

                        if (isExceptionTypeAvailble) {
                            int errorId = SyncConfigurationUtil.getQueryTableExceptionId(exceptionRootCause);
                            QueryTableIssueChecker.insertOrUpdateQueryTableError(tableId, lastUpdatedTime, errorId);
                            isExceptionCaught = false;
                        }
                    }
                    if (errorWhileSyncList != null) {
                        errorWhileSyncList.add(tableId);
                    }
                    logOrThrowException(e, "Query Table Id is " + tableId, isExceptionCaught);
                }
            }

            if (isDBSync && errorWhileSyncList != null) {
                LOGGER.log(Level.INFO, "On DBSYNC : Found Errors in QueryTables for query table ids {0}", errorWhileSyncList.toString());
            }

        } finally {
            if (isThreadCountIncreased) {
                ThreadCountLock.decreaseMaximumAllowedCoreThreadCount();
            }
            // This runs even when an exception escapes the loop, so error rows are cleared only
            // for tables that finished. For example, "12,34," is trimmed to "12,34".
            if (!queryTableCompletedIdsList.equals("")) {
                queryTableCompletedIdsList = queryTableCompletedIdsList.substring(0, queryTableCompletedIdsList.length() - 1);
                String deleteQuery = "delete from QueryTableError Where ID IN (" + queryTableCompletedIdsList + ")";
                SQLQueryAPI.executeUpdate(deleteQuery, adminAdapter);
            }

        }
    }


    /**
     * Returns 1 when the table has no sync entry, and 2 when any dependency synced later than the
     * table (e.g. table at 100, dependency at 150). Otherwise it returns 0. Dependencies absent
     * from the map are ignored.
     */
    public static int getSyncStatusForQryTbl(long tableId, Map<Long,Long> qryIdsLastSyncTimeMap, Set<Long> qtDepSet)
    {
        if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {  // new query table
            return 1;
        }
        long syncTime = qryIdsLastSyncTimeMap.get(tableId);
        for (Iterator itr = qtDepSet.iterator(); itr.hasNext();) {
            long depId = (Long) itr.next();
            if( qryIdsLastSyncTimeMap.containsKey(depId)){
                long depsyncTime = qryIdsLastSyncTimeMap.get(depId);
                if (depsyncTime > syncTime) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * In new mode this returns 1 for a new table. It returns 2 as soon as any dependency has DDL
     * after the last sync, or, when materializing, a dependency that is not a materialized view
     * failed after it. DML level changes give 3, and no change gives 0. Every dependency must have
     * an entry in the mod details map.
     */
    public int getSyncStatusForQryTbl(long tableId,SyncTableObject syncTableObject, RelationalQueryObject rqo, Map<Long,Long> qryIdsLastSyncTimeMap, boolean isMaterialize) throws Exception
    {
        int syncSubType = -1;
        if(ChangeDataController.isNewQueryTableMode ){
            if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {  // new query table
                return 1;
            }
            Set<Long> dependentList = rqo.getCompleteDepList();
            Map<Long, TableModDetails> tableModDetailsMap = RelationalUtil.getTableModDetailsMap(dependentList, rowStoreUserAdapter, adminAdapter);
            for(Long dependentTableId : dependentList) {
                if (syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastDDLModTime() || (isMaterialize == true && SyncUtil.isQueryTableAsMaterializedView(dependentTableId.longValue())==false && syncTableObject.tableModDetails.getLastSyncTime() < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))) {
                    return 2;
                }
                else if( tableModDetailsMap.get(dependentTableId).isCurrentDateQueriesNeedsRefresh() ||
                        ( isMaterialize == true && (syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastDMLModTime() || syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastTruncateAddTime() || syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastSyncTime()))) {
                        syncSubType = 3;
                }

            }
            if(syncSubType == -1 || syncSubType == 3) {
                // The name is quoted as a literal, e.g. 42 gives 't_42'.
                String tableName = "'t_"+tableId+"'";
                // Even when no dependency forces a rebuild, a missing t_<id> table forces a full
                // sync (2).
                if(!SyncUtil.isQueryTableExists(tableName,1)) return 2;
            }
            return syncSubType != -1 ? syncSubType : 0;
        }
        else{
            return getSyncStatusForQryTbl(tableId,qryIdsLastSyncTimeMap,rqo.getCompleteDepList());
        }

    }

    /**
     * Returns true if the two sets share any id, and false if either is null or empty. Only the
     * smaller set is iterated.
     */
    public static boolean isErrorListContainsDependingTablesList(Set<Long> obj1, Set<Long> obj2)
    {
        if(obj1 == null || obj1.isEmpty() || obj2 == null || obj2.isEmpty())
        {
            return false;
        }

        Set<Long> destination = null;
        Set<Long> source;
        if(obj1.size() > obj2.size()){
            source = obj2;
            destination = obj1;
        }
        else{ // if both are same or obj1 is lesser
            source = obj1;
            destination = obj2;
        }
        Iterator<Long> itr = source.iterator();
        while(itr.hasNext())
        {
            if( destination.contains(itr.next()))
            {
                return true;
            }
        }
        return false;
    }
}
