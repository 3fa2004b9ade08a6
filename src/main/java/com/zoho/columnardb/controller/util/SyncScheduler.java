/*
 * Runs on a timer and, on each run, queues a DB sync for every database of each customer returned
 * by the admin customer query, then for each row of the "VectorwiseDB ALONE" query. If CDC cleanup
 * is enabled, it also cleans CDC tables about once a day and cleans removed databases about once a
 * week. The maps built in the ALONE pass decide which customers and databases the cleanup passes
 * of the same run touch. The request counter and the last-run timestamps are static, so they
 * persist across runs and are shared by every instance. Each stage catches its own exceptions, so
 * a failure ends only that stage, and the finally block closes the reusable connections.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncScheduler extends TimerTask
{
    /**
     * Numbers the runs; it wraps back to 1 once it passes the number of sync intervals in a day
     * (see maxCounter).
     */
    private static int requestIdCounter = 0;
    /**
     * Zero means cleanup has not run yet; both cleanup timestamps are set on the first run that
     * reaches the CDC block.
     */
    private static long lastSyncTime = 0;
    private static long lastRemovedDBsCleanupTime = 0;
    /**
     * Passed to the active-hours update as the time of the previous update; it stays 0 until the
     * first update on a read-write grid.
     */
    private static long lastActiveHourUpdateTime = 0;
    public static boolean isActiveHourUpdatedAlready = false;

    private static final Logger LOGGER = Logger.getLogger(SyncScheduler.class.getName());

    @Override
    public void run()
    {
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other value of
        // these properties turns the feature off; an absent property defaults to on.
        boolean isSchedulerNeeded = Boolean.parseBoolean(System.getProperty("scheduler.needed" , "true"));
        boolean isCdcCleanupNeeded = Boolean.parseBoolean(System.getProperty("zdb.scheduler.cdc.needed" , "true"));
        boolean isVectorwiseDbAloneNeeded = Boolean.parseBoolean(System.getProperty("zdb.scheduler.coldbalone.needed" , "true"));

        if (isSchedulerNeeded && !ChangeDataController.isVWReadOnly && !ChangeDataController.toBeCleanupSyncQueue)
        {
            // The log request ID uses the counter before the increment below, so the sync objects
            // carry a value one higher than the number in "SS_n".
            String requestId = "SS_" + requestIdCounter;
            LogClientThreadLocal.setRequestID(requestId);
            LogClientThreadLocal.setUserInfo(requestId, -1);

            requestIdCounter ++;

            // Integer division: with syncTimeInterval = 30 this gives 1440 / 30 = 48, so the run
            // that takes the counter to 49 resets it to 1.
            int maxCounter = (24*60)/ChangeDataController.syncTimeInterval;

            if(requestIdCounter > maxCounter )
            {
                requestIdCounter = 1;
            }

            log("Sync Scheduler stated:");

            long dbID = 0;
            List<Object> dbList;
            List<Object[]> customerList;
            DBServerIpCred customerDBCred = null;
            RptSlaveAdapter customerDBAdapter = null;
            ReUseRowStoreAdapter customerReUseDBAdapter = null;
            ReUseRowStoreAdapter colDBAdminReUseDBAdapter = null;
            ReUseRowStoreAdapter colStoreReUseDBAdapter = null;
            long customerZUID, customerZSOID;
            // Bound as QRYALLOWEDRO in the query templates: 5 on a read-write grid, otherwise 0.
            int roSchedulerAllowed = DataGridInstanceFetchUtil.isReadWriteDataGrid() ? 5 : 0; 

            // Named parameters shared by the customer query and the ALONE query below.
            Object[][] data =  { 
                    {"QRYALLOWED", SyncConstants.SCHEDULER_YES_QUERY_ALLOWED},
                    {"QRYNOTALLOWED", SyncConstants.SCHEDULER_YES_QUERY_NOT_ALLOWED},
                    {"NODEID", ChangeDataController.nodeID},
                    {"QRYALLOWEDRO",roSchedulerAllowed}
            };

            // Declared outside the try because the daily cleanup runs this same query again.
            String getColDBCustomersQry = "";

            try
            {

                Set<Long> colDBUserDetails = new HashSet<Long>();
                List<Object> vectorwiseDBList = null;
                String customerDBQry, delDBQry = "";
                // Map from customer ZUID to the ALONE database IDs queued in this run. It is
                // rebuilt on every run. If the ALONE pass is off or fails, it stays empty, so no
                // ALONE CDC cleanup happens and the weekly pass treats every removed database as
                // unlisted.
                Map<Long ,List<Object>> vectorwiseDBMap = new HashMap<Long ,List<Object>>();
                Map<Long ,Long> vectorwiseDBZSOIDMap = new HashMap<Long ,Long>();

                try
                {

                    getColDBCustomersQry = SQLQueryAPI.getSQLString("ZDBGetCustomerZUID" , data);
                    // This admin connection is reused by both cleanup passes and closed only in
                    // the finally block.
                    colDBAdminReUseDBAdapter = new ReUseRowStoreAdapter(ChangeDataController.adminCredential);
                    customerList = SQLQueryAPI.getAsListOfArray(getColDBCustomersQry , new RptSlaveAdapter(ChangeDataController.adminCredential));

                    if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
                        // The previous update time is passed before the field is refreshed, so the
                        // first call on a read-write grid receives 0.
                        UserActiveHoursInfoUtil.updateUserActiveHoursIntoTable(lastActiveHourUpdateTime, customerList);
                        lastActiveHourUpdateTime = System.currentTimeMillis();
                    }

                    for(Object[] customer: customerList)
                    {
                        // Columns of the customer query: index 0 is the ZUID and index 1 is the
                        // ZSOID, both parsed from their string form.
                        customerZUID = Long.parseLong(customer[0].toString());
                        customerZSOID = Long.parseLong(customer[1].toString());
                        customerDBCred = RowStoreUtil.getUserCredentials(customerZSOID);
                        customerDBAdapter = new RptSlaveAdapter(customerDBCred);

                        String getdbQry = QueryUtil.getSQLString("GetCustomerDBList" , new Object[][]{{"ZUID",customerZUID}});
                        dbList = SQLQueryAPI.getAsList(getdbQry , 1 , customerDBAdapter);

                        colDBUserDetails.add(customerZUID);
						// A skipped customer is still recorded above, but none of its databases
						// are queued this run.
						if(!UserActiveHoursInfoUtil.isDBSyncSkipped(customerZUID)) {
							for (Object db : dbList) {
								// Any exception here or later in this loop ends the whole first
								// stage through the catch below, but the ALONE and cleanup stages
								// still run.
								SyncUtil.throwExceptionIfSchedulerStopped(true,"DB Sync Interrupted before adding DB to Queue Due to Scheduler Stopped by Flag");
								// The cast expects getAsList to return Long elements; any other
								// type throws ClassCastException and ends this stage.
								dbID = (Long) db;
								SyncDBObject syncDBObject = new SyncDBObject(dbID, customerZUID, customerZSOID, SyncConstants.DBSYNC);
								syncDBObject.continueWhileException = true;
								syncDBObject.setSchedulerRequestId(requestIdCounter);
								log("Trying to add DBObject from Scheduler:" + dbID);
								ChangeDataController.dbSync(syncDBObject);
							}
						}
                    }
                }
                catch (Exception ex)
                {
                    // A single catch covers all customers, so one failing customer stops the
                    // queuing for every customer after it.
                    log(ex , "Exception in Scheduler sync:");
                }
                /**
                 * Adding VectorwiseDB ALONE to Sync queue
                 */
                if(isVectorwiseDbAloneNeeded && !ChangeDataController.isVWReadOnly && !ChangeDataController.toBeCleanupSyncQueue)
                {
                    try
                    {
                        log("Sync Scheduler Started for VectorwiseDB ALONE");
                        String getColDBsAloneQry = SQLQueryAPI.getSQLString("ZDBGetVWDBAloneDetails",data);
                        List<Object[]> colDBDetails = SQLQueryAPI.getAsListOfArray(getColDBsAloneQry, new RptSlaveAdapter(ChangeDataController.adminCredential));
                        if(colDBDetails != null && !colDBDetails.isEmpty())
                        {
                            // Columns of the ALONE query differ in order from the customer query:
                            // index 0 is the database ID, index 1 the ZUID and index 2 the ZSOID.
                            for(int k=0; k<colDBDetails.size(); k++)
                            {
                                SyncUtil.throwExceptionIfSchedulerStopped(true,"DB Sync Interrupted before adding DB Alone to Queue Due to Scheduler Stopped by Flag");
                                Object[] row = colDBDetails.get(k);
                                if(row != null)
                                {
                                    customerZUID = Long.parseLong(row[1].toString());
                                    dbID = Long.parseLong(row[0].toString());
                                    customerZSOID = Long.parseLong(row[2].toString());

                                    colDBUserDetails.add(dbID);
                                    // A fresh list is used only for a customer's first row; later
                                    // rows append to the stored list, so rows (101, Z1) and (102,
                                    // Z1) give Z1 → [101, 102].
                                    vectorwiseDBList = new ArrayList<Object>();

                                    if(vectorwiseDBMap.containsKey(customerZUID))
                                    {
                                        vectorwiseDBList = vectorwiseDBMap.get(customerZUID);
                                    }

                                    vectorwiseDBList.add(dbID);
                                    vectorwiseDBMap.put(customerZUID , vectorwiseDBList);
                                    // Written together with vectorwiseDBMap, so every key of that
                                    // map also has a ZSOID here; the last ZSOID seen for a
                                    // customer wins.
                                    vectorwiseDBZSOIDMap.put(customerZUID , customerZSOID);

                                    SyncDBObject syncDBObject = new SyncDBObject(dbID, customerZUID, customerZSOID, SyncConstants.DBSYNC);
                                    syncDBObject.continueWhileException = true;
                                    syncDBObject.setSchedulerRequestId(requestIdCounter);
                                    log("Trying to add DBObject from Scheduler for VectorwiseDB ALONE:" + dbID);
                                    ChangeDataController.dbSync(syncDBObject);
                                }
                            }
                        }
                        else
                        {
                            log("No VectorwiseDB ALONE found.");
                        }
                        log("Sync Scheduler Ended for VectorwiseDB ALONE");
                    }
                    catch (Exception e)
                    {
                        log(e , "Exception in Scheduler sync VectorwiseDB ALONE:");
                    }
                }
                log("Is Cdc Cleanup Needed ? " + isCdcCleanupNeeded + " RWGrid ?" + DataGridInstanceFetchUtil.isReadWriteDataGrid());
                if( isCdcCleanupNeeded)
                {
                    log("lastSyncTime:" + lastSyncTime);
                    // The first run only records the time, so the first cleanup happens on a run
                    // at least 24 hours later (86,400,000 ms), and the first removed DBs cleanup
                    // on a run at least 7 days later.
                    if(lastSyncTime == 0)
                    {
                        lastSyncTime = lastRemovedDBsCleanupTime = System.currentTimeMillis();
                    }
                    else
                    {
                        long currentTime = System.currentTimeMillis();
                        // 24 * 60 * 60 * 1000 = 86,400,000 is computed in int arithmetic and fits
                        // easily.
                        if(currentTime - lastSyncTime >= 24 * 60 * 60 * 1000)
                        {
                            log("Sync Scheduler:CDC clean up started");
                            // The time is stamped before the work, so a cleanup that fails is not
                            // retried until the next 24-hour window.
                            lastSyncTime = currentTime;

                            try
                            {
                                // The customer list is fetched again rather than reused, so it
                                // reflects the state at cleanup time.
                                customerList = SQLQueryAPI.getAsListOfArray(getColDBCustomersQry , new RptSlaveAdapter(ChangeDataController.adminCredential));
                                customerDBQry = "";
                                delDBQry = "";

                                for(Object[] customer : customerList)
                                {
                                    customerZUID = Long.parseLong(customer[0].toString());
                                    customerZSOID = Long.parseLong(customer[1].toString());
                                    log("CleanUp: customerID" + customerZUID);

                                    SyncUtil.throwExceptionIfSchedulerStopped(true,"DB Sync Interrupted While Cleaning up CDC tables Due to Scheduler Stopped by Flag");
                                    customerDBCred = RowStoreUtil.getUserCredentials(customerZSOID);
                                    customerDBAdapter = new RptSlaveAdapter(customerDBCred);
                                    // The previous customer's reusable connection is closed before
                                    // a new one is opened, so at most one is open at a time; the
                                    // last one is closed in the finally block.
                                    if(customerReUseDBAdapter != null)
                                    {
                                        customerReUseDBAdapter.closeReUsedCon();
                                    }
                                    customerReUseDBAdapter = new ReUseRowStoreAdapter(customerDBCred);

                                    customerDBQry = QueryUtil.getSQLString("GetCustomerDBList" , new Object[][]{{"ZUID",customerZUID}});
                                    // Selects this owner's databases with STATUS = 0, built by
                                    // appending the numeric ZUID.
                                    delDBQry = "select ID from ZDBDatabase where STATUS = 0 and OWNER_ZUID="+customerZUID;
                                    dbList = SQLQueryAPI.getAsList(delDBQry , 1 , customerDBAdapter);

                                    // deletedDBsCleanup catches its own exceptions, so one failing
                                    // database does not stop the others.
                                    if(dbList != null && !dbList.isEmpty()) {
                                        for(Object deletedDB : dbList) {
                                                dbID = Long.parseLong(deletedDB.toString());

                                                deletedDBsCleanup(dbID, customerReUseDBAdapter, colDBAdminReUseDBAdapter, "Removed/Deleted ColDB ID="+dbID);
                                        }
                                    }

                                    // dbList is reused here for the customer's database list from
                                    // GetCustomerDBList, whose CDC tables are then cleaned.
                                    dbList = SQLQueryAPI.getAsList(customerDBQry , 1 , customerDBAdapter);

                                    CleanUpUtil.doCDCTableCleanup(dbList, colDBAdminReUseDBAdapter, customerReUseDBAdapter, customerDBAdapter);
                                }
                            }
                            catch (Exception e)
                            {
                                log(e , "Exception in Scheduler sync: cleanup CDC table");
                            }

                            try
                            {
                                //Cleaning up CDC table of VectorwiseDB Alone
                                if(!vectorwiseDBMap.isEmpty())
                                {
                                    Set<Long> vectorwiseDBCustomerSet = vectorwiseDBMap.keySet();

                                    if(vectorwiseDBCustomerSet != null && vectorwiseDBCustomerSet.size() > 0)
                                    {
                                        log("CDC Cleanup for VectorwiseDB Alone Started");
                                        for(Long vectorwiseDBCustomerId : vectorwiseDBCustomerSet)
                                        {
                                            // Only customers whose ALONE rows were seen in this
                                            // run's ALONE pass are cleaned here.
                                            dbList = vectorwiseDBMap.get(vectorwiseDBCustomerId);
                                            SyncUtil.throwExceptionIfSchedulerStopped(true,"DB Sync Interrupted While Cleaning up VWDBAlone CDC tables Due to Scheduler Stopped by Flag");
                                            customerDBCred = RowStoreUtil.getUserCredentials(vectorwiseDBZSOIDMap.get(vectorwiseDBCustomerId).longValue());
                                            customerDBAdapter = new RptSlaveAdapter(customerDBCred);
                                            if(customerReUseDBAdapter != null)
                                            {
                                                customerReUseDBAdapter.closeReUsedCon();
                                            }
                                            customerReUseDBAdapter = new ReUseRowStoreAdapter(customerDBCred);

                                            CleanUpUtil.doCDCTableCleanup(dbList, colDBAdminReUseDBAdapter, customerReUseDBAdapter, customerDBAdapter);
                                        }
                                        log("CDC Cleanup for VectorwiseDB Alone Ended");
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                log(e , "Exception in Scheduler sync: cleanup CDC table of VectorwiseDB");
                            }
                        }
                        // 24 * 60 * 60 * 1000 * 7 = 604,800,000 is still below Integer.MAX_VALUE,
                        // so the int product does not overflow. This check is independent of the
                        // daily one and uses the same currentTime.
                        if(currentTime - lastRemovedDBsCleanupTime >= 24 * 60 * 60 * 1000 * 7)
                        {
                            lastRemovedDBsCleanupTime = currentTime;
                            try
                            {
                                // Each row holds the owner ZUID at index 0 and a comma-separated
                                // list of database IDs at index 1.
                                List<Object[]> removedVectorwiseDBList = SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetRemovedDBsList" , true) , new RptSlaveAdapter(ChangeDataController.adminCredential));
                                boolean isCustomerInAloneMap = false;
                                if(removedVectorwiseDBList != null)
                                {
                                    log("CDC Cleanup for Removed/Deleted VectorwiseDB Alone Started");
                                    for(Object[] vectorwiseDBDetail : removedVectorwiseDBList)
                                    {
                                        customerZUID = Long.parseLong(vectorwiseDBDetail[0].toString());
                                        // When the customer is not in the ALONE map, the ZUID
                                        // itself is used as the ZSOID to fetch credentials.
                                        customerZSOID = vectorwiseDBZSOIDMap.get(customerZUID) == null ? customerZUID :  vectorwiseDBZSOIDMap.get(customerZUID).longValue();
                                        // Entries are trimmed before parsing, so "11, 12" yields
                                        // 11 and 12.
                                        String[]  vectorwiseDBArray = vectorwiseDBDetail[1].toString().split(",");
                                        isCustomerInAloneMap = vectorwiseDBMap.containsKey(customerZUID);
                                        customerDBCred = RowStoreUtil.getUserCredentials(customerZSOID);
                                        customerDBAdapter = new RptSlaveAdapter(customerDBCred);
                                        if(customerReUseDBAdapter != null)
                                        {
                                            customerReUseDBAdapter.closeReUsedCon();
                                        }
                                        customerReUseDBAdapter = new ReUseRowStoreAdapter(customerDBCred);
                                        if(vectorwiseDBArray != null && vectorwiseDBArray.length>0)
                                        {
                                            for(String vectorwiseDB : vectorwiseDBArray)
                                            {
                                                // Databases queued by this run's ALONE pass for the
                                                // same customer are left alone. For example, with Z1
                                                // → [101] and a row of "101,102", only 102 is
                                                // cleaned.
                                                if(!isCustomerInAloneMap || !vectorwiseDBMap.get(customerZUID).contains(Long.parseLong(vectorwiseDB.trim()))) {
                                                    dbID = Long.parseLong(vectorwiseDB.trim());
                                                    deletedDBsCleanup(dbID, customerReUseDBAdapter, colDBAdminReUseDBAdapter, "Removed/Deleted VectorwiseDB DB ID = "+dbID);
                                                }
                                            }
                                        }
                                    }
                                    log("CDC Cleanup for Removed/Deleted VectorwiseDB Alone Ended");
                                }
                            }
                            catch (Exception e)
                            {
                                log(e , "Exception in Scheduler sync: cleanup CDC tables of VectorwiseDB Removed/Deleted");
                            }
                        }
                    }
                }
                log("Sync Scheduler ends");
            }
            finally
            {
                // Runs even when a stage throws, so the reusable connections opened during the run
                // are released.
                if(customerReUseDBAdapter != null)
                {
                    customerReUseDBAdapter.closeReUsedCon();
                }
                if(colDBAdminReUseDBAdapter != null)
                {
                    colDBAdminReUseDBAdapter.closeReUsedCon();
                }
                if(colStoreReUseDBAdapter != null)
                {
                    colStoreReUseDBAdapter.closeReUsedCon();
                }
            }
        }
        else
        {
            // Tells apart a stop caused by controller state from one caused by the
            // scheduler.needed property.
            if(ChangeDataController.isVWReadOnly  || ChangeDataController.toBeCleanupSyncQueue)
            {
                log("scheduler stopped due to controller in read only mode");
            }
            else
            {
                log("scheduler stop by manually needed then change the property and restart the controller");
            }
        }
    }

    public static void log(Exception e)
    {
        LOGGER.log(Level.SEVERE , "Exception Caught on SyncScheduler" , e);
    }

    private static void log(Object msg)
    {
        LOGGER.log(Level.INFO, msg.toString());
    }

    /**
     * Writes the message at INFO, then the exception with its stack trace at SEVERE.
     */
    public void log(Exception ex , String logMsg)
    {
        log(logMsg);
        log(ex);
    }

    /**
     * Exceptions are caught and logged here, so callers can loop over many databases without one
     * failure ending the loop.
     */
    public void deletedDBsCleanup(Long dbID, ReUseRowStoreAdapter customerReUseDBAdapter, ReUseRowStoreAdapter colDBAdminReUseDBAdapter, String logMsg)
    {
        try
        {
            log("CDC Cleanup Started for "+logMsg);
            CleanUpUtil.cleanupDB(dbID, customerReUseDBAdapter, colDBAdminReUseDBAdapter);
            log("CDC Cleanup Ended for "+logMsg);
        }
        catch (Exception e)
        {
            log(e , "Exception caught on cleaningup " + logMsg);
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("server.dir" , "/home/local/example/workspace1/columnardb/product_package/");

        SyncScheduler syncSch = new SyncScheduler();
        Timer timer = new Timer();
        // The period is 60 * 60 * 10 = 36,000 ms, which means a run every 36 seconds after a
        // 1-second delay; the Timer's non-daemon thread keeps the JVM alive after main returns.
        timer.schedule(syncSch, 1000, 60 * 60 * 10);
    }

}
