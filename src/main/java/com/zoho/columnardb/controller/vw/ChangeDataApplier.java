/*
 * Copies row store changes into column store tables and keeps query tables in step with the tables
 * they read. syncDB wraps synchronize with a run status row. synchronize walks a database's flat
 * tables, cyclic groups and relational groups, releases the sync lock, then refreshes query
 * tables. A shared error set lets a query table be skipped when one of its source tables failed.
 * Base tables are rebuilt through syncNew, or brought forward by syncExisting, which stages marked
 * rows in _delete and _insert tables that a combine or DML step then applies. Query SQL is
 * converted by SwisSQL and run on worker threads tracked in static maps, so a timed-out statement
 * can be found and its session killed.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelLoader;
import com.zoho.columnardb.controller.vw.load.ParallelScpData;
import com.zoho.columnardb.controller.vw.load.RowStoreFetcher;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.QueryTableIssueChecker;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.QTRefreshSkipException;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.columnardb.sync.exception.UnsupportedQueryTableException;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import org.postgresql.util.PSQLException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies staged row store changes to the column store.
 */
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class
            .getName());

    /**
     * Host address of the user row store connection, copied from its credentials in the
     * constructor; loaderUpdate hands it to ParallelScpData as the source host for copying fetched
     * rows.
     */
    private String userRowStoreIPAddress;

    /**
     * Builds the row-marking, delete-id, insert and reset queries for an existing sync.
     * syncExisting fills it through setAllFields before any of its query strings are read, so
     * those getters depend on that call having been made for the current table.
     */
    private SyncFlagType syncFlagType;

    /**
     * Row store adapter returned by getRWUserRowStoreAdapter when this instance is not on a
     * read-write data grid; getCurrentTime reads the database clock through whichever of the two
     * adapters that method picks.
     */
    private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;

    /**
     * User row store adapter used to read table data, mod details, query table definitions and PII
     * column lists; its credentials also build rowStoreUserTransAdapter, and row marks are reset
     * through it outside a transaction.
     */
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    /**
     * Non-transactional column store adapter for DDL, staging table loads and clears, statistics
     * and metadata probes; its credentials seed colStoreTransAdapter and the per-call adapter in
     * handleResult.
     */
    private ReUseRptSlaveAdapter colStoreAdapter;

    /**
     * Transactional column store adapter used inside ColStoreTransHandler tasks, so a combine, or
     * a delete followed by an insert, runs through the same handler-managed connection.
     */
    private ColStoreTransAdapter colStoreTransAdapter;

    /**
     * Admin row store adapter that reads and writes sync bookkeeping: sync status rows,
     * QueryTableError, CDC mod times and the auto materialization table.
     */
    private ReUseRptSlaveAdapter adminAdapter;

    /**
     * Transactional twin of rowStoreUserAdapter; syncRelationalTable runs all reset-mark queries
     * of a relational group through it in one RowStoreTransHandler task.
     */
    private RowStoreTransAdapter rowStoreUserTransAdapter;

    /**
     * Transactional twin of adminAdapter; syncRelationalTable writes every sync status update of a
     * relational group through it in a single task.
     */
    private RowStoreTransAdapter rowStoreAdminTransAdapter;

    /**
     * zuId and dbId key the per-user and per-database settings read from SyncUtil, the
     * stats-disable lists and the fetch-size property, and they are written into status rows.
     */
    private long zuId;
    private long dbId;

    /**
     * Which two-bit slot of the row sync flag belongs to this instance: syncExisting turns it into
     * masks (position 1 gives mask 3, position 2 gives mask 12) and updateCDCTable passes it
     * through.
     */
    private int syncFlagBitPosition;
    

    /**
     * Starts at 0 and changes only through setQueryTableId; syncQueryTable checks this value
     * against the first-level auto materialization excluded set.
     */
    private long queryTableId;
    private long queryTableLastDDLModTime;
    /**
     * When true, logOrThrowException logs a per-table failure and lets the loop move to the next
     * table instead of aborting the whole run.
     */
    private boolean continueWhileException = false;
    /**
     * Holds the result of SyncLockTable.removeFromSyncLockTable from synchronize, read back
     * through isSyncLockRemoved.
     */
    private boolean isSyncLockRemoved = false;
    /**
     * Passed as-is to every SyncDelayChecker.putintoSyncedMap call; set only through
     * setDMLForcedSyncBool.
     */
    private boolean isDMLForcedSync = false;
    /**
     * Set to true by logOrThrowException when a swallowed failure counts against the run, and
     * never cleared; syncDB then records status 0 instead of 1.
     */
    private boolean isExceptionCaughtWhileDBSync = false;

    /**
     * Registry of running RunImpl workers keyed by the id from addRunImplObj.
     * executeQueryWithThreadKillOpt removes its entry in finally, and cleanAllRunImplObj walks it
     * to wake every waiter.
     */
    private static Map<Long,RunImpl> runImplMap = new ConcurrentHashMap<Long, RunImpl>();
    /**
     * Cache of converted SQL keyed by the SHA-1 hex of dialect number, removal flag and source
     * SQL; static, so every instance in the JVM shares it.
     */
    private static Map<String,String> convQueryMap = new ConcurrentHashMap<>();
    /**
     * Also reset when the coldb.query.cache.clear.time property holds a later millisecond value
     * than this build time, which lets an operator force a clear.
     */
    private static long queryCacheBuildTime = System.currentTimeMillis(); // the converted query cache is cleared once it is older than six hours
    /**
     * Keeps the given adapters and derives three transactional adapters from their credentials,
     * all with EXISTING_OR_CREATE_TXN; those transactional adapters are the ones passed into
     * ColStoreTransHandler and RowStoreTransHandler tasks below.
     */
    public ChangeDataApplier(SyncFlagType syncFlagType,
                             ReUseRptSlaveAdapter adminAdapter, ReUseRptSlaveAdapter rowStoreUserAdapter,
                             ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid,
                             ReUseRptSlaveAdapter colStoreAdapter, long zuId, long dbId,
                             int syncFlagBitPosition) throws Exception {
        this.adminAdapter = adminAdapter;
        this.rowStoreUserAdapter = rowStoreUserAdapter;
        this.colStoreAdapter = colStoreAdapter;

        // Built from colStoreAdapter's credentials, so transactional and plain column store work
        // target the same server and database.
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

        // queryTableId stays 0 until setQueryTableId is called.
        queryTableId = 0;
        this.rowStoreUserAdapterOtherGrid = rowStoreUserAdapterOtherGrid;
        this.syncFlagType = syncFlagType;
    }

    /*
     * generate the insert string
     */
    private String getPreparedStatement(int colCount, String tableName) {
        // Builds one placeholder per column; for colCount 3 and T_5 the result is "insert into T_5
        // values (  ? , ? ,? )". handleResult passes the fetched result set's column count, so
        // each placeholder lines up with one column.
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

    /**
     * Runs the phases in a fixed order: flat tables, cyclic groups, relational groups, lock
     * removal, then query tables. Failed base tables collect in errorWhileSyncList so query tables
     * reading them are skipped later. dependingTablesList must hold at least two lists: index 0
     * and 1 go to lock removal, and index 1 also feeds the query table last-sync map. A default
     * customer scheduler sync stops after lock removal and refreshes no query tables.
     */
    public void synchronize(boolean isMaterialize, boolean isSyncLockNeeded,
                            boolean allowToIncreaseCoreThread, boolean isSchedulerSync,
                            String clusterIp, Long acquiredBy,
                            List[] dependingTablesList, Long dbSyncStartTime,
                            boolean isDefaultCustomerSchedulerSync) throws Exception {
        // On Vectorwise only, bulk insert constraint checking is turned off and the insert mode is
        // set on both column store adapters before any table is loaded.
        if (ChangeDataController.isVectorwiseEngine == true){
            SQLQueryAPI.execute(
                    "call vectorwise (setconf 'system, bulk_insert_constraint_checking , ''false''')",
                    colStoreAdapter);
            setColDBInsertMode();
        }

        // One DBObject drives all four phases; each of its id lists may be null, and that phase is
        // then skipped.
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
        // The lock is released before query tables are refreshed, so query table work runs outside
        // it. The fifth argument is true when either a sync lock was requested or this is a
        // default customer scheduler sync.
        isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(dbId, dependingTablesList[0],
                dependingTablesList[1], isMaterialize, (isSyncLockNeeded || isDefaultCustomerSchedulerSync), syncFlagType.isSyncWithFlag());
        if (!isDefaultCustomerSchedulerSync) {
            List<Long> queryTableIDs = dbo.getQryTableList();
            if(queryTableIDs!=null)syncQueryTables(queryTableIDs, null, true, isMaterialize, isSyncLockNeeded, allowToIncreaseCoreThread, isSchedulerSync, 
                    dbId, clusterIp, acquiredBy, dbo.getQueryTableLevelMap(),dependingTablesList[1],errorWhileSyncList,dbSyncStartTime);
       }
    }
    
    /**
     * Refreshes each query table in list order and picks one of three outcomes from its sync sub
     * type: 0 is skipped, EXIST_SYNC only records a status or re-materializes, and any other value
     * rebuilds through syncQueryTable. Each table's failure is caught inside the loop. Ids that
     * complete are gathered, and their QueryTableError rows are deleted in finally, which also
     * undoes any core-thread increase even when a scheduler stop aborts the loop.
     */
    public void syncQueryTables(List<Long> queryTableIDs, Map<Long,Long> qryIdsLastSyncTimeMap, boolean isDBSync, boolean isMaterialize, boolean isSyncLockNeeded, 
            boolean allowToIncreaseCoreThread, boolean isSchedulerSync, Long dbId, String clusterIp, Long acquiredBy, Map<Long,Integer> queryTableLevelMap,List<Long> dependingTablesList,
            Set<Long> errorWhileSyncList,Long dbSyncStartTime) throws Exception {
    	long tableId = 0l;
        String lastUpdatedTime = "0";
        // Comma-terminated list of finished ids, for example "11,12,"; finally strips the trailing
        // comma before building the IN list.
        String queryTableCompletedIdsList = "";
        Set<Long> queryTableIdsSet = null;
        Map<Long, TableModDetails> tableModDetailsMap = null;
        // Only updated on a DB sync; on other calls it stays true, so every table takes the sync
        // path.
        boolean hasNoErrorsOrDDLModified = true;
        boolean isThreadCountIncreased = false;
        int exceptionId = 0;
        try {
            // When materializing, the cluster ip is released before the loop. The thread count
            // result is remembered so that finally decreases it only when this call raised it.
            if (isMaterialize) {
                ClusterLock.removeClusterIpFromMap(clusterIp, acquiredBy, dbId, dependingTablesList, isMaterialize, false, isSyncLockNeeded);
                if (allowToIncreaseCoreThread) {
                    isThreadCountIncreased = ThreadCountLock.increaseMaximumAllowedCoreThreadCount();
                }
            }

            // On a DB sync the caller passes no map, so the last sync time of every depending
            // table is loaded here in one lookup. tableModDetailsMap is filled only on this path.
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
                // These checks sit outside the per-table try, so a scheduler stop or a waiting
                // user request ends the loop with an exception instead of being logged and
                // skipped; finally still runs.
                if (isDBSync) {
                    SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync,
                            "DBSYNC Interrupted in Query Table Sync Due to Scheduler Stopped By Flag");
                    TableLock.isUserRequestWaitingInQueue(isSchedulerSync,dbId,clusterIp,"DBSYNC Interrupted in Query Table Sync due to User Sync Request Waiting In Queue");
                }
                try {
                    SyncTableObject syncQryObject = RelationalUtil.getSyncQueryTableObject(tableId,rowStoreUserAdapter, adminAdapter);
                    DBObject dbo = DBObjectCache.getDBObject(dbId,rowStoreUserAdapter);
                    RelationalQueryObject rqo = dbo.getRelQueryObject(tableId,rowStoreUserAdapter);
                    Set<Long> depSet = rqo.getCompleteDepList();
                    // A query whose dependency set is empty, or holds only the table itself,
                    // selects nothing but plain text columns; it is rejected, and the catch below
                    // records it in the error list.
                    if(depSet == null ||((depSet.size() == 1) &&  (depSet.contains(tableId)))) {
                        throw new UnsupportedQueryTableException("Query Tables ("+tableId+")with plain text columns alone are not supported", "No depending tables as no columns other than plain text are selected in SELECT clause of query");
                    }
                    int syncSubType = syncQryObject.getSyncSubType();
                    // With a last-sync map, a non-zero status from getSyncStatusForQryTbl
                    // overrides the object's stored sub type; a 0 status keeps the stored one.
                    if (qryIdsLastSyncTimeMap != null) {
                        // With the parallel refresh property at its default of true, each query
                        // table gets its own start time from the database clock instead of the
                        // shared DB-wide one.
                        if(Boolean.parseBoolean(System.getProperty("coldb.qt.refresh.parallel.sync", "true"))){
                            dbSyncStartTime = new Long(getCurrentTime());
                        }
                        int syncStatus = getSyncStatusForQryTbl(tableId, syncQryObject, rqo, qryIdsLastSyncTimeMap, isMaterialize);
                        LOGGER.log(Level.INFO, "syncstatus = {0}", syncStatus);
                        if (syncStatus != 0) {
                            syncSubType = syncStatus;
                        }
                    }
                    // List.toString gives "[3, 7]"; dropping the first and last character leaves
                    // "3, 7" for the issue checker.
                    if (isDBSync) {
                        String queryTableIds = rqo.getQueryTableList().toString();
                        queryTableIds = queryTableIds.substring(1, queryTableIds.length() - 1);
                        Object[] resultArray = QueryTableIssueChecker
                                .hasNoErrorsOrDDLModified(queryTableIds, tableModDetailsMap, isMaterialize);
                        // resultArray holds the verdict in slot 0 and an exception id in slot 1,
                        // which the else branch below turns into a readable type for the log.
                        hasNoErrorsOrDDLModified = (boolean) resultArray[0];
                        exceptionId = (int) resultArray[1];
                    }

                    if (hasNoErrorsOrDDLModified) {
                        if (syncSubType == 0) { // no changes so simply skip here

                            LOGGER.log(Level.INFO, "No changes : {0}", tableId);

                        } else if (syncSubType == SyncConstants.EXIST_SYNC) {// DML or dep(Only DML change) changes


                            LOGGER.log(Level.INFO, "No DDL chanmges only dml changes {0}", tableId);

                            // DML-only changes rebuild data only when materialization is on, the
                            // table is configured for it and it is a materialized view. Otherwise,
                            // in new query table mode, only a status row with equal start and end
                            // times is written and cache generation is queued; no data is touched.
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

                            // NEW_SYNC, RE_SYNC or any other non-zero, non-EXIST sub type means a
                            // full rebuild, so isDDL is true.
                            syncQueryTable(syncQryObject, true, isMaterialize, qryIdsLastSyncTimeMap, queryTableLevelMap, rqo.getCompleteDepList(), errorWhileSyncList,dbSyncStartTime);
                        }

                        // Reached only when the issue check passed, whatever the sub type, so
                        // skipped-as-unchanged tables also have their old QueryTableError rows
                        // cleared.
                        queryTableCompletedIdsList = queryTableCompletedIdsList + tableId + ",";
                    } else {
                        // The exception id from the issue checker names the error type in the log;
                        // the table joins the error list so later dependants are skipped.
                        String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(exceptionId);
                        log("On DBSYNC : Found Errors in QueryTables so exiting from syncing operation for query table id : "
                                + tableId + " for exception type of " + errorTypeValue);
                        log(new SQLException(errorTypeValue));
                        if (errorWhileSyncList != null) {
                            errorWhileSyncList.add(tableId);
                        }
                    }

                } catch (Exception e) {
                    // isExceptionCaught stays true unless the root cause text matches a configured
                    // exception type. When it matches, the error id is stored in QueryTableError
                    // with the last recorded update time, and the failure does not mark the DB
                    // sync run as failed.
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
                    // The table is added to the error list before logOrThrowException, so it is
                    // recorded even when the exception is rethrown.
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
            // Runs on every exit, including scheduler-stop exceptions thrown between tables.
            if (isThreadCountIncreased) {
                ThreadCountLock.decreaseMaximumAllowedCoreThreadCount();
            }
            // For "11,12," the trailing comma is removed and QueryTableError rows with ID IN
            // (11,12) are deleted through the admin adapter.
            if (!queryTableCompletedIdsList.equals("")) {
                queryTableCompletedIdsList = queryTableCompletedIdsList.substring(0, queryTableCompletedIdsList.length() - 1);
                String deleteQuery = "delete from QueryTableError Where ID IN (" + queryTableCompletedIdsList + ")";
                SQLQueryAPI.executeUpdate(deleteQuery, adminAdapter);
            }

        }
    }


    /**
     * Returns NEW_SYNC when the table has no entry in the map. It returns RE_SYNC when any
     * dependency that has an entry synced later than the table, and 0 otherwise; dependencies
     * missing from the map are ignored. Example: table 10 synced at 1000, dependency 4 at 1500,
     * gives RE_SYNC.
     */
    public static int getSyncStatusForQryTbl(long tableId, Map<Long,Long> qryIdsLastSyncTimeMap, Set<Long> qtDepSet)
    {
        if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {  // new query table
            return SyncConstants.NEW_SYNC;
        }
        long syncTime = qryIdsLastSyncTimeMap.get(tableId);
        for (Iterator itr = qtDepSet.iterator(); itr.hasNext();) {
            long depId = (Long) itr.next();
            if( qryIdsLastSyncTimeMap.containsKey(depId)){
                long depsyncTime = qryIdsLastSyncTimeMap.get(depId);
                if (depsyncTime > syncTime) {
                    return SyncConstants.RE_SYNC;
                }
            }
        }
        return 0;
    }

    /**
     * In new query table mode each dependency is checked against the table's last sync time. A
     * later DDL change, or, when materializing, a later failed view sync of a non-materialized
     * dependency, returns RE_SYNC at once. A current-date refresh or, when materializing, later
     * DML, truncate-add or sync marks EXIST_SYNC but keeps scanning. tableModDetailsMap must hold
     * an entry for every dependency. Other modes use the static time comparison.
     */
    public int getSyncStatusForQryTbl(long tableId,SyncTableObject syncTableObject, RelationalQueryObject rqo, Map<Long,Long> qryIdsLastSyncTimeMap, boolean isMaterialize) throws Exception
    {
        int syncSubType = -1;
        if(ChangeDataController.isNewQueryTableMode ){
            if (!qryIdsLastSyncTimeMap.containsKey(tableId)) {  // new query table
                return SyncConstants.NEW_SYNC;
            }
            Set<Long> dependentList = rqo.getCompleteDepList();
            Map<Long, TableModDetails> tableModDetailsMap = RelationalUtil.getTableModDetailsMap(dependentList, rowStoreUserAdapter, adminAdapter);
            for(Long dependentTableId : dependentList) {
                if (syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastDDLModTime() || (isMaterialize == true && SyncUtil.isQueryTableAsMaterializedView(dependentTableId.longValue())==false && syncTableObject.tableModDetails.getLastSyncTime() < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableId))) {
                    return SyncConstants.RE_SYNC;
                }
                else if( tableModDetailsMap.get(dependentTableId).isCurrentDateQueriesNeedsRefresh() ||
                        ( isMaterialize == true && (syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastDMLModTime() || syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastTruncateAddTime() || syncTableObject.tableModDetails.getLastSyncTime() < tableModDetailsMap.get(dependentTableId).getLastSyncTime()))) {
                        syncSubType = SyncConstants.EXIST_SYNC;
                }

            }
            // Both the unchanged (-1) and DML-only outcomes are checked for the existence of
            // t_<id>, so a missing table is rebuilt; for example -1 with the table gone returns
            // RE_SYNC, and -1 with it present returns 0.
            if(syncSubType == -1 || syncSubType == SyncConstants.EXIST_SYNC) {
                String tableName = "'t_"+tableId+"'";
                if(!SyncUtil.isQueryTableExists(tableName,1)) return SyncConstants.RE_SYNC;
            }
            return syncSubType != -1 ? syncSubType : 0;
        }
        else{
            return getSyncStatusForQryTbl(tableId,qryIdsLastSyncTimeMap,rqo.getCompleteDepList());
        }

    }

    /**
     * Tells whether the two sets share any id, iterating the smaller set and probing the larger.
     * Null or empty input on either side returns false. Example: dependencies {1,2,3} and errors
     * {2} iterate {2} and return true.
     */
    public static boolean isErrorListContainsDependingTablesList(Set<Long> dependingTables, Set<Long> errorTables)
    {
        if(dependingTables == null || dependingTables.isEmpty() || errorTables == null || errorTables.isEmpty())
        {
            return false;
        }

        Set<Long> destination = null;
        Set<Long> source;
        // When both sets have equal size, the dependency set is iterated.
        if(dependingTables.size() > errorTables.size()){
            source = errorTables;
            destination = dependingTables;
        }
        else{ // if both are same or dependingTables is lesser
            source = dependingTables;
            destination = errorTables;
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

	/**
	 * Rebuilds one query table. It stops early during queue cleanup or when any dependency already
	 * failed this run; in that case the table itself is added to the error list so its own
	 * dependants are skipped. Otherwise it materializes it as a table or recreates it as a view.
	 * It then writes the status row, FIFO map, delay checker and Redis entries, and queues cache
	 * generation. A timed-out materialization of a query without LIMIT falls back to a view
	 * instead of failing.
	 */
	public void syncQueryTable(SyncTableObject qryObj, boolean isDDL, boolean isMaterialize, Map<Long, Long> qryIdsLastSyncTimeMap, 
			Map<Long, Integer> queryTableLevelMap, Set<Long> depList, Set<Long> errorWhileSyncingList,Long dbSyncStartTime) throws Exception {
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		long tableId = qryObj.tableId;
		// Adding the table before throwing lets the failure cascade to query tables built on this
		// one.
		if(isErrorListContainsDependingTablesList(depList,errorWhileSyncingList)){
			errorWhileSyncingList.add(tableId);
			String dependentTableListString = depList != null ? depList.toString() : "is empty"; 
			throw new QTRefreshSkipException("Query Table Is Not Refreshed","Query Table ( "+tableId+" ) is not created due to an exception while syncing its parent table(s) " + dependentTableListString);
		}

		// A DB-wide start time, when given, is reused so every table of the run carries the same
		// start.
		String syncStartTime = dbSyncStartTime == null ? getCurrentTime() : dbSyncStartTime.toString();
		String syncUpdateTime;
		boolean isKilled = false;
		boolean isQTAutoMaterialization = false; // query table is coming for auto materialization
		boolean isQTAutoMaterializationTimedOut = false; // query table is materialized as view due to query killed
		if (isMaterialize) {
			DBObject dbObject = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
			// Slots of the result: [0] whether materialization applies, [1] whether the query has
			// a LIMIT clause, [2] the kill time, which executeQueryWithThreadKillOpt treats as
			// minutes, and [3] whether this is auto materialization.
			Object[] resultArray = (Object[]) SyncUtil.isQueryTableConfiguredForMateriaization(tableId, dbId, zuId, queryTableLevelMap,  false, dbObject);
			isMaterialize = (Boolean) resultArray[0];

			boolean isLimitClauseQueryTable = (Boolean) resultArray[1];
			int configuredQueryKillTime = (Integer) resultArray[2];

			isQTAutoMaterialization = (Boolean) resultArray[3];
			if (isMaterialize){
				LOGGER.log(Level.INFO, "Materialization enabled for this query table / user / db");
				try {
					isKilled = creatViewAsTable(isDDL, isLimitClauseQueryTable, tableId, configuredQueryKillTime, depList, rowStoreUserAdapter, colStoreAdapter);
				} catch (Exception e) {
					// Only a timeout on a query without a LIMIT clause is absorbed. isKilled then
					// drives view creation below and the "View" type in the info map; every other
					// failure propagates.
					if (e instanceof QueryKilledException && !isLimitClauseQueryTable) {
						isQTAutoMaterializationTimedOut = true;
						LOGGER.log(Level.INFO, "Exception caught while materializing this query table T_{0}", tableId);
						log(e);
						isKilled =  true;
						LOGGER.log(Level.INFO, "Trying to recreate it as view for this query table T_{0}", tableId);
					} else {
						throw e;
					}
				}
			}
			else{
				LOGGER.log(Level.INFO, "Materialization not enabled for this query table / user / db");
				isMaterialize = false;
			}
		}

		// isDDL set to true if isKilled (Exception) is occured while materializing as Table. 
		if (!isMaterialize || isKilled) {
			// Passing isDDL or isKilled as the drop flag forces dropQueryTableView to remove the
			// half-built object after a timeout, even in new query table mode.
			LOGGER.log(Level.INFO, "Deleting the View");
			//drop the old view if exist and create new one.
			dropQueryTableView(tableId, colStoreAdapter, isDDL ? isDDL : isKilled);
			creatView(tableId, rowStoreUserAdapter, colStoreAdapter);
		}

		syncUpdateTime = getCurrentTime();

		// START_TIME is the sync start and END_TIME the moment the rebuild finished; the same
		// start time is pushed to the FIFO map, the delay checker and Redis.
		String insertString = QueryUtil.getSQLString("InsertOrUpdateColQueryTableSyncStatus", new Object[][] { { "DBID", this.dbId }, { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID }, {"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime} }, true);
		SQLQueryAPI.executeUpdate(insertString, adminAdapter);
		ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
		SyncDelayChecker.putintoSyncedMap(zuId,dbId,tableId,Long.parseLong(syncStartTime),this.isDMLForcedSync);
		RedisQueryAPI.updateTableSyncDataToRedis(tableId, true, new String[]{syncStartTime,"1"});
		// When an auto-materialized query timed out and fell back to a view, and queryTableId is
		// not yet in the excluded set, the table is written to the auto materialization table and
		// added to the in-memory set. A failed insert is only logged, and the set is updated
		// either way.
		if (isQTAutoMaterialization && isKilled && isQTAutoMaterializationTimedOut && !SyncConfigurationUtil.isQTExcludedForAutoMaterialization(queryTableId,SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet)){
			try {
			insertString = QueryUtil.getSQLString("InsertIntoAutoMaterializationTable", new Object[][] { { "ZUID", this.zuId }, {"TABLEID", tableId } });
			SQLQueryAPI.executeUpdate(insertString, adminAdapter);
			LOGGER.log(Level.INFO, "query table ({0}) excluded for auto materialization", tableId);
			}catch (Exception e) {
				log(e);
			}
			SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet.add(tableId);
		}
		if (ChangeDataController.isNewQueryTableMode) {
			// After a rebuild the shared last-sync map gets this table's start time, so later
			// query tables in the same run that read this one see a newer dependency time and are
			// re-synced.
			if ((isDDL || isKilled) && qryIdsLastSyncTimeMap != null) {
				qryIdsLastSyncTimeMap.put(tableId, Long.parseLong(syncStartTime));
			}
			if (isMaterialize) {
				String type = "Table";
				if (isKilled) {
					type = "View";
				}
				// The map mixes key types: the Long id maps to "Table" or "View", and the String
				// "<id>_created_time" maps to the start time, so 42 gets both 42 and
				// "42_created_time".
				ChangeDataController.materializedViewInfoMap.put(tableId, type);
				ChangeDataController.materializedViewInfoMap.put("" + tableId + "_created_time", Long.parseLong(syncStartTime));
			}
		}
		addToCacheGenQueue(tableId);
  }
	
	
 
/**
 * Kills a column store session on a fresh connection. Vectorwise calls kill_session with the id;
 * other engines run a PostgreSQL cancel or terminate. Returns the call's update count on
 * Vectorwise, 1 after the PostgreSQL select, and 0 when anything throws, since exceptions are
 * printed rather than propagated.
 */
public static int KillSession(String connectionId, String vwIP)
    {
        int res = 0;
	// Other engines: the columnar credential's own database (pg_terminate_backend reaches any session).
	String dbname = ChangeDataController.isVectorwiseEngine ? "imadb" : ChangeDataController.colDBServerIpCred.dbName;
        Connection con = null;
        CallableStatement cs = null;
        PreparedStatement ps = null;
        try
        {
            // A new connection is opened because the session being killed may be blocking the
            // caller's own.
            con = ChangeDataController.colDBServerIpCred.getConnection(dbname);
	    if(ChangeDataController.isVectorwiseEngine) {
            cs = con.prepareCall("callproc kill_session (?)");
            cs.setString(1, connectionId);
            res = cs.executeUpdate();
	    }else {
		    // The leading "select ?" keeps two bind parameters in every variant, so both setInt
		    // calls below fit whichever query is chosen.
		    String query = "select pg_cancel_backend(?), pg_terminate_backend(?)";
		    // With the property unset or "1", only terminate runs. With "2" the first test fails
		    // and the second getProperty returns "2", so only cancel runs. With any other value,
		    // such as "3", neither test matches and both cancel and terminate run.
		    if(System.getProperty("coldb.cstore.query.kill.option", "1").equals("1")) {
			    query =  "select ?, pg_terminate_backend(?)";
		    }else if(System.getProperty("coldb.cstore.query.kill.option", "2").equals("2")) {
			    query =  "select ?, pg_cancel_backend(?)";
		    }
		    ps = con.prepareStatement(query);
		    // connectionId must be a numeric backend pid, as RunImpl stores from pg_backend_pid;
		    // surrounding spaces are trimmed. A non-numeric or null id throws inside the try, and
		    // the method returns 0.
		    ps.setInt(1,Integer.parseInt(connectionId.trim()));
		    ps.setInt(2,Integer.parseInt(connectionId.trim()));
		    ps.executeQuery();
                LOGGER.log(Level.INFO, "backend id {0} is closed", connectionId);
	         res = 1;
	    }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	finally
        {
            // Each resource is closed in its own try, so a failing close still lets the others
            // close.
            if (cs != null)
	        {
	            try
	            {
	                cs.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
	    if (ps != null)
	        {
	            try
	            {
	                ps.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
	        if (con != null)
	        {
	            try
	            {
	                con.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
        }
     return res;
    }


	/**
	 * Synchronized so two threads cannot claim the same id between the containsKey check and the
	 * put. The id is the current millis plus a random 0 to 100, for example 5000 + 37 = 5037,
	 * redrawn while taken. During queue cleanup it throws before registering anything.
	 */
	private static synchronized long addRunImplObj(RunImpl obj) throws Exception{
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		long id;
		do {
		id= System.currentTimeMillis()+Math.round(Math.random() * 100);
		}while (runImplMap.containsKey(id));
		runImplMap.put(id, obj);
		return id;
	}
	
	/**
	 * Hex-encodes the SHA-1 digest of the UTF-8 bytes as 40 lowercase characters. Adding 0x100 to
	 * each unsigned byte forces three hex digits, and substring(1) keeps the last two: byte 0x0a
	 * becomes 0x10a, "10a", then "0a".
	 */
	public static String makeSHA1Hash(String input)throws NoSuchAlgorithmException, UnsupportedEncodingException{
	      MessageDigest md = MessageDigest.getInstance("SHA1");
	      md.reset();
	      byte[] buffer = input.getBytes("UTF-8");
	      md.update(buffer);
	      byte[] digest = md.digest();

	      String hexStr = "";
	      for (int i = 0; i < digest.length; i++) {
		  hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
	      }
	      return hexStr;
    	}

	/**
	 * Returns converted SQL for the active dialect, consulting the static cache first when
	 * app-server query caching is on. On a miss it converts on a timed worker thread and, on the
	 * PostgreSQL engine, repairs CASE/COALESCE and set-query type mismatches against the live
	 * database. It then caches the string. If hashing fails the key stays null and the result is
	 * simply not cached.
	 */
	public static String getConvertedQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, Adapter colStoreAdapter)
	  throws Exception
	{
		// The dialect number and removal flag are part of the key, so the same SQL converted with
		// and without ORDER BY/LIMIT removal is cached separately.
		String dialectQuery = ChangeDataController.dbConversionNumber + "_" + removeOrderByAndLimitClauses + "_" + sqlQueryString;
	    String sqlKey = null;
	    try {
		    sqlKey = makeSHA1Hash(dialectQuery);
	    } catch (Exception e) {

	    }
	    // The cache is emptied once it is older than six hours (6 × 60 × 60 × 1000 = 21,600,000
	    // ms) or when the clear-time property is newer than the build time; the build time then
	    // restarts.
	    if(queryCacheBuildTime < Long.parseLong(System.getProperty("coldb.query.cache.clear.time", "0")) || System.currentTimeMillis() - queryCacheBuildTime > 6 * 60 * 60 * 1000) {
		    convQueryMap.clear();
		    queryCacheBuildTime = System.currentTimeMillis();
	    }
	    if ((ChangeDataController.isAppServerCacheEnabledForQuery) && (sqlKey != null) && (convQueryMap.containsKey(sqlKey)))
	    {

	      LOGGER.log(Level.INFO, "Converted Query From Cache {0}", sqlKey);
	      return convQueryMap.get(sqlKey);
	    }
	    Object[] convSQSArr = getConvertedSQLQueryStringAndStatement(sqlQueryString, removeOrderByAndLimitClauses);

	    String createTableString = convSQSArr[0].toString();
	    // The union repair receives the array returned by the CASE repair, so it probes and
	    // rewrites the possibly updated statement, and its string becomes the final result.
	    if(ChangeDataController.isPostgresEngine) {
	    	   convSQSArr = handleCaseDataTypeMismatchForPostgres(convSQSArr,colStoreAdapter);
	    	   createTableString = handleUnionQueriesForPostgres(convSQSArr,colStoreAdapter);
	    }
	    if ((sqlKey != null) && (createTableString != null)) {
	      convQueryMap.put(sqlKey, createTableString);
	    }
	    return createTableString;
	}

	/**
	 * A PostgreSQL build on the PostgreSQL engine skips SwisSQL and returns the input with null
	 * statement slots; the union repair checks slot 1 for null before using it.
	 */
	public static Object[] getConvertedSQLQueryStringAndStatement(String sqlQueryString, boolean removeOrderByAndLimitClauses) throws Exception {
		if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine)
		    return new Object[]{sqlQueryString, null, null};
		  else
		    return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses);
	}

	private static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses) throws Exception {
		return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses, ChangeDataController.dbConversionNumber);
	}

	/**
	 * Runs ConvertingQuery on a new thread and waits up to queryConversionKillTimeInSec seconds.
	 * The thread starts while this thread holds the monitor, and the worker needs that monitor to
	 * notify, so the notify cannot come before wait begins. State 0 after the wait means timeout:
	 * the worker is interrupted and joined, then QueryConversionException is thrown. State 2
	 * throws QueryParseException with the worker's exception as cause.
	 */
	public static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, int dialectToConvert)  throws Exception{
		ConvertingQuery conversion = new ConvertingQuery(sqlQueryString, removeOrderByAndLimitClauses, dialectToConvert);
		Thread t = null;
		synchronized (conversion) {
			t = new Thread(conversion);
			t.start();
			conversion.wait(ChangeDataController.queryConversionKillTimeInSec * 1000);
		}
		if (0 == conversion.getState()) {
			t.interrupt();
			t.join();
			throw new QueryConversionException("SwisSQLAPI conversion Query Killed (Timeout : " + ChangeDataController.queryConversionKillTimeInSec + ")", "Killed Query is " + conversion.queryStringToConvert);
		} else if (2 == conversion.getState()){
			throw new QueryParseException("SwisSQLAPI conversion Query Parsing Failed For query :: " + conversion.queryStringToConvert, conversion.thrownEx);
		} else {
			return conversion.convSQSArr;
		}
	}

	/**
	 * Converts without the removal flag and shares results through Redis. The key is the SHA-1 of
	 * "<dialect>_<sql>", which differs from getConvertedQuery's key because the flag is absent. A
	 * Redis read failure is logged and treated as a miss. A PostgreSQL build on the PostgreSQL
	 * engine returns the SQL untouched.
	 */
	public static String getConvertedSQLQuery(String sqlQueryString) throws Exception {
	  if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine) {
	    return sqlQueryString;
	  }
	  String dialectQuery = ChangeDataController.dbConversionNumber + "_" + sqlQueryString;
	  String sqlKey = null;
	  String convQuery = null;
	  try {
	    sqlKey = makeSHA1Hash(dialectQuery);
	    convQuery = RedisQueryAPI.getConvertedSQLQuery(sqlKey);
	    LOGGER.log(Level.INFO, "converted SQL Query from Redis is : {0} ", (convQuery != null));
	  } catch (Exception e) {
	    LOGGER.log(Level.SEVERE, "exception while getting converted query from redis", e);
	  }
	  // On a miss the result is converted locally and written back to Redis under the same key.
	  if(convQuery == null) {
		  convQuery = getConvertedSQLQueryStringAndStatement(sqlQueryString, false)[0].toString();
		  RedisQueryAPI.updateConvertedSQLQueryToRedis(sqlKey, convQuery);
	  }
	  return convQuery;
	}
	
	/**
	 * Runs the query on a RunImpl worker in metadata mode with table id -1 and the given kill time
	 * in minutes. It returns only the result set metadata, or null when the worker produced none.
	 */
	public static ResultSetMetaData getResultSetMetaData(String queryTableConvertedQuery, int queryKillTime, Adapter adapter) throws Exception {
		RunImpl rImpl = new RunImpl(-1, queryTableConvertedQuery, "", "", adapter, null,  true); 
		Object resultMeta = executeQueryWithThreadKillOpt(rImpl,true, queryKillTime);
		return resultMeta == null ? null : (ResultSetMetaData)resultMeta;
  }

	/**
	 * Runs a load or create on a RunImpl worker. It returns false when the run finishes; a timeout
	 * surfaces as QueryKilledException rather than as a true result, and worker failures are
	 * rethrown.
	 */
	public static boolean executeForSameThreadKillOpt(long tableId, String sql ,String deleteSql, String combineSql, 
													  int queryKillTime, Adapter adapter, Adapter transactionalAdapterForQT) throws Exception {
		RunImpl rImpl = new RunImpl(tableId, sql, deleteSql, combineSql, adapter, transactionalAdapterForQT, false);
		Object booleanResult = executeQueryWithThreadKillOpt(rImpl, false, queryKillTime);
		return booleanResult == null ? false : (Boolean)booleanResult;
	}

	/**
	 * Registers the worker, starts it while holding its monitor, and waits queryKillTime minutes;
	 * 5 minutes gives 5 × 60 × 1000 = 300,000 ms. State 0 after the wait means the worker neither
	 * finished nor failed, whether the wait timed out or cleanAllRunImplObj woke it, so its
	 * session is killed. State 2 rethrows the worker's throwable with its original type. finally
	 * always unregisters the id.
	 */
	private static Object executeQueryWithThreadKillOpt(RunImpl rImpl, boolean isResultSetMetaDataQuery, int queryKillTime) throws Exception {
		long id = addRunImplObj(rImpl);
		Object resultObject = null;
		try {
			synchronized (rImpl){
				Thread t = new Thread(rImpl);
				t.start();
				rImpl.wait(queryKillTime * 60 * 1000); //converting into milliseconds
			}
			if(0==rImpl.state){
				// KillSession swallows its own errors, so QueryKilledException is thrown whatever
				// the kill outcome. The logged SQL is masked so literals and numbers do not reach
				// the log.
				KillSession(rImpl.connectionId, ChangeDataController.colDBServerIpCred.ipAddr);
				throw new QueryKilledException("Materialization Query Killed ( Timed Out : " + queryKillTime + ")", "Killed Query is " + getMaskedSQLForLogging(rImpl.sql) );
			}
			if (2 == rImpl.state) {
				if (rImpl.thrownEx instanceof Exception) {
					throw (Exception) (rImpl.thrownEx);
				} else if (rImpl.thrownEx instanceof Error) {
					throw (Error) (rImpl.thrownEx);
				} else {
					throw new RuntimeException(rImpl.thrownEx);
				}
			}
			// Only the metadata mode returns the worker's result; load mode reports false.
			if(isResultSetMetaDataQuery) {
				resultObject = rImpl.metaDataResult;
			}else {
				resultObject = false;
			}

		} finally {
			runImplMap.remove(id);
		}
		return resultObject;
	}

	/**
	 * Wakes every caller blocked in executeQueryWithThreadKillOpt. A caller whose worker has not
	 * finished then sees state 0, kills the session and throws QueryKilledException.
	 */
	public static void cleanAllRunImplObj(){
		Iterator<Long> itr = runImplMap.keySet().iterator();
		while(itr.hasNext()){
			RunImpl runImpl = runImplMap.get(itr.next());
			// Entries can be removed by their callers while this loop runs, so a key may already
			// map to null.
			if(runImpl!=null)
			{
				synchronized (runImpl){
					runImpl.notifyAll();
				}
			}
		}
	}

	/**
	 * Worker that records its database session id and then runs either a metadata query or a query
	 * table load. The waiting thread reads state, connectionId and thrownEx after wait returns.
	 * The load helpers overwrite connectionId with the session of the transactional connection
	 * they actually use, so a kill reaches the running statement.
	 */
	private static class RunImpl implements Runnable {

		/**
		 * 0 while running, 1 after success, 2 after any throwable; volatile so the waiting thread
		 * sees the final value.
		 */
		private volatile int state = 0;
		private Throwable thrownEx = null;
		private long tableId;
		private String sql;
		private String deleteSql;
		private String combineSql;
		private Adapter adapter;
		private Adapter transAdapter;
		/**
		 * Public and volatile because executeQueryWithThreadKillOpt reads it from another thread
		 * to kill the session, possibly while a helper is replacing it.
		 */
		public volatile String connectionId = null;
		private boolean isResultSetMetaDataQuery = false;
		private ResultSetMetaData metaDataResult = null;
		
		RunImpl(long tableId, String sql, String deleteSql, String combineSql, Adapter adapter, Adapter transAdapter, boolean isResultSetMetaDataQuery) {
			this.tableId = tableId;
			this.sql = sql;
			this.deleteSql = deleteSql;
			this.combineSql = combineSql;
			this.adapter = adapter;
			this.transAdapter = transAdapter;
			this.isResultSetMetaDataQuery = isResultSetMetaDataQuery;
		}
		
		@Override
		public void run() {
			// On PostgreSQL the pid is read through transAdapter, the connection the
			// insert-into-select task runs on; on Vectorwise the ima_session value comes from the
			// plain adapter.
			try {
				String connectionIdQuery = "select dbmsinfo('ima_session')";
				if(ChangeDataController.isPostgresEngine) {
					connectionIdQuery = "select pg_backend_pid()";
					connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, transAdapter).toString();
				}
				else {
					connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
				}
				if(isResultSetMetaDataQuery) {
					metaDataResult = (ResultSetMetaData) SQLQueryAPI.executeQuery(sql, new MetaDataResultSetHandler(), null, adapter);
				}
				else {
					// New query table mode on Vectorwise chooses by deleteSql. A non-empty delete
					// means a refresh, done by insert-into-select or a temp-table combine. An
					// empty one means create-as-select into the target. Other engines always
					// delete and insert in one transaction. Legacy mode runs the statement once.
					if(ChangeDataController.isNewQueryTableMode) {
	            		if(ChangeDataController.isVectorwiseEngine) {
	            			if(!deleteSql.isEmpty()) {
	            				if(ChangeDataController.isInsertIntoSelectModeForVW) {
	            					loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);
	            				}
	    	            		else {
	    	            			loadQueryTableDataUsingCombine(tableId, deleteSql, sql, combineSql, adapter, transAdapter, this);                			
	    	            		}
	            			}
	            			else {
	            				createQueryTableAndLoadData(String.valueOf(tableId), sql, null, adapter, this);
	            			}
	            		}
	            		else {
	            			loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);
	            		}
					}
					else {
						SQLQueryAPI.executeUpdate(sql, adapter);
					}
                    LOGGER.log(Level.INFO, "loading data into query table is finished for {0} ", tableId);
				}
				// Success is set only after the whole load, including any combine, has finished.
				state = 1;
			} catch (final Throwable exp) {
				thrownEx = exp;
				state = 2;
			}
			finally {
				// notify happens under the monitor in finally, so the waiter wakes on both success
				// and failure.
				synchronized (this) {
					notify();
				}
			}
		}
	}
	
	/**
	 * Returns the current session id of the adapter's connection: pg_backend_pid on PostgreSQL,
	 * dbmsinfo('ima_session') otherwise.
	 */
	public static String getConnectionId(Adapter adapter) throws Exception {
		String connectionIdQuery = "select dbmsinfo('ima_session')";
		if(ChangeDataController.isPostgresEngine) {
			connectionIdQuery = "select pg_backend_pid()";
		}
		return SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
	}
	
	/**
	 * Same create path without a preceding delete and without session tracking.
	 */
	public static void createTable(String tableId, String createSQL, Adapter adapter) throws Exception {
		createQueryTableAndLoadData(tableId, createSQL, null, adapter, null);
	}
	
	/**
	 * The session id is recorded before any statement so a timeout kill targets this connection.
	 * An optional delete runs first, then the create. A ZDBSQLException from the create goes to
	 * the X100 recovery, which rethrows unless it can drop the stray X100 table and retry.
	 */
	public static void createQueryTableAndLoadData(String tableId, String createSQL, String deleteSQL, Adapter adapter, RunImpl impl) throws Exception {
		if(impl != null) {
			impl.connectionId = getConnectionId(adapter);
		}
		if(deleteSQL != null && !deleteSQL.isEmpty()) {
			SQLQueryAPI.executeUpdate(deleteSQL, adapter);
		}
    	try {
			SQLQueryAPI.executeUpdate(createSQL, adapter);			
		}
    	catch(ZDBSQLException e) {
    		// Only the create is guarded; a failing deleteSQL propagates unchanged.
    		createOrDropX100AndCreateTable(tableId, createSQL, adapter, e);
		}
	}
	
	public static void createOrDropX100AndCreateTable(String tableId, String createSQL, Adapter adapter, Exception e) throws Exception {
		/* When creation fails with SQLState 42000 because the X100 table already exists while the
		*  table itself does not exist, the stale X100 table is deleted and the creation is retried.
		*  Any other failure is rethrown.*/
		LOGGER.log(Level.INFO, "comes inside drop X100 table method {0}", tableId);
		Throwable throwable =  e.getCause();
		if((throwable == null) || !(throwable instanceof SQLException)) {
			throw e;
		}
		else {
			SQLException sqlEx = (SQLException) throwable;
			String[] tableNamesArr = getX100TableName(tableId, createSQL);
			String tableName = tableNamesArr[0];
			String x100TableName = tableNamesArr[1];
			if((sqlEx.getSQLState() == null) || (sqlEx.getMessage() == null)) {
				throw e;
			}
			else {
				// Existence is looked up before the condition so it can be logged with the SQL
				// state and message.
				boolean isTableExists = SyncUtil.isTableExists(tableName);
				LOGGER.log(Level.INFO, "X100 Table to deleted for SQL State {0} :: {1} :: {2}", new Object[] {sqlEx.getSQLState(), sqlEx.getMessage(), isTableExists});
				// All four parts must hold: state 42000, a message starting "Table" and ending
				// "already exists.", and the T_ table absent according to SyncUtil.
				if((sqlEx.getSQLState().equals("42000")) && (sqlEx.getMessage().startsWith("Table")) && (sqlEx.getMessage().endsWith("already exists.")) && !isTableExists) {
					// The X100 table named by getX100TableName is deleted by a script task and the
					// create is retried once; a second failure propagates to the caller.
					ScriptUtil.executeX100TableDeleteCommandTask(tableId,  x100TableName);
					LOGGER.log(Level.INFO, "X100 Table deleted successfully for {0} ", new Object[] {tableName});
					SQLQueryAPI.executeUpdate(createSQL, adapter);
					return;
				}
				else {
					throw e;
				}
			}
		}
	}

	/**
	 * Derives the T_ table name and the quoted X100 name from the id and from which suffix appears
	 * in the create SQL. Example: id "123" with "123_temp_insert" in the SQL gives
	 * T_123_temp_insert and '_sasSt_5F123_temp_insert'. Longer suffixes are tested first, because
	 * "_temp_insert" also contains "_temp" and "_insert", and "_delete_alone" contains "_delete".
	 */
	private static String[] getX100TableName(String tableId, String createSQL) {
		String tableName = "T_" + tableId;
		// The extra characters are added only when the trimmed id begins with at least two digits;
		// "7" gets none and "12" gets them.
		Pattern pattern = Pattern.compile("^\\d{2}.*$");
		Matcher matcher = pattern.matcher(tableId.trim());
		String extraChar = "5F";
		if(!matcher.matches()) {
			extraChar = "";
		}
		String x100TableName = "'_sasSt_" + extraChar + tableId + "'";
		if(createSQL.contains(tableId+"_temp_insert")) {
			tableName = "T_" + tableId + "_temp_insert";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_temp_insert'";
		}
		else if(createSQL.contains(tableId+"_temp")) {
			tableName = "T_" + tableId + "_temp";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_temp'";
		}
		else if(createSQL.contains(tableId+"_insert")) {
			tableName = "T_" + tableId + "_insert";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_insert'";
		}
		else if(createSQL.contains(tableId+"_delete_alone")) {
			tableName = "T_" + tableId + "_delete_alone";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_delete_alone'";
		}
		else if(createSQL.contains(tableId+"_delete")) {
			tableName = "T_" + tableId + "_delete";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_delete'";
		}
		return new String[] {tableName, x100TableName};
	}

	/**
	 * Runs only when combining within the interval is enabled and a combine statement exists. The
	 * combine runs in a column store transaction, and the session id is switched to that
	 * connection first so a timeout kills the combine. The delete, which drops the temp table,
	 * runs afterwards outside the transaction.
	 */
	public static void mergeQueryTableWithTempTable(String combineSql, String deleteSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		if(ChangeDataController.isQTVWCombineWithinInterval && combineSql != null && !combineSql.isEmpty()) {
			ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                @Override
                public Object execute(Object callBackData)throws Exception {
                	if(impl != null) {
            			impl.connectionId = getConnectionId(transColDBAdapter);
            		}
                	LOGGER.log(Level.INFO, "query table combineQuery : {0}", combineSql);
                	SQLQueryAPI.executeUpdate(combineSql, transColDBAdapter);
                	return null;
                }
				
			}, null);
			SQLQueryAPI.executeUpdate(deleteSql, colDBAdapter);
		}
	}
	
	/**
	 * Drops the previous temp table, creates it from the query with createSql, then merges it into
	 * the target and drops it again when interval combine is on.
	 */
	public static void loadQueryTableDataUsingCombine(long tableId, String deleteSql, String createSql, String combineSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		createQueryTableAndLoadData(String.valueOf(tableId), createSql, deleteSql, colDBAdapter, impl);
		mergeQueryTableWithTempTable(combineSql, deleteSql, colDBAdapter, transColDBAdapter, impl);
	}
	
	/**
	 * Delete and insert run in the same ColStoreTransHandler task on the transactional adapter. An
	 * empty deleteSql, as on a first build, skips the delete. The session id is taken from that
	 * adapter so a kill reaches the insert.
	 */
	public static void loadQueryTableDataUsingInsertIntoSelect(String deleteSql, String insertSql, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            @Override
            public Object execute(Object callBackData)throws Exception {
            	if(impl != null) {
        			impl.connectionId = getConnectionId(transColDBAdapter);
        		}
            	if(!deleteSql.isEmpty()) {
            		SQLQueryAPI.executeUpdate(deleteSql, transColDBAdapter);
            	}
            	SQLQueryAPI.executeUpdate(insertSql, transColDBAdapter);
            	LOGGER.log(Level.INFO, "loading data into query table is finished");
            	return null;
            }
			
		}, null);
	}

    /**
     * Worker for one SwisSQL conversion; getConvertedSQLQuery starts it and waits on it as the
     * monitor. It leaves the converted string, converted statement and original parsed statement
     * in convSQSArr.
     */
    public static class ConvertingQuery implements Runnable{
	    //0 not started, 1 converted successfully, 2 - exception thrown
		int state = 0;
		Exception thrownEx = null;
		private String queryStringToConvert;
		boolean  removeOrderByAndLimitClauses;
		String covertedSQLString;
		Object[] convSQSArr;
		int dialectToConvert;
		/**
		 * The removal option comes from coldb.swis.remove.clause.orderandlimit (default 0) unless
		 * the caller asks to remove ORDER BY and LIMIT, which forces option 3.
		 */
		int option = Integer.parseInt(System.getProperty("coldb.swis.remove.clause.orderandlimit", "0"));
		public ConvertingQuery(String sqlQry, boolean removeOrderByAndLimitClauses, int dialectToConvert) {
			queryStringToConvert = sqlQry;
			this.removeOrderByAndLimitClauses = removeOrderByAndLimitClauses;
			this.dialectToConvert = dialectToConvert;
			if(removeOrderByAndLimitClauses) {
				option = 3;
			}
		}

		public void setState(int st) {
			this.state = st;
		}

		public int getState() {
			return state;
		}

		/**
		 * Configures SwisSQL from system properties, using the defaults written here, then parses,
		 * converts and stores the result array. On success state is 1. An Exception is stored with
		 * state 2. The monitor is notified in finally so the waiting thread wakes on either
		 * outcome.
		 */
		public void run() {
    		SwisSQLAPI zSQLAPI = new SwisSQLAPI();
    		SelectQueryStatement convSQS;
    		zSQLAPI.setSQLString(queryStringToConvert);
		    zSQLAPI.setCanUseUDFFunctionsForNumeric(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.numeric","true")));
		    zSQLAPI.setCanUseUDFFunctionsForText(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.text","true")));
		    zSQLAPI.setCanUseUDFFunctionsForDateTime(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.datetime","true")));
		    zSQLAPI.setRemovalOptionForOrderAndFetchClauses(option);
		    zSQLAPI.setCanHandleStringLiteralsForDateTime(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.datetime","true")));
		    zSQLAPI.setCanHandleStringLiteralsForNumeric(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.numeric","true")));
		    zSQLAPI.setCanHandleNullsInsideINClause(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.nulls.inside.in.clause","true")));
		    zSQLAPI.setCanCastStringLiteralToText(Boolean.parseBoolean(System.getProperty("coldb.swis.cast.stringliteral.to.text","true")));
		    zSQLAPI.setCanUseIfFunctionForCaseWhenExp(Boolean.parseBoolean(System.getProperty("coldb.swis.use.iffunction.for.casewhen","false")));
		    zSQLAPI.setCanHandleHavingWithoutGroupBy(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.having.clause.alaisname","true")));
			// The parse result is cast to SelectQueryStatement, so non-SELECT input fails with
			// ClassCastException and is reported as a parse failure.
			try
			{
				SelectQueryStatement sqs = (SelectQueryStatement) zSQLAPI.parse();
				zSQLAPI.updateSwisOptionsToSQS(sqs);
				// Dialect 13 produces Vectorwise SQL; any other number produces PostgreSQL SQL.
				if (dialectToConvert == 13)
					convSQS = sqs.toVectorWiseSelect();
				else
					convSQS = sqs.toPostgreSQLSelect();
				
				// Slots are [0] converted text, [1] converted statement, [2] original parsed
				// statement; the PostgreSQL repairs read slots 1 and 2.
				covertedSQLString =convSQS.toString();
				convSQSArr = new Object[] {covertedSQLString,convSQS,sqs};
				setState(1);
			}
			catch(Exception exp)
			{
				if(exp instanceof NullPointerException) {
				    LOGGER.log(Level.SEVERE, "Query Conversion Failure - NullPointerException", exp);
				}
				this.thrownEx = exp;
				state = 2;
			}
			finally{
				synchronized (this) {
					notify();
				}

			}
		}
	}
    
    /**
     * Probes the converted query with LIMIT 0, so PostgreSQL resolves column types and returns no
     * rows. It answers true only for a 42804 ZDBSQLException caused by PSQLException whose message
     * reports that CASE or COALESCE types cannot be matched. Any other failure returns false.
     */
    public static boolean hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
    	boolean hasTypeMismatch = false;
    	try {
            new SwisSQLAPI();
            // The static SwisSQLAPI status is switched on only around rendering and the probe, and
            // always switched back in finally.
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
        	String convQueryWithLimitZero = convSqs.toString()+" LIMIT 0"; 
			ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while fetching meta for case when and coalesce queries");
            if(e instanceof ZDBSQLException && e.getCause() != null && e.getCause() instanceof PSQLException) {
            	PSQLException ex = (PSQLException)e.getCause();
            	if(ex.getSQLState().equals("42804") && ex.getMessage() != null && (ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types")) && ex.getMessage().contains("cannot be matched")) {
            		hasTypeMismatch = true;
            	}
            	log(e.getCause().getMessage());
            }
		}
    	finally {
    		SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
    	}
    	return hasTypeMismatch;
    }
    
    /**
     * A cheap upper-case keyword test avoids the probe for queries without
     * CASE...WHEN...THEN...END or COALESCE. When the probe reports a mismatch, the statement is
     * rewritten in place and a new array is returned. A StackOverflowError or any exception
     * returns the array that was passed in.
     */
    public static Object[] handleCaseDataTypeMismatchForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception {
    	String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	String convQueryUp = convQuery.toUpperCase();
        if(ChangeDataController.isPostgresEngine) {
            try {
                if(((convQueryUp.contains("CASE") && convQueryUp.contains("WHEN") && convQueryUp.contains("THEN") && convQueryUp.contains("END")) || convQueryUp.contains("COALESCE"))) {
                    SelectQueryStatement convSqs = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[1];
                	SelectQueryStatement convSqsOrg = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[2];
                	boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(convSqs, colStoreAdapter);
                	if(!hasDataTypeMismatchedColumns) {
                		return convQueryAndSelectQueryStatementsArray;
                	}
                	// The rewritten converted statement is re-rendered; the original parsed
                	// statement travels along unchanged as slot 2.
                	handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convSqsOrg, colStoreAdapter);
        			return new Object[] {convSqs.toString(),convSqs,convSqsOrg};
                }
            }
            catch(StackOverflowError so) {
            	LOGGER.log(Level.SEVERE, "Stack overflow error", so);
            	return convQueryAndSelectQueryStatementsArray;
            }
            catch(Exception e) {
            	LOGGER.log(Level.SEVERE, "Exceptioin while handling case data type mismatch", e);
            	return convQueryAndSelectQueryStatementsArray;
            }
        }
		return convQueryAndSelectQueryStatementsArray;
    }
    
    /**
     * Repairs one SELECT and its subqueries. The set operator clause is detached from both copies
     * so only this branch's select list and FROM clause are probed. It is restored in finally even
     * when a probe throws. FROM subqueries are repaired first, then the select items at the
     * COALESCE and IF function positions, then the next set branch.
     */
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Adapter colStoreAdapter) throws Exception {
    if(convSqs == null || convOrgSqs == null) {
        return;
    }
    SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
    SetOperatorClause setOpClauseOrg = convOrgSqs.getSetOperatorClause();
    boolean isSetClauseAvailable = setOpClauseOrg != null;
    convSqs.setSetOperatorClause(null);
    convOrgSqs.setSetOperatorClause(null);
    try {
    // The positions come from the converted statement; the same indexes address the original
    // statement's select list in the per-item method.
    Set<Integer> indexListForTextTypeCasting = convSqs.getCoalesceFunctionIndexList();
    indexListForTextTypeCasting.addAll(convSqs.getIfFunctionListIndexList());
    handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs.getFromClause(), convOrgSqs.getFromClause(), colStoreAdapter);
    handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convOrgSqs, indexListForTextTypeCasting, colStoreAdapter);
    if(isSetClauseAvailable) {
        handleDataTypeMismatchInCaseWhenAndCoalesceExpression(setOpClause.getSelectQueryStatement(), setOpClauseOrg.getSelectQueryStatement(), colStoreAdapter);
    }
    } finally {
    convSqs.setSetOperatorClause(setOpClause);
    convOrgSqs.setSetOperatorClause(setOpClauseOrg);
    }
    }
    
    /**
     * Walks the converted and original FROM lists in parallel by position, so the original list
     * must have at least as many items. Subquery tables and nested FROM clauses are repaired
     * recursively; plain tables are ignored.
     */
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(FromClause fromClause, FromClause fromClauseOrg, Adapter colStoreAdapter) throws Exception {
    if(fromClause == null || fromClauseOrg == null) {
        return;
    }
    Vector fromItemList = fromClause.getFromItemList();
    Vector fromItemListOrg = fromClauseOrg.getFromItemList();
    if(fromItemList == null || fromItemList.isEmpty()) {
        return;
    }
        for(int i=0;i<fromItemList.size();i++) {
            Object elementAt = fromItemList.elementAt(i);
            Object elementAtOrg = fromItemListOrg.elementAt(i);
            if(elementAt instanceof FromTable) {
            FromTable fromTable = (FromTable)elementAt;
                FromTable fromTableOrg = (FromTable)elementAtOrg;
            Object tableName = fromTable.getTableName();
                Object tableNameOrg = fromTableOrg.getTableName();
            if(tableName instanceof SelectQueryStatement) {
                handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)tableName, (SelectQueryStatement)tableNameOrg, colStoreAdapter);
            }
            else if(tableName instanceof FromClause) {
                handleDataTypeMismatchInCaseWhenAndCoalesceExpression((FromClause)tableName, (FromClause)tableNameOrg, colStoreAdapter);
            }
            }
        }
    }

    /**
     * Probes each listed select item alone as "SELECT <item> <from> LIMIT 0". A 42804 CASE,
     * COALESCE, GREATEST or LEAST "cannot be matched" error makes the item be re-converted from
     * the original with cast-all-to-text on, and its expression is replaced. Any other error is
     * rethrown, and items that probe cleanly stay unchanged.
     */
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Set<Integer> caseWhenAndCoalesceList, Adapter colStoreAdapter) throws Exception{
        if(!caseWhenAndCoalesceList.isEmpty() && convSqs != null && convOrgSqs != null) {
            for(Integer position : caseWhenAndCoalesceList) {
                SelectColumn selColumn = null;
                try {
                    selColumn = (SelectColumn) convSqs.getSelectStatement().getSelectItemList().get(position);
                    FromClause fromClause = convSqs.getFromClause();
                    String selColumnStr = selColumn.toString();
                    // An item's text can end with its list separator, as in "COALESCE(a,b) AS c,";
                    // the comma is cut so the probe is valid SQL.
                    if(selColumnStr.endsWith(",")) {
                        selColumnStr = selColumnStr.substring(0, selColumnStr.length()-1);
                    }
                    String query = "SELECT " + selColumnStr + " "+ fromClause.toString() + " LIMIT 0";
                    ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(query,new MetaDataResultSetHandler(),null, colStoreAdapter);
                }catch(Exception e) {
                    if((e instanceof ZDBSQLException) && (selColumn != null) && ((e.getCause() != null) && (e.getCause() instanceof PSQLException))) {
                        PSQLException ex = (PSQLException) e.getCause();
                        if(ex.getSQLState().equals("42804") && ex.getMessage() != null && ((ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types") || ex.getMessage().contains("ERROR: GREATEST types") || ex.getMessage().contains("ERROR: LEAST types")) && ex.getMessage().contains("cannot be matched"))) {
                            SelectColumn selColumnOrg = (SelectColumn) convOrgSqs.getSelectStatement().getSelectItemList().get(position);
                            new SwisSQLAPI();
                            try {
                                // The cast flag and index position are reset in finally so later
                                // conversions of this statement are not affected by this item.
                                convSqs.setCanCastAllToTextColumns(true);
                                convSqs.setCurrentIndexPosition(-1);
                                SelectColumn newSC = (SelectColumn)  selColumnOrg.toPostgreSQLSelect(convSqs, convOrgSqs);
                                selColumn.setColumnExpression(newSC.getColumnExpression());
                            } finally {
                                convSqs.setCanCastAllToTextColumns(false);
                                convSqs.setCurrentIndexPosition(-1);
                            }
                            // After a successful replacement the loop moves on; only unhandled
                            // errors reach the throw below.
                            continue;
                        }else {
                            log(e.getCause().getMessage());
                        }
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Applies when the converted text contains UNION, INTERSECT or EXISTS (case-sensitive) and a
     * parsed statement is available. If the LIMIT 0 probe reports mismatched UNION types, it
     * collects column types across the top-level set branches and then through FROM and WHERE
     * subqueries, rewrites items, and re-renders. Errors, including stack overflow, return the
     * unmodified string.
     */
    public static String handleUnionQueriesForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception{
        String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
        if(ChangeDataController.isPostgresEngine) {
            try {
                if((convQuery.contains("UNION") || convQuery.contains("INTERSECT") || convQuery.contains("EXISTS")) && convQueryAndSelectQueryStatementsArray[1] != null) {
                    SelectQueryStatement convSqs = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[1];
                    boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInSetQueries(convSqs, colStoreAdapter);
                    if(hasDataTypeMismatchedColumns) {
                        // Type groups and cast sets are shared across the top-level branches only;
                        // FROM and WHERE subqueries start with fresh collections below.
                        Map<Integer, List<Integer>> resultSetMetaMap = new HashMap<Integer, List<Integer>>();
                        Set<Integer> castToTextColumns = new HashSet<Integer>();
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, new HashSet<Integer>());
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getFromClause(), colStoreAdapter);
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getWhereExpression(), colStoreAdapter);
                        convQuery = convSqs.toString();
                    }
                }
            } catch (StackOverflowError so) {
                LOGGER.log(Level.SEVERE, "StackOverflow Error while handling union queries for postgres so returning the unmodified converted query", so);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while handling union queries for postgres so returning the unmodified converted query", e);
            }
        }
        return convQuery;
    }

    /**
     * Same LIMIT 0 probe as the CASE check, but true only for a 42804 error whose message reports
     * UNION types that cannot be matched.
     */
    public static boolean hasDataTypeMismatchColumnInSetQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
        boolean hasTypeMismatch = false;
        try {
            new SwisSQLAPI();
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
            String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
            ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero,new MetaDataResultSetHandler(),null, colStoreAdapter);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching meta for union queries");
            if((e instanceof ZDBSQLException) && (e.getCause() != null) && (e.getCause() instanceof PSQLException)) {
                PSQLException ex = (PSQLException) e.getCause();
                if(ex.getSQLState().equals("42804") && ex.getMessage() != null && ex.getMessage().contains("ERROR: UNION types") && ex.getMessage().contains("cannot be matched")) {
                    hasTypeMismatch = true;
                }
                log(e.getCause().getMessage());
            }
        } finally {
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
        }
        return hasTypeMismatch;
    }

    /**
     * For a set-operation statement, the set clause, LIMIT and FETCH are detached so the probe
     * returns only this branch's columns, then restored. The next branch is processed with the
     * same collections before this branch rewrites, so every branch applies the index sets
     * gathered from all branches. Columns whose types conflict are cast to text. Columns seen only
     * as untyped in the first branch are cast to a type chosen from the other branches' group.
     */
    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception{
        if(convSqs != null) {
            SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
            boolean isSetClauseAvailable = setOpClause != null;
            if(isSetClauseAvailable || convSqs.isSetOperatorSelectQueryStatement()) {
                LimitClause limitClause = convSqs.getLimitClause();
                FetchClause fetchClause = convSqs.getFetchClause();
                convSqs.setSetOperatorClause(null);
                convSqs.setLimitClause(null);
                convSqs.setFetchClause(null);
                // Adds this branch's column types to the shared map and cast sets; see
                // checkAndUpdateColumnDataTypesForPGUnionQueries.
                checkAndUpdateColumnDataTypesForPGUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
                if(isSetClauseAvailable) {
                    updateColumnIndexesForDataTypeMismatchInUnionQueries(setOpClause.getSelectQueryStatement(), colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
                }
                convSqs.setSetOperatorClause(setOpClause);
                convSqs.setLimitClause(limitClause);
                convSqs.setFetchClause(fetchClause);
                // Restoring the clauses before rewriting keeps LIMIT, FETCH and the chain of set
                // branches intact in the final text.
                convSqs.addAllIndexPositionsForStringLiterals(castToTextColumns);
                convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns();
                // Each NULL-cast index is registered, rewritten with the inferred type and
                // unregistered in turn, so every column gets its own type; indexes already cast to
                // text are skipped. The property defaults to true.
                if(Boolean.valueOf(System.getProperty("cast.null.select.to.actual.datatype.enable", "true"))) {
                    if(!castForNULLColumns.isEmpty()) {
                        for (Integer index : castForNULLColumns) {
                            if(!castToTextColumns.contains(index)) {
                                convSqs.addIndexPostionForNULLString(index);
                                convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(getDataTypeForNULLColumns(resultSetMetaMap.get(index)));
                                convSqs.removeIndexPositionForNULLString(index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a cast type from a column's compatibility group. The numeric group contains INTEGER,
     * the date group TIMESTAMP and the time group TIME, so any member selects that group's type.
     * Example: a BIGINT in another branch gives "NUMERIC". A text or boolean group, or a missing
     * group, gives "TEXT".
     */
    public static String getDataTypeForNULLColumns(List<Integer> resultSetDataTypes) {
        if(resultSetDataTypes != null && !resultSetDataTypes.isEmpty()) {
            if(resultSetDataTypes.contains(Types.INTEGER)) {
                return "NUMERIC";
            } else if(resultSetDataTypes.contains(Types.TIMESTAMP)) {
                return "TIMESTAMP";
            } else if(resultSetDataTypes.contains(Types.TIME)) {
                return "TIME";
            }
        }
        return "TEXT";
    }

    /**
     * Repairs set queries used as derived tables, each with fresh collections since their columns
     * are unrelated to the outer select.
     */
    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(FromClause fromClause, Adapter colStoreAdapter) throws Exception{
        if(fromClause != null) {
            Vector fromItemList = fromClause.getFromItemList();
            if(fromItemList != null && !fromItemList.isEmpty()) {
                for(int i = 0 ; i < fromItemList.size() ; i++) {
                    Object elementAt = fromItemList.elementAt(i);
                    if(elementAt instanceof FromTable) {
                        FromTable fromTable = (FromTable) elementAt;
                        Object tableName = fromTable.getTableName();
                        if(tableName instanceof SelectQueryStatement) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)tableName, colStoreAdapter, new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
                        } else if(tableName instanceof FromClause) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((FromClause)tableName, colStoreAdapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Repairs set queries on the right side of WHERE items and descends into nested WHERE
     * expressions, again with fresh collections per subquery.
     */
    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(WhereExpression whereExpression, Adapter colStoreAdapter) throws Exception{
        if(whereExpression != null) {
            Vector whereItemList = whereExpression.getWhereItems();
            if(whereItemList != null && !whereItemList.isEmpty()) {
                for (int i = 0; i < whereItemList.size(); i++) {
                    Object elementAt = whereItemList.elementAt(i);
                    if (elementAt instanceof WhereItem) {
                        WhereItem whereItem = (WhereItem) elementAt;
                        Object rightWhereSubQuery = whereItem.getRightWhereSubQuery();
                        if (rightWhereSubQuery != null && (rightWhereSubQuery instanceof SelectQueryStatement)) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement) rightWhereSubQuery, colStoreAdapter, new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
                        }
                    } else if (elementAt instanceof WhereExpression) {
                        updateColumnIndexesForDataTypeMismatchInUnionQueries((WhereExpression)elementAt, colStoreAdapter);
                    }
                }
            }
        }
    }

    // JDBC types treated as compatible with the given type across the branches of a set query
    public static List<Integer> getDataTypeGroupsForUnionQuery(int dataType) {
        // Each group also contains NULL and OTHER, so an untyped or driver-specific column in a
        // later branch never counts as a conflict. For example BIGINT and DOUBLE share the numeric
        // group, while VARCHAR against INTEGER does not. Types not listed return an empty list,
        // which the caller treats as a NULL-cast candidate.
        List<Integer> dataTypesGroups = new ArrayList<Integer>();
        switch(dataType) {
            case Types.LONGNVARCHAR :
            case Types.NCHAR :
            case Types.LONGVARCHAR :
            case Types.CHAR :
            case Types.VARCHAR :
                dataTypesGroups.add(Types.CHAR);
                dataTypesGroups.add(Types.VARCHAR);
                dataTypesGroups.add(Types.LONGVARCHAR);
                dataTypesGroups.add(Types.LONGNVARCHAR);
                dataTypesGroups.add(Types.NCHAR);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.BIT :
            case Types.TINYINT :
            case Types.BOOLEAN :
                dataTypesGroups.add(Types.BIT);
                dataTypesGroups.add(Types.TINYINT);
                dataTypesGroups.add(Types.BOOLEAN);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.BIGINT :
            case Types.NUMERIC :
            case Types.DECIMAL :
            case Types.INTEGER :
            case Types.SMALLINT :
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
                dataTypesGroups.add(Types.INTEGER);
                dataTypesGroups.add(Types.FLOAT);
                dataTypesGroups.add(Types.DOUBLE);
                dataTypesGroups.add(Types.DECIMAL);
                dataTypesGroups.add(Types.NUMERIC);
                dataTypesGroups.add(Types.SMALLINT);
                dataTypesGroups.add(Types.BIGINT);
                dataTypesGroups.add(Types.REAL);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.DATE :
            case Types.TIMESTAMP :
            case Types.TIMESTAMP_WITH_TIMEZONE :
                dataTypesGroups.add(Types.DATE);
                dataTypesGroups.add(Types.TIMESTAMP);
                dataTypesGroups.add(Types.TIMESTAMP_WITH_TIMEZONE);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.TIME :
            case Types.TIME_WITH_TIMEZONE :
                dataTypesGroups.add(Types.TIME);
                dataTypesGroups.add(Types.TIME_WITH_TIMEZONE);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            default:
                break;
        }
        return dataTypesGroups;
    }

    /**
     * Probes one branch with LIMIT 0 and compares each 0-based column with earlier branches.
     * Example: branch 1 gives col 0 INTEGER, so the numeric group is stored; branch 2 gives col 0
     * VARCHAR, outside that group, so col 0 is cast to text. If branch 1's col 1 has no group it
     * becomes a NULL candidate, and a TIMESTAMP in branch 2 then stores the date group used for
     * its cast.
     */
    public static void checkAndUpdateColumnDataTypesForPGUnionQueries(SelectQueryStatement sqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
        String query = sqs.toString() + " LIMIT 0";
        ResultSetMetaData resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
        int colCount = resultMeta.getColumnCount();
        int index = 0;
        for(int i = 1; i <= colCount; i++) {
            index = i - 1;
            int dataType = resultMeta.getColumnType(i);
            // Once a column is cast to text, later branches cannot change its outcome.
            if(!castToTextColumns.contains(index)) {
                if (resultSetMetaMap.containsKey(index)) {
                    List<Integer> dataTypeGroups = resultSetMetaMap.get(index);
                    // A conflict moves the column from the NULL set to the text set, since a text
                    // cast covers both.
                    if (!dataTypeGroups.contains(dataType)) {
                        castToTextColumns.add(index);
                        castForNULLColumns.remove(index);
                    }
                } else {
                    List<Integer> dataTypeGroups = getDataTypeGroupsForUnionQuery(dataType);
                    if(!dataTypeGroups.isEmpty()) {
                        resultSetMetaMap.put(index, dataTypeGroups);
                    } else {
                        castForNULLColumns.add(index);
                    }
                }
            }
        }
    }

    /**
     * Acts only in legacy query table mode or when isDDL is set. It drops the T_<id> view, then
     * the table (a foreign table in new mode on PostgreSQL), then Vectorwise statistics. Each step
     * has its own try, so a missing view or table does not stop the next step, and nothing is
     * thrown.
     */
    public static void dropQueryTableView(long tableId, Adapter colStoreAdapter, boolean isDDL) {
        if (!ChangeDataController.isNewQueryTableMode || isDDL) {
            String tableName = "T_" + tableId;
            String query = "";
            try {
                // Errors from the view drop are discarded so the table drop still runs.
                query = QueryUtil.getSQLString("DropView", new Object[][]{
                    {"TABLENAME", tableName}
                });
                SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            } catch (Exception e) {}
            try {
                String queryName = "DropTable";
                if (ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) {
                    queryName = "DropForeignTable";
                }
                query = QueryUtil.getSQLString(queryName, new Object[][]{
                    {"TABLENAME", tableName}
                });
                SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (ChangeDataController.isVectorwiseEngine) {
                    Statistics.dropStatistics(tableId, colStoreAdapter);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * On PostgreSQL, when the flag allows, every backtick is removed, so `a` becomes a.
     */
    public static String removeBackTickForCStore(String createTableString) {
        if(ChangeDataController.isBackTickRemoveAllowedForCStore && ChangeDataController.isPostgresEngine) {
            createTableString = createTableString.replaceAll("`", "");
        }
        return createTableString;
    }


    /**
     * Materializes a query table as T_<id>, or as T_<id>_temp_insert for a new-mode refresh. It
     * drops the old object when required, loads the stored query SQL and its PII columns, and
     * decides whether to strip ORDER BY and LIMIT. It then converts the SQL and builds a CREATE
     * ... AS statement, which may be turned into an INSERT. The statement runs under the kill
     * timeout. Statistics are generated when the run was not killed.
     */
    public boolean creatViewAsTable(boolean isDDL,boolean isLimitClauseQueryTable,long tableId,int queryKillTime,Set<Long> dependentList,Adapter rowStoreUserAdapter,Adapter colStoreAdapter) throws Exception {
        boolean isOptimized = false;
        boolean removeOrderByAndLimitClause = false;
        // Drops only in legacy mode or on DDL; a new-mode refresh keeps the existing table and
        // fills it again.
        dropQueryTableView(tableId, colStoreAdapter, isDDL);
        String foreign = "";
        String dbengine = "";
        // With the foreign wrapper on PostgreSQL the table is created as a foreign table on
        // cstore_server, with pglz compression when the compression flag is set.
        if(ChangeDataController.isPostgresEngine && ChangeDataController.isQueryTableWithForeignWrapper) {
            foreign = " foreign ";
            dbengine = ChangeDataController.isCstoreTableCompressionNeeded ? " SERVER cstore_server OPTIONS(compression 'pglz')" : " SERVER cstore_server ";
        }
        StringBuffer viewString = new StringBuffer("CREATE " + foreign + "Table T_");
        LOGGER.log(Level.INFO, "Create Table Materializing for {0}", tableId);
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        String dummyCreateTableString = createTableString;
        // PII columns force the create-then-insert path below, so the encryption clause can be
        // added to the table definition.
        ArrayList piiColList = SyncMetaDataCreator.getPIIColumnList(tableId, rowStoreUserAdapter);
        boolean hasPIIColumns = piiColList != null && piiColList.size() > 0;
        // Queries without LIMIT always lose ORDER BY and LIMIT. A LIMIT query keeps them unless
        // new mode is on and either Vectorwise insert-into-select mode or PII columns apply.
        // Example: a LIMIT query in legacy mode keeps its LIMIT.
        if (!isLimitClauseQueryTable || (ChangeDataController.isNewQueryTableMode && (ChangeDataController.isInsertIntoSelectModeForVW || hasPIIColumns))) {
            removeOrderByAndLimitClause = true;
        }
        String tableNameStr = "T_" + tableId;
        createTableString = removeBackTickForCStore(createTableString);
        // The removal flag is part of the cache key, so the stripped and unstripped conversions of
        // the same SQL do not collide.
        createTableString = getConvertedQuery(createTableString, removeOrderByAndLimitClause, colStoreAdapter);
        dummyCreateTableString = createTableString;
        boolean isHandledPGQuery = ChangeDataController.isPostgresEngine;

        // Remaining backticks become double quotes, which both target engines accept as identifier
        // quotes.
        String convQuery = createTableString.replaceAll("`", "\"");

        viewString.append(tableId);
        // A new-mode refresh builds into the _temp_insert table. On Vectorwise tableNameStr
        // follows it, so the create and insert below target the temp table; on PostgreSQL they
        // target T_<id>.
        if (ChangeDataController.isNewQueryTableMode && !isDDL) {
            viewString.append("_temp_insert");
            if (ChangeDataController.isVectorwiseEngine) {
                tableNameStr += "_temp_insert";
            }
        }
        viewString.append(" AS ");
        viewString.append(convQuery);
        viewString.append(dbengine);
        
        // May replace the CREATE ... AS with an INSERT into a table created from the query's
        // column metadata.
        viewString = createTableIfInsertIntoSelectOperation(dummyCreateTableString, tableNameStr, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, isHandledPGQuery, piiColList);
        
        boolean killed = handleMaterializationOperation(tableId, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, queryKillTime);
        if(!killed) {
        	generateStatistics(tableId, colStoreAdapter,true);
        }

        return killed;
    }

  /**
   * Used in new mode on PostgreSQL or when PII columns exist. On DDL, or always on Vectorwise, it
   * creates the target from the query's column structure: the query is rewritten to return at most
   * one row and passed to createColStoreDBSyncTempTable. It then returns "INSERT INTO <table>
   * <query>". In other cases the CREATE ... AS is returned unchanged. The final statement is
   * logged masked.
   */
  public StringBuffer createTableIfInsertIntoSelectOperation(String dummyCreateTableString, String tableNameStr, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns,boolean isHandledPGQuery, ArrayList piiColList) throws Exception
  {
    if((ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) || (hasPIIColumns))
    {
      // On a non-DDL PostgreSQL refresh the table already exists, so only the INSERT is produced.
      if(isDDL || ChangeDataController.isVectorwiseEngine) {
        dummyCreateTableString = removeLimit(dummyCreateTableString);
        dummyCreateTableString = removeBackTickForCStore(dummyCreateTableString);
        // On PostgreSQL the string is already converted and only needs its LIMIT and ORDER BY
        // stripped; otherwise it goes through the Redis-cached conversion.
        dummyCreateTableString = isHandledPGQuery ? dummyCreateTableString : getConvertedSQLQuery(dummyCreateTableString);
        dummyCreateTableString = removeOrderBy(dummyCreateTableString);
        dummyCreateTableString = dummyCreateTableString.replaceAll("`", "\"");

        String limitString = " LIMIT 0";
        // Vectorwise gets FETCH FIRST 1 ROWS ONLY where PostgreSQL gets LIMIT 0; either way only
        // column metadata is needed.
        if (ChangeDataController.isVectorwiseEngine) {
          limitString = " FETCH FIRST 1 ROWS ONLY";
        }

        long time = System.currentTimeMillis();
        ResultSetMetaData resultSetMetaData = null;

        dummyCreateTableString = dummyCreateTableString + " " + limitString;
        String queryTableCreateString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableNameStr, dummyCreateTableString, colStoreAdapter, resultSetMetaData, piiColList);
        // PII tables get the encryption algorithm and passphrase clause appended to their
        // definition.
        if(hasPIIColumns){
          queryTableCreateString = queryTableCreateString + " " + SyncMetaDataCreator.getEncryptionAlgorithmAndPassphrase();
        }
        // For a refresh the old temp table is dropped first, ignoring errors, so the create does
        // not hit an existing table.
        if(!isDDL) {
          try {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable",new Object [][]{{"TABLENAME", tableNameStr}}), colStoreAdapter);
          } catch (Exception e){}
        }
        SQLQueryAPI.executeUpdate(queryTableCreateString, colStoreAdapter);
        time = System.currentTimeMillis() - time;
        LOGGER.log(Level.INFO, "Query Table : Time taken for creating a query table alone (table creation without data) for query tale {0} is {1}", new Object[]{tableNameStr, time / 1000});
      }
      viewString = new StringBuffer("INSERT INTO " + tableNameStr + " ");
      viewString.append(convQuery);
    }
    log(getMaskedSQLForLogging(viewString.toString()));
    return viewString;
  }

  /**
   * Chooses the delete and combine statements that go with the load and runs them on a RunImpl
   * worker. On PostgreSQL, a refresh truncates or deletes all rows and inserts in one transaction.
   * On Vectorwise, a refresh either deletes all rows and inserts into T_<id>, or drops and
   * rebuilds the temp table and combines it. DDL runs carry no delete. Legacy mode runs the
   * statement alone.
   */
  public boolean handleMaterializationOperation(long tableId, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns, int queryKillTime) throws Exception
  {
    long startTime = System.currentTimeMillis();
    String deleteQuery = "";
    String combineOpQuery = "";
    boolean killed = false;
    String tableName = "T_" + tableId;
    String tempTableName = "T_" + tableId + "_temp_insert";

    if (ChangeDataController.isNewQueryTableMode) {
      if (ChangeDataController.isPostgresEngine) {
          // Truncate is used when the truncate flag is on, otherwise a delete of all rows.
          if(!isDDL) {
            if(ChangeDataController.isTruncateAdd)
            {
              deleteQuery = QueryUtil.getSQLString("TruncateTable",new Object [][]{{"TABLENAME", tableName}});
            }
            else {
              deleteQuery = QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName}});
            }
          }
          killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, colStoreTransAdapter);
      }
      else {
          if(!isDDL)
          {
            // Insert-into-select mode rewrites the statement to insert straight into T_<id>,
            // replacing whatever createTableIfInsertIntoSelectOperation built.
            if(ChangeDataController.isInsertIntoSelectModeForVW)
            {
                deleteQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll",new Object [][]{{"TABLENAME", tableName}});
                viewString = new StringBuffer("INSERT INTO T_" + tableId + " ");
                viewString.append(convQuery);
            }
            else {
                // The delete drops the old temp table before it is recreated from the query, and
                // the combine merges the temp table into T_<id>.
                deleteQuery = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tempTableName}});
                combineOpQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}});
                // With PII columns the temp table was just created with its encryption clause, so
                // no drop runs before the insert.
                if (hasPIIColumns) {
                  deleteQuery = "";
                }
            }
          }
          killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, combineOpQuery, queryKillTime, colStoreAdapter, colStoreTransAdapter);
          // Runs the combine here when it was not already done inside the worker; see
          // handleCombineOperation for the conditions.
          handleCombineOperation(tableId, tableName, tempTableName, colStoreAdapter, killed, isDDL);
      }
    } else {
      // Legacy mode passes a null transactional adapter; its worker executes the statement on the
      // plain adapter.
      killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, null);
    }

    long endTime = System.currentTimeMillis();
    // The millisecond difference is divided as a long before widening, so 2,500 ms logs as 2.0.
    double durationInSec = (endTime - startTime) / 1000;
    LOGGER.log(Level.INFO, "Query Table : Time taken for materialization of T_{0} is {1} in sec", new Object[]{tableId, durationInSec});
    return killed;
  }

  public void handleCombineOperation(long tableId, String tableName, String tempTableName, Adapter colStoreAdapter, boolean killed, boolean isDDL) throws Exception
  {
    // Do combine
    if(!killed && !isDDL && !ChangeDataController.isInsertIntoSelectModeForVW && !ChangeDataController.isQTVWCombineWithinInterval) {
      // Runs only in Vectorwise combine mode after a successful non-DDL refresh, when the combine
      // did not already run inside the worker. Three steps are tried in turn: a transactional
      // combine; on a structure mismatch, delete-all plus insert-select from the temp table; on a
      // syntax error or state 5000A, drop T_<id> and rename the temp table. The temp table is
      // dropped at the end.
      Object[][] nameArray = new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}};
      final String combineQuery = QueryUtil.getSQLString("ZDBQTCombine",nameArray);
      long combineStartTime = System.currentTimeMillis();
      try {
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            LOGGER.log(Level.INFO, "query table combineQuery : {0}", combineQuery);
            SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } catch (ZDBSQLException e) {
        try {
          // Any ZDBSQLException from the insert-select fallback goes to the rename step; other
          // exceptions propagate.
          handleCombineFailureAndMergeViaInsertIntoSelect(e, nameArray);
        } catch (ZDBSQLException ex) {
          handleMergeFailureAndRenameTable(ex, nameArray);
        }
      }
      LOGGER.log(Level.INFO, "Time taken for QT combine : {0} sec", ((System.currentTimeMillis() - combineStartTime) / 1000));
      // Runs on the plain adapter after the combine task has returned.
      SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable",new Object[][]{{"TABLENAME", tempTableName}}), colStoreAdapter);
      LOGGER.log(Level.INFO, "query table combine operation finished for table {0}", tableId);
    }
  }

  /**
   * Handles only a ZDBSQLException caused by an SQLException with state 5000B and a message from
   * "Table" to "not equal in structure.". In that case T_<id> is emptied and refilled from the
   * temp table in one transaction; anything else is rethrown. nameArray[0][1] is the target table
   * name.
   */
  public void handleCombineFailureAndMergeViaInsertIntoSelect(ZDBSQLException e, Object[][] nameArray) throws Exception
  {
    Throwable throwable = e.getCause();
    if (throwable != null && throwable instanceof SQLException) {
      SQLException sqlEx = (SQLException) throwable;
      if (sqlEx.getSQLState() != null && sqlEx.getSQLState().equals("5000B") && sqlEx.getMessage() != null && sqlEx.getMessage().startsWith("Table") && sqlEx.getMessage().endsWith("not equal in structure.")) {
        LOGGER.log(Level.INFO, "handling cast as char to varchar - combine error - not equal structure - insert into  select {0}", nameArray[0][1].toString());
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            String truncateQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll", nameArray);
            String insertQuery= QueryUtil.getSQLString("ZDBQTInsertIntoSelectFromTempTable", nameArray);

            SQLQueryAPI.executeUpdate(truncateQuery, colStoreTransAdapter);
            SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } else {
        throw e;
      }
    } else {
      throw e;
    }
  }

  /**
   * Last resort: on a syntax error, or state 5000A, the target is dropped and the temp table
   * renamed to it in one transaction; any other cause is rethrown.
   */
  public void handleMergeFailureAndRenameTable(ZDBSQLException ex, Object[][] nameArray) throws Exception
  {
    Throwable thr = ex.getCause();
    if (thr != null && thr instanceof SQLException) {
      SQLException sqlExc = (SQLException) thr;
      if (thr instanceof SQLSyntaxErrorException || sqlExc.getSQLState() != null && sqlExc.getSQLState().equals("5000A")) {
        LOGGER.log(Level.INFO, " insert into  select - not working - so dropping the existing table & rename the temp table {0}", nameArray[0][1].toString());
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            String dropQuery = QueryUtil.getSQLString("DropTable", nameArray);
            String renameQuery = QueryUtil.getSQLString("RenameTempTableToOrgTable", nameArray);
            SQLQueryAPI.executeUpdate(dropQuery, colStoreTransAdapter);
            SQLQueryAPI.executeUpdate(renameQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } else {
        throw ex;
      }
    } else {
      throw ex;
    }
  }

  /**
   * Does nothing unless optimization is allowed. When statistics are disabled for this table kind,
   * a regeneration row is scheduled with 10,000 changes so the insert always happens. Otherwise
   * statistics are generated now. For a base table that was optimized, optimize rows older than
   * the start time are deleted.
   */
  public void generateStatistics(long tableId, Adapter colStoreAdapter, boolean isQueryTable) throws Exception
  {
    if (ChangeDataController.isOptimizedbAllowed) {
      if(!hasStatsDisabledForUser(isQueryTable)) {
        long startTime = System.currentTimeMillis();
        boolean isOptimized = Statistics.generateStatistics(tableId, colStoreAdapter);
        long endTime = System.currentTimeMillis();
        double durationInSec = (endTime - startTime) / 1000;
        // Query tables keep their optimize rows; only base tables delete them.
        if(isOptimized && !isQueryTable) {
          String sql = QueryUtil.getSQLString("DeleteFromOptimizeTable",new Object [][]{{"TABLE_ID", tableId},{"CURRENT_TIME",startTime}});
          SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
        }
        LOGGER.log(Level.INFO, "Table T_{0}: optimizer status  :{1}\n Time taken to optimize is {2} in seconds", new Object[]{tableId, isOptimized, durationInSec});
      } else {
        updateStatsMetaTableForRegeneration(tableId, 0, 10000, colStoreAdapter, true, isQueryTable);
      }
    }
  }

  /**
   * Optionally drops Vectorwise statistics, then inserts an optimize row with the previous and
   * changed row counts. Query tables are scheduled 30 minutes (1,800,000 ms) later. No row is
   * written when the change count is 0 or less. Errors are logged, not thrown.
   */
  public void updateStatsMetaTableForRegeneration(long tableId, long previousRowCount, long currentChangesCount, Adapter colStoreAdapter, boolean removeOldStats, boolean isQueryTable)
  {
    try {
      if (ChangeDataController.isVectorwiseEngine && removeOldStats) {
        Statistics.dropStatistics(tableId, colStoreAdapter);
      }
      long startTime = System.currentTimeMillis();
      // making start time 30 minutes later for QueryTable
      if(isQueryTable){
        startTime = startTime + (30 * 60 * 1000);
      }

      // adding entry only if there are row changes
      if (currentChangesCount > 0) {
        String sql = QueryUtil.getSQLString("InsertIntoOptimizeTable",new Object [][] {{"ZUID", zuId},{"DBID", dbId},{"TABLEID",tableId},{"CURRENT_TIME",startTime},{"PREVIOUS_COUNT",previousRowCount},{"CURRENT_COUNT",currentChangesCount}});
        SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while clearing stats for table T_" + tableId, e);
    }
  }

  /**
   * Parses a marker string from ChangeDataController. "*" disables everyone. "#VW.*#" anywhere in
   * it disables Vectorwise. PostgreSQL is disabled only when the whole string equals "#CS.*#".
   * "#<dbId>#" or "#<zuId>#" disable one database or user; "#12#" with dbId 12 disables it. Base
   * tables are also disabled whenever DDL-sync optimization is off.
   */
  public boolean hasStatsDisabledForUser(boolean isQueryTable)
  {
    boolean option = false;
    if(isQueryTable) {
      option = ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("*") ||
              (ChangeDataController.isVectorwiseEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#VW.*#")) ||
              (ChangeDataController.isPostgresEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("#CS.*#")) ||
              (ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#" + dbId + "#")) ||
              (ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#" + zuId + "#"));
    }
    else {
      option = !ChangeDataController.isOptimizedbAllowedOnDDLSync ||
              ChangeDataController.tableStatsCollectionDisabledUsers.equals("*") ||
              (ChangeDataController.isVectorwiseEngine && ChangeDataController.tableStatsCollectionDisabledUsers.contains("#VW.*#")) ||
              (ChangeDataController.isPostgresEngine && ChangeDataController.tableStatsCollectionDisabledUsers.equals("#CS.*#")) ||
              (ChangeDataController.tableStatsCollectionDisabledUsers.contains("#" + dbId + "#")) ||
              (ChangeDataController.tableStatsCollectionDisabledUsers.contains("#" + zuId + "#"));
    }
    return option;
  }


  /**
   * Masks literals and numeric comparisons before logging: "where a='x' and b = 42" becomes "where
   * a='XXX' and b = 000". The first pattern replaces each quoted run, the second any "=" followed
   * by optional spaces and digits.
   */
  public static String getMaskedSQLForLogging(String query) {
    // Replaces between single quotes
    return query.replaceAll("'[^']*'", "'XXX'").replaceAll("=(\\s+)?[0-9]+", "= 000");
  }


  /**
   * By default (use.regex.toremove.limit true) every upper-case "LIMIT <digits>" preceded by
   * whitespace is removed with its trailing spaces, so "select a from t LIMIT 10 " becomes "select
   * a from t". With the property false, the text is cut at the last " limit " in any case and the
   * three spellings of "LIMIT 0" are removed.
   */
  public static String removeLimit(String qry) {
    String createTableString = qry;
    if(Boolean.valueOf(System.getProperty("use.regex.toremove.limit","true"))) {
      return qry.replaceAll("\\s+LIMIT\\s+\\d+\\s*","");
    }
    int indexLen = createTableString.toLowerCase().lastIndexOf(" limit ");
    if(indexLen != -1){
      createTableString = createTableString.substring(0, indexLen);
    }
    createTableString = createTableString.replaceAll("LIMIT 0", "");
    createTableString = createTableString.replaceAll("limit 0", "");
    createTableString = createTableString.replaceAll("Limit 0", "");
    return createTableString;
  }

  /**
   * Strips ORDER BY fragments that end in NULLS FIRST or NULLS LAST, and only when
   * isOrderByClauseRemovalAllowedInView is set. Each pass takes the last "order by" and the later
   * of the last NULLS markers after it, removes that span from a search copy, and decides whether
   * to remove it from the result. Example: "select a from t order by a asc nulls first" becomes
   * "select a from t". Text without a NULLS marker is returned unchanged.
   */
  public static String removeOrderBy(String query) {
    String createTableString = query;
    String createTableSearchString = query;
    String replaceString = "";
    String searchStringOrderBy = "order by";
    String searchStringNullsFirst = "nulls first";
    String searchStringNullsLast = "nulls last";
    int startIndex = -1;
    int endIndex = -1;
    int lastIndex = -1;
    int firstIndex = createTableString.toLowerCase().indexOf(searchStringOrderBy);
    int lengthNullsFirst = searchStringNullsFirst.length();
    int length = lengthNullsFirst;
    boolean isStringRemoved = false;

    if (ChangeDataController.isOrderByClauseRemovalAllowedInView) { //If flag is enabled, then do the following
      // The loop stops when the search copy has no "order by" or no NULLS marker left, or when the
      // span just handled started at the first "order by" of the input.
      while (createTableSearchString.toLowerCase().indexOf(searchStringOrderBy) != -1  && (createTableSearchString.toLowerCase().indexOf(searchStringNullsFirst) != -1 ||  createTableSearchString.toLowerCase().indexOf(searchStringNullsLast) != -1) && startIndex != firstIndex) {
        // getAllIndexes returns {order-by start, marker start, marker length}; the span runs from
        // the start to the end of the marker.
        int[] indexArr = getAllIndexes(createTableSearchString);
        startIndex = indexArr[0];
        endIndex = indexArr[1];
        length = indexArr[2];
        if (startIndex != -1 && endIndex != -1) {
          replaceString = createTableSearchString.substring(startIndex, endIndex + length);
          createTableSearchString = createTableSearchString.replace(replaceString, "");
          int nullsFirstIndex = replaceString.toLowerCase().indexOf(searchStringNullsFirst);
          int nullsLastIndex = replaceString.toLowerCase().indexOf(searchStringNullsLast);
          // A span containing SELECT crosses into a subquery. It is cut before that SELECT, or
          // before the first SELECT after the last quoted-SELECT-with-NULLS match, and the indexes
          // are recomputed within the shorter span before removal.
          if (replaceString.toUpperCase().indexOf("SELECT") != -1) {
            int lastEndIndex = getEndIndex(replaceString);
            int selectIndex = -1;
            if(lastEndIndex != -1){
              selectIndex = replaceString.toUpperCase().indexOf("SELECT", lastEndIndex);
            }else {
              selectIndex = replaceString.toUpperCase().indexOf("SELECT");
            }
            if(selectIndex != -1){
              replaceString = replaceString.substring(0, selectIndex);
            }
            int[] indexArray = getAllIndexes(replaceString);
            startIndex = indexArray[0];
            endIndex = indexArray[1];
            length = indexArray[2];
            if (startIndex != -1 && endIndex != -1) {
              replaceString = replaceString.substring(startIndex, endIndex + length);
              createTableString = createTableString.replace(replaceString, "");
              isStringRemoved = true;
            }
            continue;
          }
          // A span with a comma is removed only when its first comma comes after a NULLS marker,
          // as in "order by a nulls first, b nulls last"; "order by a, b nulls first" is left in
          // place.
          int commaIndex = replaceString.indexOf(",");
          if (commaIndex != -1) {
            if ((nullsFirstIndex != -1 && commaIndex > nullsFirstIndex) || (nullsLastIndex != -1 && commaIndex > nullsLastIndex)) {
              createTableString = createTableString.replace(replaceString, "");
              isStringRemoved = true;
            }
            continue;
          }
          createTableString = createTableString.replace(replaceString, "");
          isStringRemoved = true;
        } else if (startIndex == -1) {
          break;
        } else {
          // When no marker follows the last "order by", the search copy is cut before it so the
          // next pass looks further left.
          createTableSearchString = createTableSearchString.substring(0, startIndex);
        }
      }
      // Cleanup after any removal: trailing ",   '" leftovers are cut, then a dangling ORDER BY at
      // the very end, then one trailing comma.
      if (isStringRemoved) {
        createTableString = createTableString.trim();
        while (createTableString.endsWith(",   '")) {
          lastIndex = createTableString.lastIndexOf(",   '");
          createTableString = substring(lastIndex, createTableString).trim();
        }
        // A trailing ORDER BY is cut only when it starts after the end offset from
        // getEndIndexQuoteText, so one inside quoted text is kept.
        if (createTableString.toUpperCase().indexOf("ORDER BY") != -1) {
          int lastIndexQuoteText = getEndIndexQuoteText(createTableString);
          String[] patternArr = new String[]{"ORDER BY\\s*'$", "ORDER BY\\s*$", "ORDER BY '.+'$"};
          for(String patternString : patternArr){
            lastIndex = endsWithPattern(createTableString,patternString);
            if (lastIndex > 0 && lastIndex > lastIndexQuoteText) {
              createTableString = substring(lastIndex,createTableString).trim();
            }
          }
        }
        if (createTableString.endsWith(",")) {
          lastIndex = createTableString.lastIndexOf(",");
          createTableString = substring(lastIndex, createTableString);
        }
      }
    }
    return createTableString;
  }

  /**
   * Returns the prefix before endIndex; -1 returns the input unchanged.
   */
  public static String substring(int endIndex, String queryString) {
    if (endIndex != -1) {
      queryString = queryString.substring(0, endIndex);
    }
    return queryString;
  }

  /**
   * Returns where the pattern first matches the upper-cased input, or -1. The callers' patterns
   * end in $, so a match means the text ends that way.
   */
  public static int endsWithPattern(String inputString, String patternString) {
    int startIndex = -1;
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(inputString.toUpperCase());
    if (matcher.find()) {
      startIndex = matcher.start();
    }
    return startIndex;
  }

  /**
   * Returns the end offset of the last match, found by searching again from just past each
   * previous end, or -1 when nothing matches; removeOrderBy compares it with the start of a
   * trailing ORDER BY.
   */
  public static int getEndIndexQuoteText(String inputString) {
    int endIndex = -1;
    Pattern patternExclude = Pattern.compile("'\\s*.+^'\\s*'");
    Matcher matcherExclude = patternExclude.matcher(inputString.toUpperCase());
    while (((endIndex + 1) < inputString.length()) && matcherExclude.find(endIndex + 1)) {
      endIndex = (matcherExclude.end());
    }
    return endIndex;
  }

  /**
   * Returns the largest end offset over matches of the quoted-SELECT NULLS FIRST and NULLS LAST
   * patterns in the upper-cased input, or -1; removeOrderBy searches for the next SELECT after it.
   */
  public static int getEndIndex(String inputString) {
    String[] patternStringArr = new String[]{"'\\s*SELECT\\s*'\\s+[ASCDESC]*\\s+NULLS FIRST", "'\\s*SELECT\\s*'\\s+[ASCDESC]*\\s+NULLS LAST"};
    int lastEndIndex = -1;
    for(String patternString : patternStringArr){
      Pattern pattern = Pattern.compile(patternString);
      Matcher matcher = pattern.matcher(inputString.toUpperCase());
      while (matcher.find()) {
        if (lastEndIndex < matcher.end()) {
          lastEndIndex = matcher.end();
        }
      }
    }
    return lastEndIndex;
  }

    /**
     * Returns {start, end, length}: start is the last "order by", end is the later of the last
     * "nulls first" and "nulls last" found after it, or -1, and length is that marker's length (11
     * or 10). Matching ignores case. Example: "order by a nulls first, b nulls last" gives the
     * "nulls last" position and length 10.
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

        // When both markers follow the start, the one nearer the end wins so the span covers the
        // whole clause.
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

    /**
     * Reads the stored query SQL of a query table from the row store; a PostgreSQL build running
     * the Vectorwise engine uses its own query template.
     */
    public static String getQueryTableConvQuery(long tableId, Adapter userAdapter) throws Exception {
        String queryName = ChangeDataController.isPostgresBuild && ChangeDataController.isVectorwiseEngine ? "GetQTConvQuery_PGVW" : "GetQTConvQuery";
        String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLEID", tableId}});
        String createTableString = SQLQueryAPI.getFirstValue(query, userAdapter).toString();
        return createTableString;
    }

    /**
     * Loads the stored query SQL and creates the view from it.
     */
    public static void creatView(long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter) throws Exception {
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        creatView(tableId, rowStoreUserAdapter, colStoreAdapter, createTableString);
    }

    /**
     * Creates T_<id> as a view over the converted query. ORDER BY and LIMIT are always stripped,
     * and backticks are removed on PostgreSQL or turned into double quotes. The view replaces
     * nothing here, so callers drop the old object first.
     */
    public static void creatView(long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, String createTableString) throws Exception {
        StringBuffer viewString = new StringBuffer("CREATE VIEW T_");

        LOGGER.log(Level.INFO, "Create View T_{0}", tableId);
        createTableString = removeBackTickForCStore(createTableString); //No I18N
        // The true flag strips ORDER BY and LIMIT and is part of the conversion cache key.
        createTableString = getConvertedQuery(createTableString, true, colStoreAdapter);
        viewString.append(tableId).append(" AS ");
        viewString.append(createTableString.replaceAll("`", "\""));
        log(getMaskedSQLForLogging(viewString.toString()));

        SQLQueryAPI.executeUpdate(viewString.toString(), colStoreAdapter);
    }

    /**
     * Pushes a parent table's pure deletes down to one child. Rows in the parent's _delete with no
     * matching __ZDBID in _insert were deleted, not updated, and are copied into the parent's
     * _delete_alone. Then, for each relation column, the ZDBVWActualDeleteUpdation template fills
     * the child's _delete_alone from the parent's. A null column list does nothing.
     */
    public void applyParentChanges(long parentId, long childId, List relationColumnList) throws Exception {

        if (relationColumnList == null)
            return;

        log("apply parent changes");

        String parentTableName = "t_" + parentId;
        String childTableName = "t_" + childId;

        String parentActualDeleteUpdate = "insert into " + parentTableName + "_delete_alone select distinct del.__ZDBID from " + parentTableName + "_delete del left join " + parentTableName + "_insert ins on del.__ZDBID=ins.__ZDBID where ins.__ZDBID is null";

        log(parentActualDeleteUpdate);
        int rowInserted = SQLQueryAPI.executeUpdate(parentActualDeleteUpdate, colStoreAdapter);
        log(rowInserted);
        int n = relationColumnList.size();
        for (int i = 0; i < n; i++) {
            // Each ".__" is redirected to the staging table, so "t_5.__a = t_9.__b" becomes
            // "t_5_delete_alone.__a = t_9_delete_alone.__b".
            String joinRelation = relationColumnList.get(i).toString().replace(".__", "_delete_alone.__");
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWActualDeleteUpdation", new Object[][]{//No I18N
                    {"TABLENAME", childTableName + "_delete_alone"},//No I18N
                    {"PARENTTABLENAME", parentTableName + "_delete_alone"},//No I18N
                    {"CHILDTABLENAME", childTableName},//No I18N
                    {"JOINNAME", joinRelation}}), colStoreAdapter);//No I18N
        }
    }

    /**
     * True when any table lacks a CDC mod time or mod details, or its CDC time is older than its
     * last DDL time. Example: CDC 500 and DDL 600 gives true.
     */
    private boolean isCDCForced(List<Long> tableIDs, Map<Long, TableModDetails> ddlModtime) throws Exception {
        Map<Long, Long> cdcUpdationTime = RelationalUtil.getCDCModTime(tableIDs, adminAdapter);
        // Fewer CDC entries than tables means at least one table has none, so CDC must be rebuilt.
        if(cdcUpdationTime.size()<tableIDs.size()){
            return true;
        }
        for (int i = 0; i < tableIDs.size(); i++) {
            if (ddlModtime.get(tableIDs.get(i)) == null || cdcUpdationTime.get(tableIDs.get(i)) < ddlModtime.get(tableIDs.get(i)).getLastDDLModTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Syncs each relational group in turn. A group whose stored sub type is 0 is skipped. When a
     * group fails, its flat tables and sync-order tables are added to the error list so query
     * tables over them are skipped. logOrThrowException runs first, so when continueWhileException
     * is false the exception leaves before the list is updated.
     */
    public void syncRelationalTables(List<RelationalObject> relObjList, Long dbId, String clusterIp, boolean isSchedulerSync, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
        Iterator<RelationalObject> relObjItr = relObjList.iterator();
        while (relObjItr.hasNext()) {
            RelationalObject relObj = relObjItr.next();
            // These checks sit outside the try, so a stop or a waiting user request aborts the
            // whole phase.
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Relational Table Sync Due to Scheduler Stopped By Flag");
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync, dbId, clusterIp, "DBSYNC Interrupted in Relational Table Sync due to User Sync Request Waiting In Queue");

            SyncRelObject syncRelObject = null;
            try {
                syncRelObject = RelationalUtil.getSyncRelObject(relObj.getSyncOrder(), false, false, rowStoreUserAdapter, relObj, adminAdapter);
                if (syncRelObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO, "Relationship already synced {0} ", RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
                    continue;
                }
                syncRelationalTable(syncRelObject, dbSyncStartTime);
            } catch (Exception e) {
                logOrThrowException(e, "Relational Table List is " + RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString(), true);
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
     * Syncs the group after first re-checking whether its stored sync details are stale.
     */
    public void syncRelationalTable(SyncRelObject syncRelObject, Long dbSyncStartTime) throws Exception {
        syncRelationalTable(syncRelObject, true, dbSyncStartTime);
    }

    /**
     * Syncs one relational group. It first regenerates stale sync details when asked, then fully
     * resyncs new or DDL-changed tables. Otherwise every table is staged, parent deletes are
     * propagated, all combines run in one column store transaction, resets and status updates
     * follow in row store transactions, and per-table bookkeeping and staging cleanup come last.
     * Flat tables attached to the group follow.
     */
    public void syncRelationalTable(SyncRelObject syncRelObject, boolean isRegen, Long dbSyncStartTime) throws Exception {

        // isRegen is reused as the result of the staleness check, so it starts false here.
        if (isRegen) {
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
                        // Tables missing from either the stored or the fresh details are skipped
                        // in the comparison.
                        if (syncRelObject.tableModDetailsMap.get(tableId) == null || tableModDetailsMapNew.get(tableId) == null) {
                            continue;
                        } else {
                            long oldDDLTime = syncRelObject.tableModDetailsMap.get(tableId).getLastDDLModTime();
                            long oldTruncateAddTime = syncRelObject.tableModDetailsMap.get(tableId).getLastTruncateAddTime();
                            // Example: stored DDL 100 and truncate-add 200 give a max of 200; a
                            // fresh sync time of 250 means the table synced after the details were
                            // read, so they are regenerated.
                            long maxTime = oldDDLTime > oldTruncateAddTime ? oldDDLTime : oldTruncateAddTime;
                            long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
                            long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
                            long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime();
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
                // Regeneration resets the object's sub type from current details through
                // RelationalUtil.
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
            // The exist phase is skipped when the sub type is 0, or when the full resync below
            // covered every table.
            boolean isExistSync = true;
            if (syncRelObject.getSyncSubType() == 0) {
                isExistSync = false;
            }
            // if ddl modified or new table
            if (syncRelObject.getSyncSubType() == SyncConstants.NEW_SYNC || syncRelObject.getSyncSubType() == SyncConstants.RE_SYNC) {
                LOGGER.log(Level.INFO, "New table/ ddl modified so entire resync");
                // Only tables whose sync start is missing or older than their DDL change, plus
                // their dependants, are resynced. A null or empty result means every table, and
                // then there is no exist phase.
                List<Long> syncTableIds = getTableListForDDLSync(tableIDs, ddlModifiedMap, adminAdapter, relObj.getDependingMap());
                if (syncTableIds == null || syncTableIds.isEmpty()) {
                    syncTableIds = tableIDs;
                    isExistSync = false;
                }
                // Decided once for the whole subset. When true, syncNew is told to recreate CDC
                // using each table's DDL mod time.
                boolean isCDCForced = isCDCForced(syncTableIds, syncRelObject.tableModDetailsMap);
                Iterator<Long> itr = syncTableIds.iterator();
                while (itr.hasNext()) {
                    long tableId = itr.next();
                    String tableName = "T_" + tableId;
                    // The old sync status row is removed before the rebuild inserts a new one.
                    String sql = QueryUtil.getSQLString("DeleteFromSyncTable",//No I18N
                            new Object[][]{{"TABLEID", tableId},//No I18N
                                {"INSTANCEID", ChangeDataController.instanceID}});//No I18N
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
                    // The whole group is re-checked before each table against a start time taken
                    // before the loop, so a DDL change anywhere during staging aborts the group.
                    boolean isDDLModified = RelationalUtil.isDDLModified(tableIDs, rowStoreUserAdapter, Long.parseLong(syncStartTime), adminAdapter);
                    if (isDDLModified) {
                        throw new Exception("During Relational tables sync : DDL modification happened");
                    }
                    // The row count before changes are applied feeds statistics regeneration
                    // later.
                    long previousRowsCount = (long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
                    // Staging happens now, but applying it is deferred: combineArgs are kept per
                    // table and executed together after parent deletes are propagated.
                    Object[] combineArgs = syncExisting(tableName, syncRelObject.tableModDetailsMap.get(tableId).getLastSyncTime(), syncRelObject.tableModDetailsMap.get(tableId).getLastSyncFlag(), tableId, dbSyncStartTime, SyncConstants.RELATIONAL_TABLE);
                    tableIDCombineArgsMap.put(tableId, combineArgs);
                    rowsCountMap.put(tableId, previousRowsCount);
                }

                List<Object[]> parentChangesList = relObj.getParentChildChangesList();
                Iterator<Object[]> parentChangesitr = parentChangesList.iterator();
                while (parentChangesitr.hasNext()) {
                    Object[] parentChange = parentChangesitr.next();
                    long parentID = (long) parentChange[0]; //parentId;
                    long childID = (long) parentChange[1]; //childId;
                    List<String> relationalColumns = (List<String>) parentChange[2];
                    if (relationalColumns != null && !relationalColumns.isEmpty()) {

                        applyParentChanges(parentID, childID, relationalColumns);
                    }

                }
                int count = 0;
                Iterator<Long> tableIDItr = tableIDCombineArgsMap.keySet().iterator();
                List<String> resetOldMarkQuery = new ArrayList<>();
                List<String> syncUpdateQuery = new ArrayList<>();
                StringBuffer combineQuery = new StringBuffer();
                List<String> combineQueryList = new ArrayList<>();
                while (tableIDItr.hasNext()) {
                    count++;
                    // With executeInSameTransaction true, the combine and PostgreSQL paths return
                    // {apply statement, reset-mark query, status update} instead of executing
                    // them; the Vectorwise DML path applies immediately on the transactional
                    // adapter. The comma-joined buffer only decides whether any apply statement
                    // exists, and the list holds the statements actually run.
                    String[] updateQueries = updateColDBBaseTable(tableIDCombineArgsMap.get(tableIDItr.next()), true);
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

                    // Vectorwise runs each combine statement in one transaction. On PostgreSQL
                    // each entry is a "##"-joined chain of 2 to 4 steps, such as
                    // "delete##delete-alone##insert", split and run in order inside one
                    // transaction.
                    if (ChangeDataController.isVectorwiseEngine) {
                        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                            public Object execute(Object inputData) throws Exception {
                                Iterator<String> combineRelationalQuerItr = combineQueryList.iterator();
                                while (combineRelationalQuerItr.hasNext()) {
                                    String combineQueryString = combineRelationalQuerItr.next();
                                    SQLQueryAPI.executeUpdate(combineQueryString, colStoreTransAdapter);
                                }
                                LOGGER.log(Level.INFO, "combine finished for tables : {0} ", combineQueryList.toString());
                                return null;
                            }
                        }, null);
                    } else {
                        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                            public Object execute(Object callbackData) throws Exception {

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
                // ROW STORE RESET OLD MARK
                RowStoreTransHandler.INST.invokeInTransaction(new Task() {
                    // Reset-mark queries run only after the column store task above has returned,
                    // all in one row store transaction on the user adapter.
                    public Object execute(Object inputData) throws Exception {
                        for (int i = 0; i < resetOldMarkQuery.size(); i++) {
                            SQLQueryAPI.executeUpdate(resetOldMarkQuery.get(i), rowStoreUserTransAdapter);
                        }
                        return null;
                    }
                }, null);
                // ROW STORE ZSYNC TABLE UPDATE
                RowStoreTransHandler.INST.setRowStoreTransState(null);
                // Status updates run in a second, separate task on the admin transactional
                // adapter, after the handler's transaction state is cleared.
                RowStoreTransHandler.INST.invokeInTransaction(new Task() {
                    public Object execute(Object inputData) throws Exception {
                        for (int i = 0; i < syncUpdateQuery.size(); i++) {
                            SQLQueryAPI.executeUpdate(syncUpdateQuery.get(i), rowStoreAdminTransAdapter);
                        }
                        return null;
                    }
                }, null);

                // Per-table bookkeeping after every transaction has completed: FIFO map, delay
                // checker, Redis with the start time and new flag from combineArgs[7] and [5],
                // statistics, then staging cleanup.
                Iterator<Long> tableIDIterator = tableIDCombineArgsMap.keySet().iterator();
                while (tableIDIterator.hasNext()) {
                    Object[] combineArgs = tableIDCombineArgsMap.get(tableIDIterator.next());
                    Long tableIdNew = (Long) combineArgs[1];
                    Long syncStartTimeNew = Long.parseLong(combineArgs[7].toString());
                    // Total minus inserts equals the delete count; 30 deletes and 20 inserts give
                    // a total of 50 and a change count of 30.
                    long currentChangesCount = (long) combineArgs[2] - (long) combineArgs[3];
                    long previousRowsCount = rowsCountMap.get(tableIdNew) == null ? 0 : rowsCountMap.get(tableIdNew);
                    ChangeDataController.putintoFIFOMap(tableIdNew, syncStartTimeNew);
                    SyncDelayChecker.putintoSyncedMap(zuId, dbId, tableIdNew, Long.parseLong(syncStartTime), isDMLForcedSync);
                    RedisQueryAPI.updateTableSyncDataToRedis(tableIdNew, false, new String[]{combineArgs[7].toString(), combineArgs[5].toString()});

                    updateStatsMetaTableForRegeneration(tableIdNew, previousRowsCount, currentChangesCount, colStoreAdapter, false, false);
                    clearRowsInColStoreStagingTables(combineArgs[0].toString(), SyncConstants.RELATIONAL_TABLE);
                }
            }
        }
        // Cache generation is queued for every table in the sync order, including tables with no
        // changes.
        addToCacheGenQueue(tableIDs);

        if (syncRelObject.syncFlatList != null) {
            LOGGER.log(Level.INFO, "Relation Flat table exceution Start");
            for (int i = 0, j = syncRelObject.syncFlatList.size(); i < j; i++) {
                syncFlatTable(syncRelObject.syncFlatList.get(i), dbSyncStartTime);
            }
            LOGGER.log(Level.INFO, "Relation Flat table exceution End");
        }

    }

    /**
     * Walks the ids from last to first. A table whose sync start is missing or older than its DDL
     * time is added with its dependants, without duplicates. If that grows to cover every id, null
     * is returned to mean a full resync; no sync times at all also returns null. Example: ids
     * [1,2,3] with only 3 changed and no dependants gives [3].
     */
    public List<Long> getTableListForDDLSync(List<Long> tableIds, Map<Long, Long> ddlModMap, Adapter rowStoreUserAdapter, HashMap<Long, List<Long>> dependingMap) throws Exception{
        Map<Long, Long> syncTimeMap = RelationalUtil.getSyncStartTime(tableIds, rowStoreUserAdapter, ChangeDataController.instanceID);
        if(syncTimeMap==null || syncTimeMap.isEmpty()){
            return null;
        }else{
            List<Long> ddlSyncList = new ArrayList<Long>();
            for(int i=tableIds.size()-1;i>=0;i--){
                long tableId = tableIds.get(i);
                // ddlModMap must hold a time for each id that has a sync time, since the
                // comparison unboxes it.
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
     * Appends each element of list2 that list1 lacks, keeping list2's order.
     */
    public static void mergeList(List<Long> list1, List<Long> list2){
        for(int i=0;i<list2.size();i++) {
            if(!list1.contains(list2.get(i)))
                list1.add(list2.get(i));
        }
    }

    /**
     * Like the relational phase, but each cycle is fully resynced. A cycle whose stored sub type
     * is 0 is skipped, and a failure puts every table of the cycle in the error list.
     */
    public void syncCyclicTables(List<List<Long>> cyclicList,Long dbId,String clusterIp,boolean isSchedulerSync,Set<Long> errorWhileSyncList,Long dbSyncStartTime)throws Exception{
        Iterator<List<Long>> it = cyclicList.iterator();
        while(it.hasNext()){
            List<Long> cycle= it.next();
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
                errorWhileSyncList.addAll(cycle);
                LOGGER.log(Level.INFO, "Added cyclic tables list {0} to error while sync list so that its depending query tables are skipped to create", cycle.toString());
            }
        }
    }
    /**
     * Rebuilds every table of a cycle from scratch. Each one's status row is deleted and syncNew
     * forces CDC recreation with time -1. After each table the whole cycle is checked for DDL
     * changes since the start time, and any change aborts.
     */
    public void syncCyclicTable(List<Long> cyclicList, Long dbSyncStartTime) throws Exception{

        Iterator<Long> cycleItr = cyclicList.iterator();
        String syncStartTime = getCurrentTime();
        while(cycleItr.hasNext()){
            long tableId = cycleItr.next();
            String tableName = "T_" + tableId;
            String sql = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[][]{{"TABLEID", tableId},{"INSTANCEID", ChangeDataController.instanceID}});
            SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
            syncNew(tableName, tableId, dbId, new Object[]{true,-1L}, dbSyncStartTime,false);
            boolean ddlChangeStatus = RelationalUtil.isDDLModified(cyclicList, rowStoreUserAdapter, Long.parseLong(syncStartTime), adminAdapter);
            if(ddlChangeStatus) {
                throw new Exception("During Cyclic tables sync : DDL modification happened");
            }

        }
    }

    /**
     * Returns {needsCdc, time}. CDC is current when its mod time is at least both the DDL time and
     * the truncate-add time, giving {false, 0}; otherwise {true, the later of the two}. Example:
     * DDL 500, truncate 700, CDC 600 gives {true, 700}.
     */
    private Object[] isCDCCreated(long ddlModTime, long truncateAddTime, long tableID) throws Exception {
        Object[] cdcDetails =new Object[2];
        String getCDCTime = QueryUtil.getSQLString("GetCDCModTime",new Object[][]{{"TABLEID",tableID}});
        Object cdcUpdationTime = SQLQueryAPI.getFirstValue(getCDCTime, this.adminAdapter);
        if (cdcUpdationTime != null && (long)cdcUpdationTime >= ddlModTime && (long)cdcUpdationTime >= truncateAddTime) {
            cdcDetails[0] = false;
            cdcDetails[1] = 0L;
        } else {
            cdcDetails[0] = true;
            cdcDetails[1] = (ddlModTime>truncateAddTime)?ddlModTime:truncateAddTime;
        }
        return cdcDetails;
    }

    /**
     * Syncs each flat table in turn. Tables whose sub type is 0 are skipped, and a failure puts
     * the table in the error list after logOrThrowException.
     */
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

    /**
     * Syncs one flat table by sub type. NEW_SYNC builds it; RE_SYNC deletes its status row and
     * builds it again. EXIST_SYNC reloads the whole table through _insert after a truncate-add
     * without DDL, or applies staged changes otherwise, and then clears staging. When isRegen is
     * set and details changed, the object's sub type is reset first. Any failure may bump the DDL
     * time before being rethrown.
     */
    public void syncFlatTable(SyncTableObject syncTableObject, boolean isRegen, Long dbSyncStartTime) throws Exception{

        long tableId = syncTableObject.tableId;
        try {
            String tableName = "T_" + tableId;
            long startTime = System.currentTimeMillis();
            TableModDetails tableModDetails = RelationalUtil.getTableModDetails(tableId, rowStoreUserAdapter,adminAdapter);
            long modTime = 0, truncateAddTime = 0;
            if (tableModDetails != null) {
                modTime = tableModDetails.getLastDDLModTime();
                truncateAddTime = tableModDetails.getLastTruncateAddTime();

                if (isRegen && syncTableObject.tableModDetails != null) {
                    boolean resetSyncType = false;
                    // Example: stored DDL 100 and truncate-add 300 give a max of 300; a current
                    // sync time of 400 means another sync ran since, so the sub type is
                    // recomputed.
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
            if(syncTableObject.getSyncSubType() == SyncConstants.NEW_SYNC) {
                // new
                syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,false);

            } else if (syncTableObject.getSyncSubType() == SyncConstants.RE_SYNC) {
                String sql = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[][]{{"INSTANCEID", ChangeDataController.instanceID}, {"TABLEID", tableId}});
                SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
                syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,false);

            } else if (syncTableObject.getSyncSubType() == SyncConstants.EXIST_SYNC) {
                // truncateAdded
                // deleting the rows from staging tables
                if(syncTableObject.tableModDetails.isTruncateAddedWithoutDDL()){
                    // Staging is emptied before the full reload so the new _insert holds only the
                    // fresh copy.
                    clearRowsInColStoreStagingTables(tableName, SyncConstants.FLAT_TABLE);
                    syncNew(tableName, tableId, dbId, isCDCCreated(modTime, truncateAddTime, tableId), dbSyncStartTime,true);
                } else {
                    // The row count before changes is kept for statistics regeneration.
                    long previousRowsCount = (Long) SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetTableRowCount", new Object[][]{{"TABLENAME", tableName}}), this.colStoreAdapter);
                    Object[] combineArgs = syncExisting(tableName, syncTableObject.tableModDetails.getLastSyncTime(), syncTableObject.tableModDetails.getLastSyncFlag(), tableId, dbSyncStartTime, SyncConstants.FLAT_TABLE);
                    updateColDBBaseTable(combineArgs,false);
                    long currentChangesCount = (long)combineArgs[2] - (long)combineArgs[3];
                    updateStatsMetaTableForRegeneration(tableId, previousRowsCount, currentChangesCount, this.colStoreAdapter, false, false);
                }
                // Runs for both EXIST_SYNC branches after the base table has been updated.
                clearRowsInColStoreStagingTables(tableName, SyncConstants.FLAT_TABLE);
            }
            addToCacheGenQueue(tableId);
        } catch (Exception ex) {
            // The DDL time may be bumped before the exception is rethrown to the caller.
            updateTableDDLModTime(tableId, ex);
            throw ex;
        }
    }

    /**
     * On a read-write data grid, with the reset property at its default of true, a
     * TableStructureModifiedException, thrown directly or as the cause of a RuntimeException,
     * updates the table's DDL mod time. The update goes through a new RptSlaveAdapter on the user
     * credentials. Errors here are only logged.
     */
    public void updateTableDDLModTime(long tableId, Exception ex){
        try {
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



    /**
     * Stamps the CDC table for this instance's flag bit position with the sync start time.
     */
    private void updateCDCTable(String tableName, String syncStartTime) throws Exception {
        syncFlagType.updateCDCTable(syncFlagBitPosition, tableName, syncStartTime, rowStoreUserAdapter);
    }

    /**
     * Sync start and end times in this class come from the GetCurrentTime query on the row store
     * picked by getRWUserRowStoreAdapter, returned as the string form of a Long.
     */
    private String getCurrentTime() throws Exception {

        String timeQueryStr = QueryUtil.getSQLString("GetCurrentTime", true);

        Long syncStartTime = null;
        syncStartTime = (Long) SQLQueryAPI.getFirstValue(timeQueryStr,getRWUserRowStoreAdapter());
        return syncStartTime.toString();
    }

    /**
     * Builds a table's sync from scratch. It creates triggers and staging tables, stamps the CDC
     * table with the start time, loads every row into the table (or into _insert after a
     * truncate-add), and swaps that in. It then writes the status row with flag 1, updates the
     * FIFO map, delay checker and Redis, and generates statistics.
     */
    private void syncNew(String tableName, long tableId, long dbId, Object[] cdcDetails, Long dbSyncStartTime,boolean isTruncateAdded) throws Exception {
        LOGGER.log(Level.INFO,"table {0} is new :: truncateadd :: {1} " ,new Object[]{tableName,isTruncateAdded});
        int extraVarcharSize = SyncUtil.getExtraVarcharSize(this.zuId, dbId);
        // After a truncate-add the rows load into _insert and are moved into the main table
        // afterwards, and the existing status row is updated instead of inserted.
        String tableNameToLoad = isTruncateAdded ? tableName + "_insert":tableName;
        String metaUpdateQueryName = isTruncateAdded ? "UpdateColTableSyncStatus" :"InsertIntoColTableSyncStatus";

        String indexQuery ="";
        // With the index flag on, a mod-time index is created when no sync flag is used; a
        // mod-time-and-flag index is created with the flag except on PostgreSQL builds, which get
        // none.
        if(ChangeDataController.isIndexAllowedOnCdcTable) {
            Object[][] data = {{"ID", tableId}};
            if (!this.syncFlagType.isSyncWithFlag()) {
                indexQuery = QueryUtil.getSQLString("CreateIndexForModTime", data);
            } else if (!ChangeDataController.isPostgresBuild) {
                indexQuery = QueryUtil.getSQLString("CreateIndexForModTimeAndFlag", data);
            }
        }
        SyncMetaDataCreator.createTriggersAndSyncStagingTables(tableName, rowStoreUserAdapter, this.colStoreAdapter, tableId, this.adminAdapter, cdcDetails, extraVarcharSize,isTruncateAdded,indexQuery,false);
        String syncStartTime = (dbSyncStartTime == null) ? getCurrentTime() : dbSyncStartTime.toString();
        // The CDC table is stamped before the rows are read.
        updateCDCTable(tableName, syncStartTime);
        String queryStr = QueryUtil.getSQLString("ZDBGetModifiedRows", new Object[][]{{"TABLENAME", tableName}});
        String idQueryStr = QueryUtil.getSQLString("ZDBGetModifiedRowsIDAlone", new Object[][]{{"TABLENAME", tableName}});
        long updatedRowCount = 0;
        // The full-row query and the id-only query go to the same loader; which one is used
        // depends on the load path.
        updatedRowCount = populateRowsToColumnarTables(tableNameToLoad, queryStr, idQueryStr);
        String syncUpdateTime = getCurrentTime();
        LOGGER.log(Level.INFO, "updatedRowCount: {0}", updatedRowCount);
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdatecount(updatedRowCount, updatedRowCount, 0);
        }
        String sql = "";
        // if truncate added, the rows loaded into the "_insert" table are moved into the main table
        mergeChangesIfTruncateAdded(tableName, tableNameToLoad, isTruncateAdded);
        // LAST_SYNC_FLAG starts at 1, which syncExisting then alternates with 2.
        sql = QueryUtil.getSQLString(metaUpdateQueryName, new Object[][]{{"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime}, {"LAST_SYNC_FLAG", 1}, {"DBID", dbId}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}});
        SQLQueryAPI.executeUpdate(sql, this.adminAdapter);
        ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
        SyncDelayChecker.putintoSyncedMap(this.zuId, dbId, tableId, Long.parseLong(syncStartTime),isDMLForcedSync);
        RedisQueryAPI.updateTableSyncDataToRedis(tableId, false, new String[]{syncStartTime, "1"});
        generateStatistics(tableId, this.colStoreAdapter, false);
    }

    /**
     * After a truncate-add, replaces the main table's contents with _insert. Vectorwise uses a
     * combine on the plain adapter. Other engines delete or truncate, then insert-select, in one
     * transaction with lower-cased names.
     */
    public void mergeChangesIfTruncateAdded(String tableName, String tableNameToLoad, boolean isTruncateAdded) throws Exception{
        if(isTruncateAdded){
            if(ChangeDataController.isVectorwiseEngine) {
                String combineQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName},{"TEMPTABLENAME", tableNameToLoad}});
                useCombineForSync(tableName, false, combineQuery);
            } else{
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

    /**
     * Stages one table's changes since the last sync and returns the arguments needed to apply
     * them. It builds flag masks, gives them to syncFlagType, deletes CDC rows and marks changed
     * rows in the row store, clears staging, and loads _delete and _insert. Nothing is applied to
     * the base table here.
     */
    private Object[] syncExisting(String tableName, long lastSyncTime, int lastSyncFlag, long tableId, Long dbSyncStartTime, int tableMode) throws Exception {
        Timestamp lastSyncTimestamp = new Timestamp(lastSyncTime);
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        long timediff = Math.abs(lastSyncTimestamp.getTime() / 1000 - currentTimestamp.getTime() / 1000);
        Timestamp lastSyncMinusTrasactionTime = new Timestamp(lastSyncTimestamp.getTime() - (ChangeDataController.transTime * 1000));
        // The flag alternates between 1 and 2: last 1 gives (1 % 2) + 1 = 2, and last 2 gives (2 %
        // 2) + 1 = 1.
        int newSyncFlag = ((lastSyncFlag % 2) + 1);
        String syncStartTime = dbSyncStartTime == null ? getCurrentTime(): dbSyncStartTime.toString();
        LOGGER.log(Level.INFO, "Sync TableName: {0} Last Sync Time : {1} Number of Secs since last sync : {2}  Sync Minus Trans Time : {3} Sync Start Time {4}",new Object[]{tableName, lastSyncTime, timediff, lastSyncMinusTrasactionTime,syncStartTime});
        // Each position owns two bits. Position 2 gives controllerBit 4 and mask 12 (binary 1100).
        // The reset mask is 1073741823 − 12 = 1073741811, and with new flag 2 the set value is 8.
        int controllerBit = (int) Math.pow(4.0, syncFlagBitPosition - 1);
        int bitOprWhere = controllerBit * 3; //000011 for bitwise operation
        int controllerBitReset = 1073741823 - bitOprWhere;
        int controllerBitSet = controllerBit * newSyncFlag;

        syncFlagType.setAllFields(tableName, controllerBit, controllerBitSet, controllerBitReset, bitOprWhere, lastSyncFlag, lastSyncTimestamp, lastSyncMinusTrasactionTime);

        // Old CDC rows are deleted and rows are marked before staging is cleared and loaded, so
        // the load reads exactly the rows marked for this run.
        syncFlagType.deleteCDCRowsForExistSync(rowStoreUserAdapter);
        syncFlagType.markRowsForExistSync(rowStoreUserAdapter);
        long deleteCount = 0;
        long insertCount = 0;
        // Staging is emptied first so counts and later applies cover only this run's rows.
        clearRowsInColStoreStagingTables(tableName, tableMode);

        long[] resultArray = loadStagingTable(tableName, tableMode);
        deleteCount = resultArray[0];
        insertCount = resultArray[1];
        long totalCount = deleteCount + insertCount;

        if(LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdatecount(deleteCount, insertCount, (deleteCount - insertCount));
        }
        // Positional layout read by updateColDBBaseTable and syncRelationalTable: [0] name, [1]
        // id, [2] total, [3] inserts, [4] last flag, [5] new flag, [6] last sync minus transaction
        // time, [7] start time string, [8] mask, [9] reset mask, [10] set bits.
        Object[] combineArgs = new Object[11];
        combineArgs[0] = tableName; combineArgs[1] = tableId; combineArgs[2] = totalCount; combineArgs[3] = insertCount;
        combineArgs[4] = lastSyncFlag; combineArgs[5] = newSyncFlag; combineArgs[6] = lastSyncMinusTrasactionTime;
        combineArgs[7] = syncStartTime; combineArgs[8] = bitOprWhere; combineArgs[9] = controllerBitReset; combineArgs[10] = controllerBitSet;

        return combineArgs;
    }

    /**
     * The new staging model is used when it is enabled for this user and database and allowed for
     * the table mode; otherwise the old one.
     */
    private long[] loadStagingTable(String tableName, int tableMode) throws Exception{
        if(SyncUtil.isNewSyncModeEnabled(zuId, dbId) && ChangeDataController.isNewSyncModelAllowed(tableMode)) {
            return loadStagingTableByNewModel(tableName);
        }
        return loadStagingTableByOldModel(tableName);
    }

    /**
     * Loads every marked row once into _temp with the delete-id query, then, only if any arrived,
     * fills _delete and _insert from _temp inside the column store. Column names come from a dummy
     * select on the base table. Returns {deletes, inserts}, both 0 when _temp is empty.
     */
    private long[] loadStagingTableByNewModel(String tableName) throws Exception{
        long deleteCount = 0;
        long insertCount = 0;
        long tempCount = 0;
        long[] resultCountArray = new long[]{deleteCount, insertCount};
        String tempQueryStr = syncFlagType.getRowsToTempTableQueryString();
        String idQueryStr = syncFlagType.getDeleteRowsIdQueryString();

        // The temp count is what decides whether anything changed; the later counts come from the
        // two inserts.
        tempCount = populateRowsToColumnarTables(tableName + "_temp", tempQueryStr, idQueryStr);


        LOGGER.log(Level.INFO, "Temp Rows Query : {0} \n Temp idQueryStr: {1} \n No of rows moved to temp table : {2}",new Object[]{tempQueryStr, idQueryStr, tempCount});
        // Returns {0, 0} without touching _delete or _insert when nothing was marked.
        if (tempCount != 0) {
            long startTime = System.currentTimeMillis();
            deleteCount = SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBInsertIntoStagingDeleteFromTempTable", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
            long endTime = System.currentTimeMillis();
            long deleteTime = endTime - startTime;
            startTime = System.currentTimeMillis();
            String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
            String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}});
            String columnNames = SyncMetaDataCreator.getColumnNames(query, colStoreAdapter);
            query = QueryUtil.getSQLString("ZDBInsertIntoStagingInsertFromTempTable", new Object[][]{{"TABLENAME", tableName}, {"COLNAMES", columnNames}});
            insertCount = SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            endTime = System.currentTimeMillis();
            long insertTime = endTime - startTime;
            resultCountArray[0] = deleteCount;
            resultCountArray[1] = insertCount;
            LOGGER.log(Level.INFO, "Time taken to populate : _delete table {0}, _insert table {1} \n No of rows moved : _delete table {2}, _insert table {3}",new Object[]{deleteTime, insertTime, deleteCount, insertCount});
        } else {
            LOGGER.log(Level.INFO, "no changes to sync");
        }
        return resultCountArray;
    }

    /**
     * Loads delete ids into _delete first. Inserts and updates are fetched into _insert only when
     * that count is non-zero, so a round with no delete ids reports no changes at all.
     */
    private long[] loadStagingTableByOldModel(String tableName) throws Exception{
        long deleteCount = 0;
        long insertCount = 0;
        long[] resultCountArray = new long[]{deleteCount, insertCount};
        // getting _delete table
        String delQueryStr = syncFlagType.getDeleteRowsIdQueryString();
        log("delQueryStr:" + delQueryStr);
        log("check for delete changes");
        deleteCount = populateRowsToColumnarTables(tableName + "_delete", delQueryStr, delQueryStr);
        resultCountArray[0] = deleteCount;
        log("no of rows moved to delte table:" + deleteCount);
        if (deleteCount != 0) {
            // getting _insert table
            String insertQueryStr = syncFlagType.getRowsToInsertQueryString();
            log("insertQueryStr:" + insertQueryStr);
            String idQueryStr = syncFlagType.getInsertRowsIdQueryString();
            log("idQueryStr:" + idQueryStr);
            log("check for insert/update changes");
            insertCount = populateRowsToColumnarTables(tableName + "_insert", insertQueryStr, idQueryStr);
            log("no of rows moved to insert table:" + insertCount);
            resultCountArray[1] = insertCount;
        } else {
            log("No changes");
        }
        return resultCountArray;
    }

    /**
     * Applies or returns one table's staged changes. On Vectorwise, a total above
     * combineSwitchCount uses a combine; for example a switch of 1000 with a total of 1500
     * combines. On PostgreSQL within a shared transaction a "##"-joined chain is returned.
     * Otherwise DML runs now. Reset and status updates are returned in a shared transaction, or
     * executed now together with the FIFO, delay checker and Redis updates.
     */
    private String[] updateColDBBaseTable(Object[] combineArgs, boolean executeInSameTransaction) throws Exception {
        String[] updateQueries = new String[3];
        String tableName = (String) combineArgs[0];
        String tableId = (Long) combineArgs[1] + "";
        long totalCount = (Long) combineArgs[2];
        long insertCount = (Long) combineArgs[3];
        int lastSyncFlag = (Integer) combineArgs[4];
        int newSyncFlag = (Integer) combineArgs[5];
        Timestamp lastSyncMinusTrasactionTime = (Timestamp) combineArgs[6];
        String syncStartTime = (String) combineArgs[7];
        int bitOprWhere = (Integer) combineArgs[8];
        int controllerBitReset = (Integer) combineArgs[9];
        int controllerBitSet = (Integer) combineArgs[10];


        // Calling Combine
        if ((totalCount > ChangeDataController.combineSwitchCount) && ChangeDataController.isVectorwiseEngine) {
            // Deferred as updateQueries[0] when the caller batches, otherwise run at once on the
            // plain adapter.
            String combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombine", new Object[][]{{"TABLENAME", tableName}});
            // With inserts and the setting on, the _insert_delete helper table is rebuilt
            // immediately, even when the combine itself is deferred.
            if(insertCount > 0 && SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
                updateInsertDeleteTableForCombine(tableName);
                combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombineNew", new Object[][]{{"TABLENAME", tableName}});
            }
            if(executeInSameTransaction) {
                updateQueries[0] = combineQuery;
            } else {
                useCombineForSync(tableName, executeInSameTransaction, combineQuery);
            }
        } else if(ChangeDataController.isPostgresEngine && executeInSameTransaction) {
            // The chain order is delete, delete-alone, optional delete-insert, then insert; the
            // insert steps are left out when no rows were staged.
            Object[][] data = {{"TABLENAME", tableName}, {"PKCOLNAME", "__ZDBID"}};
            StringBuffer buffer = new StringBuffer("");
            buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim());
            buffer.append("##");
            buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim());
            if(insertCount > 0) {
                if (SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId)) {
                    buffer.append("##");
                    buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
                }
                buffer.append("##");
                buffer.append(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim());
            }
            updateQueries[0] = buffer.toString();
        } else {
            // Vectorwise with few changes, or a non-batched PostgreSQL call, applies the staging
            // tables through DML now.
            useDMLForSync(tableName, insertCount, executeInSameTransaction);
        }

        // Clears this run's marks from rows in the row store; a null or empty query is skipped.
        String restOldMarkQueryStr = syncFlagType.getResetOldMarkedRowsQueryString();
        log(restOldMarkQueryStr);

        long resetMarkedCount = 0;
        // Setting updated sync flag and sync times for the table
        String updateTime = getCurrentTime();
        // The new flag is stored as the last sync flag so the next run marks with the other value.
        String syncUpdateQry = QueryUtil.getSQLString("UpdateColTableSyncStatus", new Object[][]{{"START_TIME", syncStartTime}, {"END_TIME", updateTime}, {"LAST_SYNC_FLAG", newSyncFlag}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}});
        if(executeInSameTransaction) {
            updateQueries[1] = restOldMarkQueryStr;
            updateQueries[2] = syncUpdateQry;
        } else {
            // Outside a shared transaction the reset runs on the plain user adapter and the status
            // on the admin adapter, in that order.
            if(restOldMarkQueryStr != null && restOldMarkQueryStr.isEmpty() != true) {
                resetMarkedCount = SQLQueryAPI.executeUpdate(restOldMarkQueryStr, rowStoreUserAdapter);
                log("resetMarkedCount:" + resetMarkedCount);
            }
            SQLQueryAPI.executeUpdate(syncUpdateQry, adminAdapter);
            ChangeDataController.putintoFIFOMap(Long.parseLong(tableId), Long.parseLong(syncStartTime));
            SyncDelayChecker.putintoSyncedMap(zuId, dbId, Long.parseLong(tableId), Long.parseLong(syncStartTime), isDMLForcedSync);
            RedisQueryAPI.updateTableSyncDataToRedis((Long) combineArgs[1], false, new String[]{syncStartTime, "" + newSyncFlag});
        }
        return updateQueries;
    }

    /**
     * Empties the _insert, _delete, _delete_alone and _temp staging tables. Script mode on
     * PostgreSQL runs a shell script instead. Vectorwise uses its delete-all template. PostgreSQL
     * truncates or deletes depending on the truncate flag.
     */
    private void clearRowsInColStoreStagingTables(String tableName, int tableMode) throws Exception {
        if (ChangeDataController.useScriptsForCStoreSync && ChangeDataController.isPostgresEngine) {
            ScriptUtil.executeCommandTask("/bin/sh /home/sas/postgres/cstorescripts/emptytbl.sh " + tableName + " " + ChangeDataController.colDBDatabase + " " + ChangeDataController.gridSystemUserName+" "+ChangeDataController.gridSystemPassword);
        } else {
            if (ChangeDataController.isVectorwiseEngine) {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("ZDBCombineForDeleteAll", new Object[][]{{"TABLENAME", tableName + "_temp"}}));
            } else {
                LOGGER.log(Level.INFO, "deleting vw staging table");
                if (ChangeDataController.isTruncateAdd) {
                    log("truncating staging tables");
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_insert"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_delete"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME",  tableName.toLowerCase() + "_delete_alone"}}), colStoreAdapter);
                    doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("TruncateTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() + "_temp"}}));
                } else {
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_insert"}}), colStoreAdapter);
                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName + "_delete_alone"}}), colStoreAdapter);
                    doTruncateTempTableAndCreateTempTableIfNotExists(tableName, QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName.toLowerCase() +"_temp"}}));
                }
            }
        }
    }

    /**
     * Acts only in new sync mode. A delete failure with state 42500 or 42P01 whose message
     * contains "does not exist" means _temp is missing, so it is created from _insert's structure;
     * any other failure is rethrown.
     */
    private void doTruncateTempTableAndCreateTempTableIfNotExists(String tableName, String deleteQuery)throws Exception {
        if(SyncUtil.isNewSyncModeEnabled(zuId, dbId)) {
            try {
                SQLQueryAPI.executeUpdate(deleteQuery, colStoreAdapter);
            } catch (ZDBSQLException e) {
                Throwable throwable = e.getCause();
                if(throwable != null && throwable instanceof SQLException) {
                    SQLException sqlEx = (SQLException) throwable;
                    // temp table missing: create it from the _insert table's structure
                    if( sqlEx.getSQLState() != null && (sqlEx.getSQLState().equals("42500") || sqlEx.getSQLState().equals("42P01")) && sqlEx.getMessage()!=null && sqlEx.getMessage().contains("does not exist")) {
                        String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
                        String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName + "_insert"}});
                        String createTableString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableName + "_temp", query, colStoreAdapter, null);
                        SQLQueryAPI.executeUpdate(createTableString, colStoreAdapter);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Reads a per-user size from zdb.sync.rowstore.fetchsize.byuser in the form "#<zuId>:<size>#".
     * Example: "#7:5000#9:200#" with zuId 9 splits on "#9:" into ["#7:5000", "200#"] and gives
     * 200. No match, several matches or a parse error fall back to zdb.sync.rowstore.fetchsize,
     * default 100000.
     */
    public int getRowStoreFetchSize () {
        String userWiseFetchSize = System.getProperty("zdb.sync.rowstore.fetchsize.byuser", "");
        try {
            String[] array = userWiseFetchSize.split("#" + zuId + ":");
            if (array != null && array.length == 2) {
                return Integer.parseInt(array[1].split("#")[0]);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting fetch size", exp);
        }
        return Integer.getInteger("zdb.sync.rowstore.fetchsize", 100000);
    }


    /**
     * The same query serves as the id query.
     */
    private long loaderUpdate (String tableName, String queryStr) throws Exception {
        String idQueryStr = queryStr;
        return loaderUpdate(tableName, queryStr, idQueryStr);
    }


    /**
     * Streams rows from the row store in chunks of getRowStoreFetchSize into the column store
     * table. Cloud builds pass them through ParallelScpData, which copies data from the row store
     * host, before loading; on-prem builds or dev builds without scp feed the loader directly. On
     * failure partial sync files are removed and the exception rethrown. The scp helper is always
     * closed.
     */
    private long loaderUpdate (String tableName, String queryStr, String idQueryStr) throws Exception {
        long updateCount = 0;
        String currentThreadId = "" + Thread.currentThread().getId();
        ParallelFastLoader loader = new ParallelFastLoader();
        loader.setTableName(tableName);
        loader.setThreadId(currentThreadId);
        RowStoreFetcher rsf = null;
        ParallelScpData scp = null;
        if (ChangeDataController.isOnPremiseBuild == false && ChangeDataController.isDevBuildWithoutScp == false) {
            scp = new ParallelScpData(0, userRowStoreIPAddress, ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword, ChangeDataController.gridSystemPassword, ChangeDataController.scpTimeout, loader, tableName);
            rsf = new RowStoreFetcher(queryStr, idQueryStr, scp, rowStoreUserAdapter, tableName, getRowStoreFetchSize());
            scp.setThreadId(currentThreadId);
        } else {
            rsf = new RowStoreFetcher(queryStr, idQueryStr, loader, rowStoreUserAdapter, tableName, getRowStoreFetchSize());
        }
        rsf.setThreadId(currentThreadId);
        long time = System.currentTimeMillis();
        try {
            updateCount = rsf.start();
        } catch (Exception e) {
            rsf.removeFailedSyncFiles();
            throw e;
        } finally {
            if (scp != null) {
                scp.close();
            }
        }
        log("Total time is " + (System.currentTimeMillis() - time));

        return updateCount;
    }

    /**
     * Selects the load path. On-prem without batch loading uses insert-into-select on PostgreSQL,
     * or copy-out to a file plus a load script on Vectorwise. Other builds use JDBC batch inserts
     * when isJDBC is set, otherwise the parallel loader. Returns the loaded row count.
     */
    private long populateRowsToColumnarTables(String tableName, String selectQuery, String idQuery) throws Exception {
        long rowCount = 0l;
        if (ChangeDataController.isOnPremiseBuild && !ChangeDataController.isOPBatchLoading) {
            if(ChangeDataController.isPostgresEngine) {
                log("populate rows by sql insert into select (" + tableName + ")");
                rowCount = populateRowsByInsertIntoSelect(tableName, selectQuery);
            } else {
                log("populate rows by copy out to file & vwload (" + tableName + ")");
                rowCount = populateRowsBySelectIntoOutCSVAndLoad(tableName, selectQuery);
            }
        } else {
            if (ChangeDataController.isJDBC) {
                log("JDBC true (" + tableName + "):");
                rowCount = batchUpdate(tableName, selectQuery);
            } else {
                log("JDBC false (" + tableName + "):");
                rowCount = loaderUpdate(tableName, selectQuery, idQuery);
            }
        }
        return rowCount;
    }

    /**
     * The load statement runs on the row store user adapter, with the column store schema and
     * table name filled into the template.
     */
    private long populateRowsByInsertIntoSelect(String tableName, String selectQuery) throws Exception {
        String loadQuery = QueryUtil.getSQLString("LoadIntoOnpremiseCstoreTable", new Object[][] { { "SCHEMANAME", ChangeDataController.colDBDatabase }, {"TABLENAME", tableName}, {"SELECTQUERY", selectQuery}});
        return SQLQueryAPI.executeUpdate(loadQuery, rowStoreUserAdapter);
    }

	/**
	 * Removes earlier files for this table, copies the query result out to a timestamped file,
	 * runs the load script on it and deletes the file. Returns the number of rows copied out.
	 */
	private long populateRowsBySelectIntoOutCSVAndLoad(String tableName, final String selectQuery) throws Exception {
		long rowsRead = 0;
		String fileNamePrefix = ChangeDataController.sourceFileDir + tableName;
		// remove old files of this table
		String removeOldFileCommand = ScriptUtil.getOSScript()
				.getFindAndDeleteWithPrefixCommand(tableName);
		// Leftover files from earlier runs are removed by table-name prefix before the new file is
		// written.
		ScriptUtil.executeCommandTask(removeOldFileCommand, false, true);

		String fileName = fileNamePrefix + "_" + System.currentTimeMillis() + ".txt";
		String query = QueryUtil.getSQLString("SelectIntoOutFile", new Object[][] { { "QUERYSTRING", selectQuery },
				{ "FILENAME", fileName } }, true);

		// fetch data from rowstore and save the query result as csv and execute load
		// script
		rowsRead = Long.valueOf(OnPremiseRowStoreFetcherAndLoader.copyOut(
				rowStoreUserAdapter.getConnection(), fileName, query)).intValue();
		log("executing loadscript.sh");
		String loadScriptCommand = ScriptUtil.getOSScript().getLoadScriptCommand(tableName,
				fileName, false);
		ScriptUtil.executeCommandTask(loadScriptCommand);
		ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getFindAndDeleteCommand(fileName));
		return rowsRead;
	}
	

	/**
	 * Runs the combine on the transactional adapter when a transaction is needed, otherwise on the
	 * plain adapter, and logs how long it took.
	 */
	private void useCombineForSync(String tableName, boolean isTransactionNeeded, String combineQuery) throws Exception {
		// using combine for sync
		log("combine : " + combineQuery);
		long time = System.currentTimeMillis();
		if(isTransactionNeeded) {
			SQLQueryAPI.executeUpdate(combineQuery,colStoreTransAdapter);
		} else {
			SQLQueryAPI.executeUpdate(combineQuery,colStoreAdapter);
		}
		LOGGER.log(Level.INFO, "The time taken for combine is {0}", (System.currentTimeMillis() - time));
	}

	/**
	 * Applies staging tables to the base table in a fixed order: remove rows listed in _delete,
	 * remove _delete_alone rows, optionally remove rows that are about to be re-inserted, then
	 * insert from _insert. On PostgreSQL the three staging tables are analyzed first and the timer
	 * restarted so the delete time excludes the analysis. The insert steps are skipped when
	 * nothing was staged.
	 */
	private void updateTableWithStaging(String tableName, long insertCount, Adapter adapter) throws Exception {
		Object[][] data = new Object[][] { { "TABLENAME", tableName }, { "PKCOLNAME", "__ZDBID" } };
		long startTime = System.currentTimeMillis();
		if(ChangeDataController.isPostgresEngine) {
			String[] tableNames = new String[]{tableName + "_delete", tableName + "_delete_alone", tableName + "_insert"};
			Statistics.analyzeCStoreTable(tableNames, adapter);
			startTime = System.currentTimeMillis();
		}
		int delAffected = SQLQueryAPI
				.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim(), adapter);
		long deleteTime = System.currentTimeMillis() - startTime;
		
		startTime = System.currentTimeMillis();
		int delAloneAffected = SQLQueryAPI
				.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim(), adapter);
		long deleteAloneTime = System.currentTimeMillis() - startTime;

		long insertTime = 0;
		int insAffected = 0;
		if(insertCount > 0)	{ // if no rows were loaded into insert table skip insert SQL
			if(SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId))	{
				startTime = System.currentTimeMillis();
				log("_insert_delete query : "+SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
				delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim(), adapter);
			}
			startTime = System.currentTimeMillis();
			insAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim(), adapter);
			insertTime = System.currentTimeMillis() - startTime;
		}
		LOGGER.log(Level.INFO, "Time taken to analyze all staging table is {0}, Delete Rows {1}, Delete Time {2}, Delete Alone Rows {3}, Delete Alone Time {4}, Insert Rows {5}, Insert Time {6}", new Object[]{tableName, delAffected, deleteTime, delAloneAffected, deleteAloneTime, insAffected, insertTime});
	}	

	/**
	 * On Vectorwise, staging is applied either inside the caller's transaction or in a new one.
	 * Script mode on PostgreSQL runs three shell scripts for delete, delete-alone and insert.
	 * Otherwise staging is applied in a new column store transaction.
	 */
	@SuppressWarnings("rawtypes")
	private void useDMLForSync(final String tableName, final long insertCount, final boolean executeInSameTransaction) throws Exception {
		log("Using dml ..");
		final Object data[][] = new Object[][] { { "TABLENAME", tableName }, { "PKCOLNAME", "__ZDBID" } };
		if (ChangeDataController.isVectorwiseEngine ) {
			if (executeInSameTransaction) {
				updateTableWithStaging(tableName, insertCount, colStoreTransAdapter);
			} else {
				updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
			}
		} else if(ChangeDataController.useScriptsForCStoreSync){
			log("usign script for sync for cstore");
			String qry ="";
			qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdelete.sh "+tableName+" __ZDBID "+ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+ " "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);
			qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdeletealone.sh "+tableName+" __ZDBID " +ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+ " "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);
			qry = "/bin/sh /home/sas/postgres/cstorescripts/insval.sh "+tableName+" "+ChangeDataController.colDBDatabase+ " "+ChangeDataController.gridSystemUserName+" "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);

		} else {
			updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
		}
		LOGGER.log(Level.INFO, " dml finished ..");
	}

	/**
	 * Wraps updateTableWithStaging in its own ColStoreTransHandler task on the given transactional
	 * adapter.
	 */
	private void updateTableWithStagingInNewTransaction(final String tableName,
			final long insertCount, final Adapter colStoreTransAdapter) throws Exception {
		ColStoreTransHandler.INST.invokeInTransaction(new Task() {
			@Override
			public Object execute(Object callBackData) throws Exception
			{
				updateTableWithStaging(tableName, insertCount, colStoreTransAdapter);
				LOGGER.log(Level.INFO,"dml update finished for tablename :{0}",tableName);
				return null;
			}
		}, null);
	}

	/**
	 * Drops and recreates the _insert_delete helper table that ZDBVWCombineNew reads, logging how
	 * many rows it received.
	 */
	private void updateInsertDeleteTableForCombine(String tableName) throws Exception {
		String query = QueryUtil.getSQLString("ZDBDropInsertDeleteTempTable", new Object[][] { { "TABLENAME", tableName } } );
		SQLQueryAPI.executeUpdate(query, colStoreAdapter); // No I18N
		query = QueryUtil.getSQLString("ZDBCreateInsertDeleteTempTable", new Object[][] { { "TABLENAME", tableName } } );
		LOGGER.log(Level.INFO, "rows inserted into _insert_delete : {0}", SQLQueryAPI.executeUpdate(query, colStoreAdapter)); 
	}

	/**
	 * Runs the query with this object as the result handler and the table name as callback data; a
	 * null result, from an empty result set, counts as 0 rows.
	 */
	@SuppressWarnings("rawtypes")
	private int batchUpdate (String tableName, String queryString) throws Exception{
		Integer rowCount = (Integer)SQLQueryAPI.executeQuery(queryString, this, tableName, rowStoreUserAdapter);
		return rowCount == null ? 0 : rowCount;
	}

	/**
	 * For a non-empty result set, prepares one insert with a placeholder per column on a new
	 * ColStoreTransAdapter inside a column store transaction, and lets ParallelLoader batch the
	 * rows. The statement is closed in finally. An empty result set returns null.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object handleResult(final ResultSet rs, Object callBackData) throws Exception {
		final String tableName = (String) callBackData;
		ResultSetMetaData resultMeta = null;
		if (rs.next()) {
			resultMeta = rs.getMetaData();
			resultMeta = rs.getMetaData();
			final int colCount = resultMeta.getColumnCount();

			Integer rowCount = null;
			rowCount = (Integer)ColStoreTransHandler.INST.invokeInTransaction(new Task() {				
				@Override
				public Object execute(Object callBackData) throws Exception
				{
					PreparedStatement pstmt = null;
					int count = 0;
					try {
						String preStmtQuery = getPreparedStatement(colCount, tableName);
						pstmt = new ColStoreTransAdapter(colStoreAdapter.credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN).getConnection().prepareStatement(preStmtQuery);

						ParallelLoader pl = new ParallelLoader(pstmt, rs, colCount);
						pl.setThreadId( ""+Thread.currentThread().getId());
						count = pl.batchUpdate();
						return count;
					} finally {
						if (pstmt != null) {
							pstmt.close();
						}
					}
				}
			},null);

			return rowCount;
		} else {
			return resultMeta;
		}
	}

	public static void sync() throws Exception {

	}

	/**
	 * Takes the start time from the database clock. On a read-only grid the time is shared with
	 * every table as dbSyncStartTime; on a read-write grid each table takes its own. The status
	 * row is written in finally, so a run that throws records status 0. Status is 1 only when no
	 * failure was swallowed and this is not a default customer scheduler sync.
	 */
	public void syncDB(boolean isMaterialize, boolean isSyncLockNeeded, boolean allowToIncreaseCoreThread, boolean isSchedulerSync, String clusterIp, Long acquiredBy, List[] dependingTablesList, boolean isDefaultCustomerSchedulerSync) throws Exception {
		long syncStartTime = Long.parseLong(getCurrentTime());
		Long dbSyncStartTime = null;
		if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
			dbSyncStartTime = new Long(syncStartTime);
		}
		int status = 0;
		try {
			synchronize(isMaterialize, isSyncLockNeeded, allowToIncreaseCoreThread, isSchedulerSync, clusterIp, acquiredBy, dependingTablesList, dbSyncStartTime, isDefaultCustomerSchedulerSync);
			if (isExceptionCaughtWhileDBSync || isDefaultCustomerSchedulerSync)	{
				status = 0;
			} else	{
				status = 1;
			}
		} finally	{
			long curTime = Long.parseLong(getCurrentTime());
			String updateSql = QueryUtil.getSQLString("InsertIntoColDBSyncStatus", new Object[][] { { "ZUID", zuId }, { "DBID", dbId }, { "INSTANCEID", ChangeDataController.instanceID }, { "STATUS", status }, { "STARTTIME", syncStartTime }, { "ENDTIME", curTime } }, true);
			SQLQueryAPI.executeUpdate(updateSql, adminAdapter);
		}
	}

	/**
	 * Exceptions go to SEVERE with their stack trace, other values to INFO as text; null is
	 * ignored.
	 */
	private static void log(Object msg) {
		if (msg != null) {
			if (msg instanceof Exception) {
				LOGGER.log(Level.SEVERE, "Exception Caught while sync", (Exception) msg);
			} else {
				LOGGER.log(Level.INFO, msg.toString());
			}
		}
	}

	/**
	 * Sets server.dir to "..", loads the SQL templates from conf/ZohoDB/CdcQueries.xml under it,
	 * and logs how long sync() takes.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("server.dir","..");
		TemplateAPI.scanAndLoadSQLFiles( new String[]{System.getProperty("server.dir")+"/conf/ZohoDB/CdcQueries.xml"});
		long time = System.currentTimeMillis();
		sync();
		log("The time taken " + (System.currentTimeMillis() - time));
	}

	public long getQueryTableId() {
		return queryTableId;
	}

	public void setQueryTableId(long queryTableId) {
		this.queryTableId = queryTableId;
	}

	public long getZuid() {
		return zuId;
	}

	public long getQueryTableLastDDLModTime() {
		return queryTableLastDDLModTime;
	}

	public void setQueryTableLastDDLModTime(long queryTableLastDDLModTime) {
		this.queryTableLastDDLModTime = queryTableLastDDLModTime;
	}

	public boolean getContinueWhileException() {
		return continueWhileException;
	}

	public void setContinueWhileException(boolean continueWhileException) {
		this.continueWhileException = continueWhileException;
	}

	public void setDMLForcedSyncBool(boolean isDMLForcedSync) {
		this.isDMLForcedSync = isDMLForcedSync;
	}

	/**
	 * In continue mode the failure is logged and, when isExceptionCaught is true, the run is
	 * marked failed for syncDB; otherwise the exception is rethrown unchanged.
	 */
	public void logOrThrowException(Exception ex, String logMsg, boolean isExceptionCaught) throws Exception {
		if(continueWhileException) {
			log("Exception caught while doing sync for Scheduler for " +logMsg);
			log(ex);
			if (isExceptionCaught)	{
				isExceptionCaughtWhileDBSync = isExceptionCaught;
			}
		} else {
			throw ex;
		}
	}

	/**
	 * colDBInsertMode selects DEFAULT (0), ROW (1) or BULK (2), and any other value throws
	 * ArrayIndexOutOfBoundsException. The mode is set on both the transactional and the plain
	 * column store adapter.
	 */
	public void setColDBInsertMode() throws Exception {
		final String[] insertModeTypes = new String[]{"DEFAULT", "ROW", "BULK"};
		String query = "SET INSERTMODE "+insertModeTypes[ChangeDataController.colDBInsertMode];
		SQLQueryAPI.executeUpdate(query, colStoreTransAdapter);
		SQLQueryAPI.executeUpdate(query, colStoreAdapter);
	}

	public boolean isSyncLockRemoved() {
		return isSyncLockRemoved;
	}

	/**
	 * On a read-write data grid the user row store adapter is used; otherwise the other-grid
	 * adapter.
	 */
	public ReUseRptSlaveAdapter getRWUserRowStoreAdapter() {
		if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
			return rowStoreUserAdapter;
		}
		return rowStoreUserAdapterOtherGrid;
	}

	/**
	 * Cluster id for pregeneration; null means no pregeneration is requested, and the value is
	 * passed along when tables are queued for cache generation.
	 */
	String pregenSyncClusterID = null;
	public void setPregenSyncReq(String pregenSyncClusterID) {
		this.pregenSyncClusterID = pregenSyncClusterID;
	}

	public boolean isPregenSyncReq() {		
		return pregenSyncClusterID != null;
	}	

	public void addToCacheGenQueue(Long tableId)	{
		List<Long> tableIds = new ArrayList<Long>();
		tableIds.add(tableId);
		addToCacheGenQueue(tableIds);
	}

	/**
	 * Queues the ids with the pregen cluster id and database id unless coldb.cachegen.queue.add is
	 * set to false.
	 */
	public void addToCacheGenQueue(List<Long> tableIds)	{
		if (Boolean.parseBoolean(System.getProperty("coldb.cachegen.queue.add", "true")))	{
			RedisQueryAPI.addToCacheGenQueue(tableIds, pregenSyncClusterID, dbId);
		}
	}
}
