/*
 * Removes the columnar copies of tables and query tables, trims change-data-capture (CDC) rows,
 * and clears unused tables and files from disk. cleanupTables and cleanupQueryTables clean one
 * object each: they delete its sync-tracking rows through the admin adapter and drop its objects
 * in the columnar database. cleanupDB and cleanupDBTablesAlone look up the IDs to clean and pass
 * each one to those two methods, and doCDCTableCleanup builds on cleanupDBTablesAlone. cleanupAll
 * runs the unused-table drop, the disk script and the sync-directory script, and joins their
 * results into one status string separated by <br>. The instance ID, credentials and engine flags
 * used throughout come from static fields of ChangeDataController.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpUtil {

    private static final Logger LOGGER = Logger.getLogger(CleanUpUtil.class.getName());
    /**
     * System property that gates the real work: with "false", cleanupUnusedTables only lists
     * candidate tables and cleanupUnusedTableFilesInVectorwise skips its script. When the property
     * is unset, defaultPropValue makes it true.
     */
    private static String cleanupPropKey = "coldb.disk.cleanup";
    private static String defaultPropValue = "true";

    /**
     * Deletes this instance's sync row first, then drops T_<id>. The object may be a view or a
     * table, so the view drop is tried first and the table drop second. Each drop opens its own
     * RptSlaveAdapter on the columnar credentials, and each drop's failure is only logged.
     */
    public static void cleanupQueryTables(long qryTableId , ReUseRowStoreAdapter userAdapter, ReUseRowStoreAdapter adminAdapter) throws Exception {

        String qry = QueryUtil.getSQLString("DeleteFromQueryTableSyncTable", new Object[] [] {{"TABLEID",qryTableId},{"INSTANCEID",ChangeDataController.instanceID}});
        SQLQueryAPI.executeUpdate(qry,adminAdapter);

        String tableName = "T_"+qryTableId;
        String dropQry = QueryUtil.getSQLString("DropView", new Object[] [] {{"TABLENAME",tableName}});
        try{
            SQLQueryAPI.executeUpdate(dropQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        }
        catch(Exception e){
            // A failure here is expected when T_<id> is a plain table, so it is logged and the
            // table drop still runs.
            log("It is not a view in cleanupQueryTables");
        }

        try{
            // A Vectorwise engine holds native tables, while other engines hold a foreign table,
            // so a different drop statement is chosen.
            String queryName = ChangeDataController.isVectorwiseEngine ? "DropTable" : "DropForeignTable";
            dropQry = QueryUtil.getSQLString(queryName, new Object[] [] {{"TABLENAME",tableName}});
            SQLQueryAPI.executeUpdate(dropQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
        }
        catch(Exception e){
            log("It is not a table in cleanupQueryTables");
        }

        log("Cleanup :: dropped query table ::  " + tableName);
    }

    /**
     * Steps run in this order: delete the CDC tracking rows (read-write data grid only), clear the
     * columnar tables, drop the triggers and CDC table, then delete the sync row. Any exception
     * propagates and skips the later steps, so the sync row remains after a failed run. The
     * finally block closes only the columnar connection this method opened.
     */
    public static void cleanupTables(long tableId , ReUseRowStoreAdapter userAdapter, ReUseRowStoreAdapter adminAdapter) throws Exception{

        ReUseRowStoreAdapter colStoreAdapter = null;

        try {
            colStoreAdapter = new ReUseRowStoreAdapter(ChangeDataController.colDBServerIpCred);

            String qry = "";

            if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
                qry  = QueryUtil.getSQLString("DeleteCDCTrackingEntries", new Object[][] {{"TABLEID",tableId}},false);
                SQLQueryAPI.executeUpdate(qry, adminAdapter);
            }

            String tableName = "T_" + tableId;

            // clearVWTables gets the base name T_<id> and the dedicated columnar connection opened
            // above.
            SyncMetaDataCreator.clearVWTables(tableName, colStoreAdapter);

            // This goes through the user adapter because the triggers and CDC table live in the
            // customer database.
            dropCDCTable(tableName,userAdapter);

            qry  = QueryUtil.getSQLString("DeleteFromSyncTable", new Object[] [] {{"TABLEID",tableId},{"INSTANCEID",ChangeDataController.instanceID}});
            SQLQueryAPI.executeUpdate(qry,adminAdapter);

            log("Cleanup :: dropped table and its staging tables ::  " + tableName);

        } finally {
            if (colStoreAdapter != null) {
                colStoreAdapter.closeReUsedCon();
            }
        }
    }

    /**
     * Deletes the database-level sync row first, then cleans every synced table and then every
     * synced query table of that database for this instance. The casts to long require the query
     * results to be Long values. An exception from any single object stops the loop and propagates
     * to the caller.
     */
    public static void cleanupDB(long dbId , ReUseRowStoreAdapter userAdapter, ReUseRowStoreAdapter adminAdapter) throws Exception{

        String qry = QueryUtil.getSQLString("DeleteFromDBSyncTable", new Object[] [] {{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID}});
        SQLQueryAPI.executeUpdate(qry,adminAdapter);

        qry = QueryUtil.getSQLString("GetColDBSyncedTableID", new Object[] [] {{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID}});
        List tableList = SQLQueryAPI.getAsList(qry,1,adminAdapter);

        if(tableList!=null){
            for(int i=0;i<tableList.size();i++){
                cleanupTables((long)tableList.get(i),userAdapter,adminAdapter);
            }
        }

        qry = QueryUtil.getSQLString("GetColDBSyncedQueryTableID", new Object[] [] {{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID}});
        tableList = SQLQueryAPI.getAsList(qry,1,adminAdapter);

        if(tableList!=null){
            for(int i=0;i<tableList.size();i++){
                cleanupQueryTables((long)tableList.get(i),userAdapter,adminAdapter);
            }
        }
    }

    /**
     * Unlike cleanupDB, this keeps the database's own sync row and cleans only the tables the user
     * database reports as deleted. The deleted IDs come from userAdapter, and they are then
     * narrowed to the synced ones through adminAdapter by passing them as TABLEIDS.
     */
    public static void cleanupDBTablesAlone(long dbId , ReUseRowStoreAdapter userAdapter, ReUseRowStoreAdapter adminAdapter) throws Exception{

        log("Starting deleted tables cleanup for active database :: " + dbId);

        String qry = QueryUtil.getSQLString("GetDeletedTablesID", new Object[] [] {{"DBID",dbId}});
        List delObjList = SQLQueryAPI.getAsList(qry,1,userAdapter);
        String delObjIDString = "";

        // A null result ends the method, and an empty list skips both lookups, so no empty
        // TABLEIDS list is ever sent.
        if(delObjList == null){
            return;
        }

        if(!delObjList.isEmpty()) {

            qry = QueryUtil.getSQLString("GetColDBSyncedTableIDFromList", new Object[] [] {{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID},{"TABLEIDS", delObjList.toArray()}});
            List tableList = SQLQueryAPI.getAsList(qry,1,adminAdapter);

            if(tableList!=null){
                for(int i=0;i<tableList.size();i++){
                    cleanupTables((long)tableList.get(i),userAdapter,adminAdapter);
                }
            }

            qry = QueryUtil.getSQLString("GetColDBSyncedQueryTableIDFromList", new Object[] [] {{"DBID",dbId},{"INSTANCEID",ChangeDataController.instanceID},{"TABLEIDS", delObjList.toArray()}});
            tableList = SQLQueryAPI.getAsList(qry,1,adminAdapter);

            if(tableList!=null){
                for(int i=0;i<tableList.size();i++){
                    cleanupQueryTables((long)tableList.get(i),userAdapter,adminAdapter);
                }
            }
        }
    }

    /**
     * Does anything only on a read-write data grid. It drops the after-insert, after-delete and
     * after-update triggers on the table, then the CDC table itself, pausing 100 ms after each
     * statement. A failing statement throws and leaves the remaining drops undone.
     */
    public static void dropCDCTable(String tableName,ReUseRptSlaveAdapter userAdapter) throws Exception {
       if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
           String dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftIns", new Object[][] {{"TABLENAME", tableName}}, true);
           SQLQueryAPI.executeUpdate(dropqry, userAdapter);
           log("insert trigger drop query : {0}" + dropqry);
           Thread.sleep(100);
           dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftDelete", new Object[][] {{"TABLENAME", tableName}}, true);
           SQLQueryAPI.executeUpdate(dropqry, userAdapter);
           log("delete trigger drop query : {0}" + dropqry);
           Thread.sleep(100);
           dropqry = QueryUtil.getSQLString("ZDBDropTriggerAftUpdate", new Object[][] {{"TABLENAME", tableName}}, true);
           SQLQueryAPI.executeUpdate(dropqry, userAdapter);
           log("update trigger drop query : {0}" + dropqry);
           Thread.sleep(100);
           dropqry = QueryUtil.getSQLString("ZDBDropCDCTable", new Object[][] {{"TABLENAME", tableName}}, true);
           SQLQueryAPI.executeUpdate(dropqry, userAdapter);
           log("CDC Table drop query : {0}" + dropqry);
           Thread.sleep(100);
       }

    }

    /**
     * For each database ID (each element must be a Long), this first cleans that database's
     * deleted tables. On a read-write grid it then fetches the tables due for CDC cleanup and the
     * tables still active. Active tables keep their data but lose old CDC rows, while inactive
     * ones get a full cleanupTables. A per-table exception is logged and recorded in the returned
     * report, and the loop continues. Exceptions from cleanupDBTablesAlone or the two ID queries
     * propagate to the caller.
     */
    public static String doCDCTableCleanup(List<Object> dbList,ReUseRowStoreAdapter colDBAdminReUseDBAdapter, ReUseRowStoreAdapter customerReUseDBAdapter,RptSlaveAdapter customerDBAdapter) throws Exception {

        long dbID = 0;
        String temp = "";

        StringBuffer resultBuffer = new StringBuffer();

        for (Object db : dbList) {
            dbID = (Long) db;

            cleanupDBTablesAlone(dbID, customerReUseDBAdapter, colDBAdminReUseDBAdapter);

            if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
                temp = "CleanUp - DBID" + dbID + "\n";
                log(temp);
                resultBuffer.append(temp);

                String tableIdQry = QueryUtil.getSQLString("GetTableIDForCDCCleanup", new Object[][] {{"DBID", dbID}});
                log("table id qry :" + tableIdQry);
                // The list of tables due for cleanup is read with the admin credentials through a
                // fresh adapter, whereas the active tables are read from the customer database.
                List<Object> tableIDList = SQLQueryAPI.getAsList(tableIdQry, 1, new RptSlaveAdapter(ChangeDataController.adminCredential));
                String currentTablesQry = QueryUtil.getSQLString("GetActiveTablesID", new Object[][] {{"DBID", dbID}});
                List<Object> availableObjList = SQLQueryAPI.getAsList(currentTablesQry, 1, customerReUseDBAdapter);

                for (Object tableID : tableIDList) {
                    try {
                        temp = "CleanUp - tableID" + tableID + "\n";
                        log(temp);
                        resultBuffer.append(temp);
                        // contains compares with equals, so an ID whose boxed type differs from
                        // the active list's elements counts as not active and takes the
                        // full-cleanup branch.
                        if (availableObjList != null && availableObjList.contains(tableID)) {
                            String cdcTableName = "T_" + tableID.toString() + "_dml_cdc";
                            String minLastSyncQry = QueryUtil.getSQLString("GetMINTimeForCDCCleanup", new Object[][] {{"TABLEID", tableID}});
                            Object minLastSyncTime = SQLQueryAPI.getFirstValue(minLastSyncQry, colDBAdminReUseDBAdapter);
                            // Without a recorded last-sync time nothing is deleted for that table,
                            // and no count line is added to the report.
                            if (minLastSyncTime != null) {
                                Timestamp minTimestamp = new Timestamp(Long.parseLong("" + minLastSyncTime));
                                // transTime is multiplied by 1000, so it is in seconds and acts as
                                // a safety margin before the earliest last-sync time. Example: a
                                // minimum of 1,700,000,000,000 ms with transTime 300 gives a
                                // cutoff of 1,699,999,700,000 ms, five minutes earlier, which is
                                // passed as MODTIME.
                                Timestamp cleanUpTimestamp = new Timestamp(minTimestamp.getTime() - (ChangeDataController.transTime * 1000));
                                temp = "clean up time new = " + cleanUpTimestamp.toString() + "\n";
                                log(temp);
                                String delCDCTableEntries = QueryUtil.getSQLString("DeleteFromCDCTable", new Object[][] {{"TABLENAME", cdcTableName}, {"MODTIME", cleanUpTimestamp.toString()}});
                                int count = SQLQueryAPI.executeUpdate(delCDCTableEntries, customerDBAdapter);
                                temp = "Cleanup count " + count + " for table " + cdcTableName + "\n";
                                log(temp);
                                resultBuffer.append(temp);
                            }
                        } else {
                            // A failure of cleanupTables is only logged. The table is still
                            // reported as already deleted by the user.
                            try {
                                cleanupTables(Long.parseLong(tableID.toString()), customerReUseDBAdapter, colDBAdminReUseDBAdapter);
                            } catch (Exception e) {
                                log(e);
                            }
                            temp = "Table ID : " + tableID + " is already deleted by user hence no clean up done";
                            log(temp);
                            resultBuffer.append(temp);
                        }
                    } catch (Exception e) {
                        temp = "Exception caught for CDC cleanup: tableId=" + tableID.toString();
                        log(temp);
                        log(e);
                        resultBuffer.append(temp);
                    }
                }

            }
        }

        return resultBuffer.toString();

    }

    /**
     * Entry point taking IDs. It builds customer adapters from the zsoId credentials and an admin
     * adapter, then delegates to the list overload. A dbId of 0 means every active database of
     * zuId. All exceptions are caught and logged, in which case the empty string is returned. The
     * finally block closes the two reusable adapters it created.
     */
    public static String doCDCTableCleanup(long dbId, long zuId,long zsoId) {

        DBServerIpCred customerDBCred = null;

        RptSlaveAdapter customerDBAdapter = null;
        ReUseRowStoreAdapter customerReUseDBAdapter = null;
        ReUseRowStoreAdapter colDBAdminReUseDBAdapter = null;

        String resultString = "";

        try {
            customerDBCred = RowStoreUtil.getUserCredentials(zsoId);
            customerDBAdapter = new RptSlaveAdapter(customerDBCred);
            customerReUseDBAdapter = new ReUseRowStoreAdapter(customerDBCred);
            colDBAdminReUseDBAdapter = new ReUseRowStoreAdapter(ChangeDataController.adminCredential);


            List<Object> dbList = null;

            if(dbId != 0) {
                dbList = new ArrayList<>();
                dbList.add(dbId);
            }
            else {
                //get all the active Dbs
                String customerDBQry = QueryUtil.getSQLString("GetActiveDBIDsForZUID", new Object[][] {{"ZUID", zuId}});
                dbList = SQLQueryAPI.getAsList(customerDBQry, 1, customerDBAdapter);
            }

            resultString = doCDCTableCleanup(dbList,colDBAdminReUseDBAdapter,customerReUseDBAdapter,customerDBAdapter);

        }
        catch(Exception e) {
            log("Exception caught while doing CDC Table Cleanup via Admin Tool");
            log(e);
        }
        finally {
            if (customerReUseDBAdapter != null) {
                customerReUseDBAdapter.closeReUsedCon();
            }
            if (colDBAdminReUseDBAdapter != null) {
                colDBAdminReUseDBAdapter.closeReUsedCon();
            }
        }

        return resultString;
    }

    /**
     * Finds table IDs that exist in the columnar schema but are not active for any customer on
     * this node. It then drops each one with its six suffixed companions, or only lists them when
     * coldb.disk.cleanup is false. The whole check is skipped when coldb.disk.cleanup.check is
     * false or the engine is the data-cache engine. The returned report uses <br> separators.
     */
    private static String cleanupUnusedTables() {
        StringBuffer sb = new StringBuffer("Unused Table Cleanup Started<br>");
        boolean isDiskCleanupNeeded = Boolean.parseBoolean(System.getProperty(cleanupPropKey, defaultPropValue));
        boolean isRemovedTablesCheckNeeded = Boolean.parseBoolean(System.getProperty("coldb.disk.cleanup.check", "true"));

        if(isRemovedTablesCheckNeeded && !ChangeDataController.isDataCacheEngine) {
            RptSlaveAdapter adminAdapter  = null;
            ReUseRowStoreAdapter colDBAdapter = null;
            try {
                adminAdapter  = new RptSlaveAdapter(ChangeDataController.adminCredential);
                colDBAdapter = new ReUseRowStoreAdapter(ChangeDataController.colDBServerIpCred);
                String queryName = ChangeDataController.isVectorwiseEngine ? "GetAllSyncedTablesListInVW" : "GetAllSyncedTablesListInPG";
                // An on-premise build looks in the schema named after the columnar database;
                // otherwise it uses "public".
                String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";

                String allSyncedTablesListQry=  QueryUtil.getSQLString(queryName, new Object[][] {{"SCHEMANAME", schemaName}});
                List allSyncedTablesList = SQLQueryAPI.getAsList(allSyncedTablesListQry,1,false,colDBAdapter);//No i18n
                List<Long> allUsersActiveTablesList = getActiveTablesListForAllUsers();
                int tablesDeletedCount=0;
                int overallTablesDeletedCount=0;
                // getActiveTablesListForAllUsers returns whatever it gathered even after an error.
                // An empty active list therefore skips the pass rather than treating every
                // columnar table as unused.
                if(allSyncedTablesList != null && allUsersActiveTablesList != null && !allUsersActiveTablesList.isEmpty()) {
                    for(Object tableId : allSyncedTablesList) {
                        try {
                            // A name that does not parse as a number raises NumberFormatException.
                            // The catch below reports it as a non-user table and moves on.
                            if (allUsersActiveTablesList.contains(Long.parseLong(tableId.toString().trim())))
                                continue;
                            if(isDiskCleanupNeeded) {
                                // The limit is read on every iteration and is checked only when
                                // dropping. The count starts at 0 and the loop breaks once it
                                // exceeds the limit, so with the default 500 the break comes at
                                // 501, after 501 base tables have been dropped.
                                if(tablesDeletedCount > Integer.parseInt(System.getProperty("coldb.disk.cleanup.tables.count", "500")))
                                    break;
                                // The empty suffix drops the base table T_<id> itself. Any SQL
                                // failure while dropping is not a NumberFormatException, so it
                                // leaves the loop through the outer catch and the totals line is
                                // not appended.
                                String[] tableSuffixArr =  new String[]{"","_insert","_delete","_delete_alone","_temp","_insert_delete","_temp_insert"};
                                for(String tableSuffixName : tableSuffixArr) {
                                    String tableName = "T_"+tableId.toString().trim()+tableSuffixName;
                                    queryName = ChangeDataController.isVectorwiseEngine ? "DropTable" : "DropForeignTable";
                                    SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[] [] { { "TABLENAME", tableName } }), colDBAdapter);
                                    // This counts each statement executed, base and companion
                                    // tables alike, so each fully dropped table adds 7.
                                    overallTablesDeletedCount++;
                                }
                                LOGGER.log(Level.INFO, "table deleted is T_ {0} along with its associated tables of [_temp, _delete, _delete_alone, _temp, _insert_delete, _temp_insert] have been deleted", tableId );
                                sb.append("table T_").append(tableId.toString()).append(" :: along with its associated tables of {_temp, _delete, _delete_alone, _temp, _insert_delete, _temp_insert} have been deleted");
                                sb.append("<br>");
                                try{
                                    // A 200 ms pause separates one table's drops from the next. An
                                    // interruption during the pause is ignored.
                                    Thread.sleep(200L);
                                }catch (Exception e){

                                }
                            }
                            else {
                                sb.append("table to be deleted is T_").append(tableId.toString());
                                sb.append("<br>");
                            }

                            // This runs in both modes, so in list-only mode the reported total
                            // counts candidates rather than dropped tables.
                            tablesDeletedCount++;
                        }
                        catch (NumberFormatException ex) {
                            sb.append("table skipped as it is not a user table ").append(tableId.toString());
                            sb.append("<br>");
                        }
                    }
                    sb.append("Total tables deleted is ").append(tablesDeletedCount).append("<br> Including associate tables ").append(overallTablesDeletedCount);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception while deleting the Unused tables", ex);
            }finally {
                if(colDBAdapter != null) {
                    colDBAdapter.closeReUsedCon();
                }
                sb.append("<br>Unused Tables Cleanup Ended");
            }
            LOGGER.log(Level.INFO, sb.toString());
        }
        return sb.toString();
    }

    /**
     * Gathers active table IDs for this node from two admin lists: customers, where info[0] is the
     * ZUID and info[1] the credential key, and standalone database entries, where info[0] is the
     * DBID and info[2] the credential key. Each query opens a new RptSlaveAdapter. An exception is
     * logged and the list built so far is returned, so the result may be partial.
     */
    public static List<Long> getActiveTablesListForAllUsers() {
        List<Long> activeTablesListOfAllUser = new ArrayList<>();
        try {
            String customerListQuery = QueryUtil.getSQLString("ZDBGetCustomerZUIDWithoutFlags", new Object[][] {{"NODEID", ChangeDataController.nodeID}});// No I18N
            List<Object[]> customerInfoList = SQLQueryAPI.getAsListOfArray(customerListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
            if (customerInfoList != null) {
                for (Object[] info : customerInfoList) {
                    String tableListQuery = QueryUtil.getSQLString("ZDBActiveTablesListByZUID", new Object[][]{{"ZUID", (long) info[0]}});// No I18N
                    List activeTableList = SQLQueryAPI.getAsList(tableListQuery, 1, new RptSlaveAdapter(RowStoreUtil.getUserCredentials((long) info[1])));
                    // addAll from a raw List bypasses the Long element type, so the caller's
                    // contains(Long) matches only if the queries return Long values.
                    if (activeTableList != null)
                        activeTablesListOfAllUser.addAll(activeTableList);
                }
            }
            customerListQuery = QueryUtil.getSQLString("ZDBGetVWDBAloneDetailsWithoutFlags", new Object[][]{{"NODEID", ChangeDataController.nodeID}});// No i18n
            customerInfoList = SQLQueryAPI.getAsListOfArray(customerListQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
            if (customerInfoList != null) {
                for (Object[] info : customerInfoList) {
                    String tableListQuery = QueryUtil.getSQLString("ZDBActiveTablesListByDBID", new Object[][]{{"DBID", (long) info[0]}});// No I18N
                    List activeTableList = SQLQueryAPI.getAsList(tableListQuery, 1, new RptSlaveAdapter(RowStoreUtil.getUserCredentials((long) info[2])));
                    if (activeTableList != null)
                        activeTablesListOfAllUser.addAll(activeTableList);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching active tables list of coldb users / db",e ); // No I18N
        }
        return activeTablesListOfAllUser;
    }

    /**
     * Runs the OS disk-cleanup script only when coldb.disk.cleanup is true and the engine is
     * Vectorwise. It returns the script's status, or false when skipped or on an exception.
     */
    private static boolean  cleanupUnusedTableFilesInVectorwise() {
        boolean isDiskCleanupNeeded = Boolean.parseBoolean(System.getProperty(cleanupPropKey, defaultPropValue));
        if(isDiskCleanupNeeded && ChangeDataController.isVectorwiseEngine) {
            try {
                boolean status = ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getCleanUpDiskCommand());
                LOGGER.log(Level.INFO, "Unused Tables Files Cleanup Status :: {0} ",status);
                return status;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting unused files",e);
            }
        }
        return false;
    }

    /**
     * Runs the synced-files cleaner script with no property check. It returns false if building or
     * running the command throws.
     */
    private static boolean cleanupSyncDirectory() {
        try {
            boolean status = ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSyncedFilesCleanerCommand());
            LOGGER.log(Level.INFO, "Sync Directory Cleanup Status :: {0} ",status);
            return status;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while clearing sync directory", e);
        }
        return false;
    }

    /**
     * Each step catches its own exceptions, so all three always run in this order. The
     * unused-table report goes last because it already carries its own <br> lines.
     */
    public static String cleanupAll() {
        String unusedTablesStatus = cleanupUnusedTables();
        boolean unusedFilesStatus = cleanupUnusedTableFilesInVectorwise();
        boolean syncDirectoryStatus = cleanupSyncDirectory();
        String cleanupStatus = "Unused files cleanup --> " + unusedFilesStatus + "<br>Sync directory cleanup --> " + syncDirectoryStatus + "<br>"+unusedTablesStatus;
        LOGGER.log(Level.INFO, "Cleanup Disk All Status :: {0}", cleanupStatus);
        return cleanupStatus;
    }


    /**
     * This overload is picked for Exception arguments and logs at SEVERE with the stack trace.
     * Other arguments go to the private overload, which logs their toString at INFO.
     */
    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE,"Exception Caught on CleanUpUtil", e);
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO,msg.toString());
    }
}
