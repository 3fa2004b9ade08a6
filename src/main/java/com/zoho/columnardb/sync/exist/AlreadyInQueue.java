/*
 * Joins equal sync requests. The first SyncDBObject added to SyncQueue.queueSet gets a notify
 * object in alreadyInQueueNotifyObjectMap and then asks for a thread slot and for cluster and
 * table locks. A later equal request is handed that notify object and blocks in
 * waitForAlreadyInQueueNotifyObjectResponse. The running request can update the shared response
 * through setResponseOfAlreadyInQueueNotifyObject, and it ends with
 * removeAlreadyInQueueNotifyObjectFromMap or updateAlreadyInQueueFallbackStatus, which wake the
 * waiters. Entry into the queue is guarded by the queueSet lock, and waiting and notifying are
 * guarded by the notify object's monitor.
 */
package com.zoho.columnardb.sync.exist;

import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlreadyInQueue {

    private static final Logger LOGGER = Logger.getLogger(AlreadyInQueue.class.getName());

    /**
     * Holds one notify object per request that entered the queue; equal later requests find it
     * under the same key.
     */
    public static ConcurrentMap<SyncDBObject, AlreadyInQueueNotifyObject> alreadyInQueueNotifyObjectMap = new ConcurrentHashMap<>();

    /**
     * Order number given to each new queue entry; it is read and written only while the
     * SyncQueue.queueSet lock is held.
     */
    private static Long requestCount = 0L;

    /**
     * Called by the request that ran the sync. It publishes the final response and sets the status
     * to "Notified", so a waiter that gets the lock later reads the response without waiting. It
     * then wakes current waiters and removes the entry, all under the object's monitor.
     */
    public static void removeAlreadyInQueueNotifyObjectFromMap(SyncDBObject syncDBObject) {
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = AlreadyInQueue.alreadyInQueueNotifyObjectMap.get(syncDBObject);
        if (alreadyInQueueNotifyObject != null) {
            synchronized (alreadyInQueueNotifyObject) {
                alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
                alreadyInQueueNotifyObject.setNotifyStatus("Notified");
                alreadyInQueueNotifyObject.notifyAll();
                alreadyInQueueNotifyObjectMap.remove(syncDBObject);
                log("Already In Queue Object removed from Map in Table Request Id " + syncDBObject.requestIDVal + " response " + syncDBObject.getResponse());
                log("Notifying all threads from Sync Already In Queue Table Method DB ID " + syncDBObject.dbId + " " + syncDBObject.getResponse() + " from request " + syncDBObject.requestIDVal);
            }
        }
    }

    public static void waitForAlreadyInQueueNotifyObjectResponse(SyncDBObject syncDBObject, AlreadyInQueueNotifyObject alreadyInQueueNotifyObject) {
        try {
            String logMsg = "";
            if (syncDBObject.syncType == SyncConstants.TABLESYNC) {
                logMsg = "  for Table Type ";

                if (syncDBObject.syncTableObject != null) {
                    logMsg += "and for Flat Table " + syncDBObject.syncTableObject.tableId;
                } else if (syncDBObject.syncRelObject != null) {
                    logMsg += "and for Relational Table List " + RelationalUtil.getRelationalDependingTablesList(syncDBObject.syncRelObject).toString();
                } else {
                    logMsg += "and for Query Table Id " + syncDBObject.syncQueryTableObject.getQueryTableId();
                }
            }
            synchronized (alreadyInQueueNotifyObject) {
                log("Sync Already In Queue - Waiting for resume operation from request " + syncDBObject.requestIDVal + " for dbId =" + syncDBObject.dbId + logMsg);
                // Waits only while the first request is unfinished and no fallback is set. A
                // request that is not live also skips the wait when old or delay data is already
                // the response. The limit is getSyncResponseWaitTime seconds, and a value of 0
                // waits with no limit.
                if (alreadyInQueueNotifyObject.getNotifyStatus().equals("Waiting") && !alreadyInQueueNotifyObject.isMaterializeViewFallBack()
                        && (syncDBObject.isLiveDataRequest() || (alreadyInQueueNotifyObject.getResponse() != SyncConstants.SYNCHRONIZED_OLD_DATA
                                && alreadyInQueueNotifyObject.getResponse() != SyncConstants.SYNCHRONIZED_DELAY_DATA))) {
                    alreadyInQueueNotifyObject.wait(syncDBObject.getSyncResponseWaitTime() * 1000);
                }
                int response = alreadyInQueueNotifyObject.getResponse();
                // Old or delay data does not satisfy a live request, so it is reported as
                // SYNC_TIME_OUT.
                if (syncDBObject.isLiveDataRequest() && (response == SyncConstants.SYNCHRONIZED_OLD_DATA
                        || response == SyncConstants.SYNCHRONIZED_DELAY_DATA)) {
                    response = SyncConstants.SYNC_TIME_OUT;
                }
                syncDBObject.setResponse(response);
                log("Sync Already In Queue - Resuming operation from request " + syncDBObject.requestIDVal + " for dbId =" + syncDBObject.dbId + logMsg + " response =" + syncDBObject.getResponse());
            }
        } catch (Exception e) {
            // An interrupted wait or other failure is only logged, and the request's response is
            // left as it was.
            log(e);
        }
    }

    /**
     * Runs under the queueSet lock, so the entry exists before any equal request can look it up;
     * it starts with the request's current response.
     */
    public static void addAlreadyInQueueNotifyObjectToMap(SyncDBObject syncDBObject) {
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = new AlreadyInQueueNotifyObject();
        alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
        AlreadyInQueue.alreadyInQueueNotifyObjectMap.put(syncDBObject, alreadyInQueueNotifyObject);
    }

    /**
     * Updates the response without notifying, so waiters are not woken, but non-live waiters
     * arriving later that see old or delay data return at once.
     */
    public static void setResponseOfAlreadyInQueueNotifyObject(SyncDBObject syncDBObject) {
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = AlreadyInQueue.alreadyInQueueNotifyObjectMap.get(syncDBObject);

        if (alreadyInQueueNotifyObject != null) {
            alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
        }
    }

    /**
     * The returned array holds the existing notify object (null for a newly added request), then
     * whether a thread slot, the cluster lock and the table lock are available. A duplicate
     * request gets false for all three.
     */
    public static Object[] isAlreadyInSyncQueue(SyncDBObject syncDBObject) {
        boolean isObjAdded = false;
        boolean isLessThanCoreThreadsRunning = false;
        boolean isClusterIpLockAvailable = false;
        boolean isTableLockAvailable = false;
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = null;
        Object[] returnObject = new Object[]{alreadyInQueueNotifyObject, isLessThanCoreThreadsRunning, isClusterIpLockAvailable, isTableLockAvailable};
        synchronized (SyncQueue.queueSet) {
            // An empty queue means no sync is running, so the thread count and the DDL sync time
            // cache also start afresh.
            if (SyncQueue.queueSet.isEmpty()) {
                requestCount = 0L; //No Sync Job Running Make the request hierarchy job to Zero
                ThreadCountLock.resetThreadCount();
                ChangeDataController.ddlSyncTimeCache.clear();
            }
            isObjAdded = SyncQueue.queueSet.add(syncDBObject);
            if (isObjAdded) {
                syncDBObject.requestTime = ++requestCount;
                addAlreadyInQueueNotifyObjectToMap(syncDBObject);
                syncDBObject.updateDependingTablesMap();
            } else {
                alreadyInQueueNotifyObject = alreadyInQueueNotifyObjectMap.get(syncDBObject);
            }
        }
        if (isObjAdded) {
            long startTime = System.currentTimeMillis();
            // Default customer scheduler syncs take no thread slot and count as having one.
            // Related-table syncs run in the same thread do the same, unless they are rejected
            // jobs.
            if (!syncDBObject.isDefaultCustomerSchedulerSync
                    && (!ChangeDataController.isRelatedTablesSyncRunInSameThread
                    || !syncDBObject.isRelatedTablesSync
                    || syncDBObject.isRelatedTablesSyncRejectedJob)) {
                isLessThanCoreThreadsRunning = ThreadCountLock.updateThreadCount("ADD");
            } else {
                isLessThanCoreThreadsRunning = true;
            }
            // Indexes 1 and 2 of the result hold the cluster and table lock flags.
            Object[] resultObject = ClusterLock.getClusterLockObject(isLessThanCoreThreadsRunning, "SyncQueue", syncDBObject);
            isClusterIpLockAvailable = (boolean) resultObject[1];
            isTableLockAvailable = (boolean) resultObject[2];
            long endTime = System.currentTimeMillis();
            // Integer division truncates, so 1999 ms is logged as 1 sec.
            log("Time taken to fetch all the lock availability details is " + (endTime - startTime) / 1000 + " sec");
        }
        returnObject = new Object[]{alreadyInQueueNotifyObject, isLessThanCoreThreadsRunning, isClusterIpLockAvailable, isTableLockAvailable};
        return returnObject;
    }

    /**
     * Marks fallback and wakes the waiters. The entry stays in the map, and waiters arriving later
     * skip the wait because of the flag and read MATERIALIZE_VIEW_FALLBACK.
     */
    public static void updateAlreadyInQueueFallbackStatus(SyncDBObject obj) {
        AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = alreadyInQueueNotifyObjectMap.get(obj);

        if (alreadyInQueueNotifyObject != null) {
            synchronized (alreadyInQueueNotifyObject) {
                alreadyInQueueNotifyObject.setResponse(SyncConstants.MATERIALIZE_VIEW_FALLBACK);
                alreadyInQueueNotifyObject.setMaterializeViewFallBackStatus(true);
                alreadyInQueueNotifyObject.notifyAll();
            }
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
