package com.zoho.columnardb.controller.vw;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelScpData;
import com.zoho.columnardb.controller.vw.load.RowStoreFetcher;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler{
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());


    private String userRowStoreIPAddress;
    private SyncFlagType syncFlagType;
    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
    private ReUseRptSlaveAdapter adminAdapter;
    private long zuId;
    private long dbId;
    private int syncFlagBitPosition;

    private boolean isDMLForcedSync = false;

    private Object[] syncExisting(String tableName, long lastSyncTime, int lastSyncFlag, long tableId, Long dbSyncStartTime, int tableMode) throws Exception {
        Timestamp t1 = new Timestamp(lastSyncTime);
        Timestamp t2 = new Timestamp(System.currentTimeMillis());
        long timediff = Math.abs(t1.getTime() / 1000 - t2.getTime() / 1000);
        // The cutoff is moved back by transTime seconds from the last sync. For example, transTime
        // 30 subtracts 30000 ms.
        Timestamp lastSyncMinusTrasactionTime = new Timestamp(t1.getTime() - (ChangeDataController.transTime * 1000));
        // The flag alternates between 1 and 2: last flag 1 gives 2, last flag 2 gives 1, and 0
        // gives 1.
        int newSyncFlag = ((lastSyncFlag % 2) + 1);
        // updateColDBBaseTable later parses this with Long.parseLong, so it must stay a plain
        // number string.
        String syncStartTime = dbSyncStartTime == null ? getCurrentTime(): dbSyncStartTime.toString();
        LOGGER.log(Level.INFO, "Sync TableName: {0} Last Sync Time : {1} Number of Secs since last sync : {2}  Sync Minus Trans Time : {3} Sync Start Time {4}",new Object[]{tableName, lastSyncTime, timediff, lastSyncMinusTrasactionTime,syncStartTime});
        // Each controller owns two adjacent bits in the sync flag, so its low bit is
        // 4^(position-1). For example, position 1 gives 1, position 2 gives 4 and position 3 gives
        // 16.
        int controllerBit = (int) Math.pow((Double) 4.0, (Integer) (syncFlagBitPosition - 1));
        // This mask covers both of this controller's bits. For example, position 2 gives 4*3 = 12.
        int bitOprWhere = controllerBit * 3; //000011 for bitwise operation
        // 1073741823 is 2^30-1, thirty one-bits. Subtracting the mask clears only this
        // controller's pair; for example, position 2 gives 1073741811. Positions 1 to 15 keep the
        // pair inside those thirty bits.
        int controllerBitReset = 1073741823 - bitOprWhere;
        // This places the new flag (1 or 2) into the pair. For example, position 2 with flag 2
        // gives 8, and with flag 1 gives 4.
        int controllerBitSet = controllerBit * newSyncFlag;

        // This must precede every syncFlagType call below, since they act on these fields.
        syncFlagType.setAllFields(tableName, controllerBit, controllerBitSet, controllerBitReset, bitOprWhere, lastSyncFlag, t1, lastSyncMinusTrasactionTime);

        syncFlagType.deleteCDCRowsForExistSync(rowStoreUserAdapter);
        syncFlagType.markRowsForExistSync(rowStoreUserAdapter);
        long deleteCount = 0;
        long insertCount = 0;
        // Staging tables are emptied before loading, so the counts below cover this run only.
        clearRowsInColStoreStagingTables(tableName, tableMode);

        long[] resultArray = loadStagingTable(tableName, tableMode);
        deleteCount = resultArray[0];
        insertCount = resultArray[1];
        long totalCount = deleteCount + insertCount;

        if(LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setRecordUpdatecount(deleteCount, insertCount, (deleteCount - insertCount));
        }
        // This slot order and the boxed types (Long for slots 1-3, Integer for 4, 5, 8-10) are
        // what updateColDBBaseTable casts back. Changing either side alone breaks the casts.
        Object[] combineArgs = new Object[11];
        combineArgs[0] = tableName; combineArgs[1] = tableId; combineArgs[2] = totalCount; combineArgs[3] = insertCount;
        combineArgs[4] = lastSyncFlag; combineArgs[5] = newSyncFlag; combineArgs[6] = lastSyncMinusTrasactionTime;
        combineArgs[7] = syncStartTime; combineArgs[8] = bitOprWhere; combineArgs[9] = controllerBitReset; combineArgs[10] = controllerBitSet;

        return combineArgs;
    }

    private long[] loadStagingTable(String tableName, int tableMode) throws Exception{
        // The new model needs both the per-database setting and a table mode that allows it.
        if(SyncUtil.isNewSyncModeEnabled(zuId, dbId) && ChangeDataController.isNewSyncModelAllowed(tableMode)) {
            return loadStagingTableByNewModel(tableName);
        }
        return loadStagingTableByOldModel(tableName);
    }

    /**
     * The changed rows are loaded once into <table>_temp, then split into _delete and _insert
     * inside the column store. The result is {deleteCount, insertCount}, and both stay 0 when
     * _temp received no rows.
     */
    private long[] loadStagingTableByNewModel(String tableName) throws Exception{
        long deleteCount = 0;
        long insertCount = 0;
        long tempCount = 0;
        long[] resultCountArray = new long[]{deleteCount, insertCount};
        String tempQueryStr = syncFlagType.getRowsToTempTableQueryString();
        String idQueryStr = syncFlagType.getDeleteRowsIdQueryString();

        tempCount = populateRowsToColumnarTables(tableName + "_temp", tempQueryStr, idQueryStr);


        LOGGER.log(Level.INFO, "Temp Rows Query : {0} \n Temp idQueryStr: {1} \n No of rows moved to temp table : {2}",new Object[]{tempQueryStr, idQueryStr, tempCount});
        if (tempCount != 0) {
            long startTime = System.currentTimeMillis();
            deleteCount = SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBInsertIntoStagingDeleteFromTempTable", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
            long endTime = System.currentTimeMillis();
            long diff = endTime - startTime;
            startTime = System.currentTimeMillis();
            // The column list is read from the base table so the insert from _temp names its
            // columns explicitly.
            String queryName = ChangeDataController.isVectorwiseEngine ? "DummySelectWithLimit_VW" : "DummySelectWithLimit";
            String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}});
            String columnNames = SyncMetaDataCreator.getColumnNames(query, colStoreAdapter);
            query = QueryUtil.getSQLString("ZDBInsertIntoStagingInsertFromTempTable", new Object[][]{{"TABLENAME", tableName}, {"COLNAMES", (String)columnNames}});
            insertCount = SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            endTime = System.currentTimeMillis();
            long diff2 = endTime - startTime;
            resultCountArray[0] = deleteCount;
            resultCountArray[1] = insertCount;
            LOGGER.log(Level.INFO, "Time taken to populate : _delete table {0}, _insert table {1} \n No of rows moved : _delete table {2}, _insert table {3}",new Object[]{diff, diff2, deleteCount, insertCount});
        } else {
            LOGGER.log(Level.INFO, "no changes to sync");
        }
        return resultCountArray;
    }

    /**
     * _delete is loaded first, with the delete-id query serving as both the select and the id
     * query. _insert is loaded only when at least one delete row moved; otherwise both counts are
     * 0.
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
     * With executeInSameTransaction, nothing runs here. The method returns [combine or
     * multi-statement query, reset-mark query, status update] for the caller to run; slot 0 stays
     * null on the DML path. Otherwise the work is executed here and the returned slots stay null.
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
            String combineQuery = SQLQueryAPI.getSQLString("ZDBVWCombine", new Object[][]{{"TABLENAME", tableName}});
            // When inserts exist and this option is on, the staging tables are updated first, and
            // the combine query is switched to ZDBVWCombineNew.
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
            // The statements are joined with "##" in a fixed order: delete, delete-alone, then
            // optionally delete-insert, then insert. Insert statements are added only when
            // insertCount > 0.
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
            useDMLForSync(tableName, insertCount, executeInSameTransaction);
        }

        String restOldMarkQueryStr = syncFlagType.getResetOldMarkedRowsQueryString();
        log(restOldMarkQueryStr);

        long resetMarkedCount = 0;
        // Setting updated sync flag and sync times for the table
        String updateTime = getCurrentTime();
        String syncUpdateQry = QueryUtil.getSQLString("UpdateColTableSyncStatus", new Object[][]{{"START_TIME", syncStartTime}, {"END_TIME", updateTime}, {"LAST_SYNC_FLAG", newSyncFlag}, {"TABLEID", tableId}, {"INSTANCEID", ChangeDataController.instanceID}});
        if(executeInSameTransaction) {
            updateQueries[1] = restOldMarkQueryStr;
            updateQueries[2] = syncUpdateQry;
        } else {
            // A null or empty reset query is skipped.
            if(restOldMarkQueryStr != null && restOldMarkQueryStr.isEmpty() != true) {
                resetMarkedCount = SQLQueryAPI.executeUpdate(restOldMarkQueryStr, rowStoreUserAdapter);
                log("resetMarkedCount:" + resetMarkedCount);
            }
            // The status row is written before the in-memory maps and Redis are updated. tableId
            // and syncStartTime must parse as long here.
            SQLQueryAPI.executeUpdate(syncUpdateQry, adminAdapter);
            ChangeDataController.putintoFIFOMap(Long.parseLong(tableId), Long.parseLong(syncStartTime));
            SyncDelayChecker.putintoSyncedMap(zuId, dbId, Long.parseLong(tableId), Long.parseLong(syncStartTime), isDMLForcedSync);
            RedisQueryAPI.updateTableSyncDataToRedis((Long) combineArgs[1], false, new String[]{syncStartTime, "" + newSyncFlag});
        }
        return updateQueries;
    }

    /**
     * Postgres with scripts enabled empties the tables through a shell script. Vectorwise uses
     * ZDBCombineForDeleteAll. Other engines truncate or delete, depending on isTruncateAdd.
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
                    // In this branch, all staging names are lowercased.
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
     * This does nothing unless the new sync mode is on.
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
                        // The temp table copies the structure of <table>_insert.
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
     * The property format is "#<zuId>:<size>#...". For example, "#123:5000#456:20000" with zuId
     * 123 splits into ["", "5000#456:20000"] and yields 5000. If the id is absent, appears twice,
     * or has a bad number, the global property is used, defaulting to 100000.
     */
    public int getRowStoreFetchSize () {
        String userWiseFileSize = System.getProperty("zdb.sync.rowstore.fetchsize.byuser", "");
        try {
            String[] array = userWiseFileSize.split("#" + zuId + ":");
            if (array != null && array.length == 2) {
                return Integer.parseInt(array[1].split("#")[0]);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting fetch size", exp);
        }
        return Integer.getInteger("zdb.sync.rowstore.fetchsize", 100000);
    }


    /**
     * With one query, the same string serves as the id query.
     */
    private long loaderUpdate (String tableName, String queryStr) throws Exception {
        String idQueryStr = queryStr;
        return loaderUpdate(tableName, queryStr, idQueryStr);
    }


    /**
     * Outside on-premise and dev-without-scp builds, rows go through ParallelScpData to the
     * loader; otherwise the fetcher feeds the loader directly. All three objects get the same
     * thread id.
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
            // scp is closed whether the fetch succeeds or fails.
            if (scp != null) {
                scp.close();
            }
        }
        log("Total time is " + (System.currentTimeMillis() - time));

        return updateCount;
    }

    /**
     * On-premise without batch loading, Postgres uses insert-into-select and other engines use CSV
     * export plus load. Otherwise JDBC uses batchUpdate and the rest use the parallel loader.
     * idQuery is used only on the loader path.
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
     * The insert-into-select runs on the row-store connection, so the target schema must be
     * reachable from it.
     */
    private long populateRowsByInsertIntoSelect(String tableName, String selectQuery) throws Exception {
        String loadQuery = QueryUtil.getSQLString("LoadIntoOnpremiseCstoreTable", new Object[][] { { "SCHEMANAME", ChangeDataController.colDBDatabase }, {"TABLENAME", tableName}, {"SELECTQUERY", selectQuery}});
        return SQLQueryAPI.executeUpdate(loadQuery, rowStoreUserAdapter);
    }

}
