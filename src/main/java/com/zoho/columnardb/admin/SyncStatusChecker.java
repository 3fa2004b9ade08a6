/*
 * Answers a sync request for one database or a list of tables. It reads ids and options from
 * request parameters, builds a SyncDBObject and passes it to ChangeDataController.dbSync or
 * tableSync, which set the response code on it. A ColDBSyncLog is made for each request, stored in
 * LogColDBSyncThreadLocal, filled with sync type, status and timings, and written by logData
 * before the reply. The reply is "SyncStatus:<code>", optionally followed by
 * "SERVING_OLD_CACHE:<millis>". A related-tables request can be put on RelatedTablesOrReSyncQueue
 * only after the writer is closed, so the caller is answered before that follow-up work starts.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.UserActiveHoursInfoUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncObject;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncStatusChecker extends HttpServlet {

    private static final Logger LOGGER=  Logger.getLogger(SyncStatusChecker.class.getName());

    public SyncStatusChecker() {
    }

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // DBID, ZUID and ZSOID are required; a missing or non-numeric value makes parseLong throw
        // before any response is written.
        long dbId = Long.parseLong(request.getParameter("DBID"));
        long zuId = Long.parseLong(request.getParameter("ZUID"));
        long zsoId = Long.parseLong(request.getParameter("ZSOID"));
        // Without VWREQID the id "-1" is used, both on the sync object and in the log thread
        // local.
        String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID") : "-1";
        // CLUSTERID is passed on unparsed, as an Object, to setPregenSyncReq.
        Object pregenSyncReq = request.getParameter("CLUSTERID");
        LogClientThreadLocal.setUserInfo(vwReqId,zuId);
        LogClientThreadLocal.setZOID(""+zsoId);
        String dbSync = request.getParameter("DBSYNC");
        String canUseRedis = request.getParameter("CANUSECACHE");
        // CANUSECACHE, when given, sets a static flag on ChangeDataController, so the value stays
        // in force for all later requests until another request changes it.
        if(canUseRedis != null) {
            ChangeDataController.canUseRedisMeta = Boolean.parseBoolean(canUseRedis);
        }
        // Boolean.valueOf yields false when ISDATASHEETVIEW is absent.
        Boolean isDataSheetView = Boolean.valueOf(request.getParameter( "ISDATASHEETVIEW"));

        String syncWaitTime = request.getParameter("SYNCWAITTIME");

        SyncDBObject syncDBObject = null;
        PrintWriter out = response.getWriter();

        // On a data cache engine every request is refused with ERROR_WHILE_SYNCHRONIZING before
        // any log object is created.
        if(ChangeDataController.isDataCacheEngine)
        {
            out.print("SyncStatus:"+IAMEncoder.encodeHTML(String.valueOf(SyncConstants.ERROR_WHILE_SYNCHRONIZING)));
            return;
        }
        UserActiveHoursInfoUtil.updateUserActiveHourMap(zuId);

        ColDBSyncLog colDBSyncLogObj = new ColDBSyncLog(vwReqId,LogClientThreadLocal.getRequestID(),zuId,dbId,request.getRemoteAddr());
        // logData near the end fetches this same object back from the thread local, so it must be
        // set before that call.
        LogColDBSyncThreadLocal.setColDBSyncLogObj(colDBSyncLogObj);
        long syncStartTime = System.currentTimeMillis();
        colDBSyncLogObj.setReqStartTime(syncStartTime);
        int tableType = 0;
        boolean isSyncAlone = false;
        List<Long> tableIdList = null;
        if(dbSync != null)
        {
            log("Type DB Sync");
            // A read-only data grid refuses DB sync with READONLY_NOT_SYNC; the table path below
            // has no such check and is instead forced into status-only mode by isVWReadOnly or
            // toBeCleanupSyncQueue.
            if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
                log("DB SYNC is not allowed in this controller since it is a DR Controller");
                out.print("SyncStatus:"+IAMEncoder.encodeHTML(String.valueOf(SyncConstants.READONLY_NOT_SYNC)));
                out.close();
                return;
            }
            colDBSyncLogObj.setSyncType(SyncConstants.DBSYNC);
            syncDBObject = new SyncDBObject(dbId,zuId,zsoId,SyncConstants.DBSYNC);
            syncDBObject.setColDBSyncObj(colDBSyncLogObj);
            syncDBObject.setPregenSyncReq(pregenSyncReq);
            // ADMINSYNC defaults to false when absent; "true" sets continueWhileException.
            syncDBObject.continueWhileException = request.getParameter("ADMINSYNC") == null ? false : Boolean.parseBoolean(request.getParameter("ADMINSYNC"));
            try {
                // A failed request-id lookup is only logged, so the sync still goes ahead.
                syncDBObject.requestIDVal = LogClientThreadLocal.getRequestID();
                syncDBObject.vwReqIdFrmApp = vwReqId;
                log("DBSYnc requestID :" + syncDBObject.requestIDVal);
            }catch(Exception e)
            {
                log("Exception in retrieving the request ID from ThreadLocal on SyncStatusChecker Controller and exception is "+ e);
            }
            // WAITFOR defaults to false and is passed straight to dbSync.
            boolean waitFor = Boolean.parseBoolean(request.getParameter("WAITFOR") == null ? "false" : request.getParameter("WAITFOR"));
            ChangeDataController.dbSync(syncDBObject,waitFor);
            log("SyncStatus returned from Controller for DB SYNC for dbID : "+dbId+" :"+syncDBObject.getResponse());
        }
        else
        {
            // TABLETYPE is required on this path; parseInt throws if it is missing.
            tableType = Integer.parseInt(request.getParameter("TABLETYPE"));
            log("Type of Table:"+tableType);
            colDBSyncLogObj.setSyncType(tableType);
            syncDBObject = new SyncDBObject(dbId,zuId,zsoId,SyncConstants.TABLESYNC,tableType);
            syncDBObject.setColDBSyncObj(colDBSyncLogObj);
            syncDBObject.setPregenSyncReq(pregenSyncReq);
            // The sheet-view flag is copied only when old data is disabled for sheet view and the
            // user is not in the list, matched as "#"+zuId+"#", e.g. zuId 42 is found in "#7#42#"
            // but not in "#420#".
            if(ChangeDataController.isOldDataDisabledForDatasheetView && !ChangeDataController.datasheetViewOldDataEnabledUsers.contains("#"+zuId+"#")) {
                syncDBObject.isDataSheetView = isDataSheetView;
            }
            try {
                syncDBObject.requestIDVal = LogClientThreadLocal.getRequestID();
                syncDBObject.vwReqIdFrmApp = vwReqId;
                log("TableSYnc requestID :" + syncDBObject.requestIDVal);
            }catch(Exception e)
            {
                log("Exception in retrieving the request ID from ThreadLocal on SyncStatusChecker Controller and exception is "+ e);
            }
            isSyncAlone = Boolean.parseBoolean(request.getParameter("SYNCSTATUSONLY"));
            // Read-only or cleanup mode always forces status-only, whatever SYNCSTATUSONLY says.
            if(ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue) {
                isSyncAlone = true;
            }
            colDBSyncLogObj.setTblList(request.getParameter("TABLEIDS"));
            // The first parsed id is read below for the forced-sync map and the log line, so
            // TABLEIDS is expected to hold at least one table id.
            tableIdList = RelationalUtil.getTableListFromString(request.getParameter("TABLEIDS"),"");

            if( request.getParameter("DMLFORCEDSYNC") != null){
                syncDBObject.isDMLForcedSync = Boolean.parseBoolean(request.getParameter("DMLFORCEDSYNC"));
                // The entry is keyed by the first table id only and holds the current time in
                // milliseconds.
                SyncDelayChecker.dmlSyncForcedTablesMap.put(tableIdList.get(0), System.currentTimeMillis());
                log("DMLFORCEDSYNC = "+request.getParameter("DMLFORCEDSYNC"));
            }
            // RESPONSETIMEOUT is used first, reduced by 30, and SYNCWAITTIME, reduced by 10, only
            // when it is absent, e.g. 120 gives 90 and 60 gives 50.
            if(request.getParameter("RESPONSETIMEOUT") != null ){
                syncDBObject.emailSchedulerResponseTimeOut = Integer.parseInt(request.getParameter("RESPONSETIMEOUT"))-30;
            }
            else if(syncWaitTime != null){
                syncDBObject.syncWaitTime = Integer.parseInt(syncWaitTime)-10;
            } 

            // WAITFORSYNCLOCK counts only for the two query table types; for the others
            // waitForSyncLock is left untouched here.
            if(tableType == SyncConstants.QUERY_TABLE || tableType == SyncConstants.INITIAL_QUERY_TABLE_QUERY) {
                syncDBObject.waitForSyncLock = Boolean.parseBoolean(request.getParameter("WAITFORSYNCLOCK"));
            }
            // table type 5 is answered at once and queued for related tables sync after the response
            if(tableType!=SyncConstants.RELATED_TABLES_SYNC) {
                ChangeDataController.tableSync(syncDBObject, tableIdList, isSyncAlone);
            } else{
                // tableSync is not called for this type; the flag and preset response stay on the
                // object, which may be queued after the reply.
                syncDBObject.isRelatedTablesSync = true;
                syncDBObject.setResponse(5);
            }
            log("SyncStatus returned from Controller for Table SYNC & for table ID : "+tableIdList.get(0)+" for dbID : "+dbId +" :"+syncDBObject.getResponse());
        }
        // Applies after both DB and table sync: in read-only or cleanup mode any result other than
        // SYNCHRONIZED, SYNCHRONIZED_OLD_DATA included, is reported as ERROR_WHILE_SYNCHRONIZING.
        if((ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue) && syncDBObject.getResponse() != SyncConstants.SYNCHRONIZED)
        {
            syncDBObject.setResponse(SyncConstants.ERROR_WHILE_SYNCHRONIZING);
            log("SyncStatus returned from Controller change for read only mode:"+syncDBObject.getResponse());
        }
        long syncEndTime = System.currentTimeMillis();
        // These fields are attached to the request as "_custom_fields"; _c_sync_status holds the
        // HTTP status from getSyncResponseStatusCode, not the raw sync code.
        Map<String,Object> customFields = new HashMap<>();
        customFields.put("_c_sync_status",getSyncResponseStatusCode(syncDBObject.getResponse()));
        customFields.put("_c_pregen_req",String.valueOf(syncDBObject.isPregenSyncReq()));
        customFields.put("_c_export_req",String.valueOf(syncDBObject.isExportOrMailSchedulerRequest()));
        customFields.put("_c_force_sync_req",String.valueOf(syncDBObject.isDMLForcedSync));
        customFields.put("_c_already_in_queue_req",String.valueOf(syncDBObject.isAlreadyInQueue));
        customFields.put("_c_old_data_status",String.valueOf(isOldData(syncDBObject.getResponse())));
        // An empty string when lastSyncTime is -1.
        customFields.put("_c_old_data_time",getTime(syncDBObject.getLastSyncTime()));
        customFields.put("_c_sync_failure",syncDBObject.syncFailureReason);
        customFields.put("_c_sheetview_req",String.valueOf(syncDBObject.isDataSheetView));
        request.setAttribute("_custom_fields",customFields);
        colDBSyncLogObj.setSyncStatus(syncDBObject.getResponse());
        colDBSyncLogObj.setReqEndtime(syncEndTime);
        colDBSyncLogObj.setTotSynctime(syncEndTime-syncStartTime);
        // Fetched through the thread local, this is the same object as colDBSyncLogObj set
        // earlier.
        LogColDBSyncThreadLocal.getColDBSyncLogObj().logData();
        int responseSent = syncDBObject.getResponse();
        // The status line always ends with a newline; the old-cache line follows only when
        // lastSyncTime is not -1 and carries raw epoch milliseconds.
        out.println("SyncStatus:"+IAMEncoder.encodeHTML(""+responseSent));
        if(syncDBObject.getLastSyncTime() != -1){
            out.print("SERVING_OLD_CACHE:"+syncDBObject.getLastSyncTime());
        }
        out.close();
        // Set after the writer is closed, so it keeps the exact code the client was sent.
        syncDBObject.responseCodeSent = responseSent;
        // Queued only on a writable instance with related-tables sync enabled and only for
        // RELATED_TABLES_SYNC; waitForSyncLock is forced on for the queued object.
        if(!ChangeDataController.isVWReadOnly && DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.isRelatedTablesSyncNeeded && tableType == SyncConstants.RELATED_TABLES_SYNC){
            syncDBObject.runningStatus = "Waiting In Related Tables Sync Queue";
            syncDBObject.waitForSyncLock = true;
            RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().addRelatedTablesOrReSyncObject(new RelatedTablesOrReSyncObject(syncDBObject));
        }
    }

    private static void log(Object msg) {

        LOGGER.log(Level.INFO, msg.toString());
    }

    /**
     * True only for SYNCHRONIZED_OLD_DATA and SYNCHRONIZED_DELAY_DATA, the same two codes that
     * getSyncResponseStatusCode maps to 202.
     */
    public static boolean isOldData(int responseCode){
        return responseCode == SyncConstants.SYNCHRONIZED_OLD_DATA || responseCode == SyncConstants.SYNCHRONIZED_DELAY_DATA;
    }

    /**
     * -1 marks no cached time and gives an empty string; any other value is treated as epoch
     * milliseconds and rendered by Date.toString in the server's default time zone.
     */
    public static String getTime(long syncTime){
        if(syncTime != -1){
            Date date = new Date(syncTime);
            return String.valueOf(date);
        }
        return "";
    }

    /**
     * Maps a sync result to an HTTP status: 200 for synchronized, 504 for queue-full and fallback
     * codes, 500 for errors, 202 for old or delayed data and 400 for any other code; the default
     * branch sets the same 400 as the initial value.
     */
    public static int getSyncResponseStatusCode(int responseCode){
        int statusCode = HttpServletResponse.SC_BAD_REQUEST;
        switch(responseCode){
            case SyncConstants.SYNCHRONIZED:
            case SyncConstants.WAS_IN_QUEUE_NOW_SYNCHRONIZED:
                statusCode = HttpServletResponse.SC_OK;
                break;
            case SyncConstants.DB_QUEUE_IS_FULL:
            case SyncConstants.QUEUE_FULL_AND_DML:
            case SyncConstants.QUEUE_FULL_AND_DDL:
            case SyncConstants.FALLBACK_DML_MODIFIED:
            case SyncConstants.FALLBACK_DDL_MODIFIED:
                statusCode = HttpServletResponse.SC_GATEWAY_TIMEOUT;
                break;
            case SyncConstants.ERROR_WHILE_SYNCHRONIZING:
            case SyncConstants.ERROR_WHILE_SYNCHRONIZING_NO_NEED_FALLBACK:
                statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                break;
            case SyncConstants.SYNCHRONIZED_OLD_DATA:
            case SyncConstants.SYNCHRONIZED_DELAY_DATA:
                statusCode = HttpServletResponse.SC_ACCEPTED;
                break;
            default:
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                break;
        }
        return statusCode;
    }
}
