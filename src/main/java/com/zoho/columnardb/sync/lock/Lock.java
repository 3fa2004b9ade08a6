/*
 * Grants a sync request both its cluster-IP connection slot and its table lock, and keeps retrying
 * until it holds both. Under the monitor of the IP's ClusterIpNotifyObject, the lock goes to a
 * request that heads the waiting queue while a slot is free, to a retry recorded as longest
 * waiting for its db, or to a request that needs no sync lock. Any other request is queued and
 * parked. The table lock is then tried through TableLock, and any failure starts a fresh call that
 * fetches the map's current object again.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Lock {

    private static final Logger LOGGER = Logger.getLogger(SyncDBObject.class.getName());

    public static boolean isBothClusterAndTableLocksAcquired(String logMsg, int maxConnection, boolean needToRetryClusterLock, SyncDBObject syncObject) throws Exception {

        boolean isClusterIpLockAcquired = false;
        // Mode "SyncDBObject" skips the SyncQueue connection-request check, and only element 0,
        // the notify object, is used here.
        Object[] resultObject = ClusterLock.getClusterLockObject(false, "SyncDBObject", syncObject);
        ClusterIpNotifyObject clusterIpNotifyObject = resultObject[0] == null ? null: (ClusterIpNotifyObject) resultObject[0];
        if (clusterIpNotifyObject != null) {
            synchronized (clusterIpNotifyObject) {
                int clusterIpConnectionCount = clusterIpNotifyObject.getClusterIpConnectionCount();
                // Any other status means ClusterLock set "Notified" while taking the object out of
                // the map, so nothing is granted here and the retry at the end fetches the current
                // object.
                if (clusterIpNotifyObject.getNotifyStatus().equals("Waiting")) {
                    boolean isThisNewOrLongestWaitingObjectForClusterLock = false;
                    boolean isThisLongestWaitingObjectForDBLock = false;
                    boolean needToWaitForClusterLock = false;
                    if(needToRetryClusterLock) {
                        // A retry neither checks the slot count nor waits: it succeeds only if its
                        // request time is in the set kept for its db.
                        isThisLongestWaitingObjectForDBLock = clusterIpNotifyObject.isItLongestWaitingObjectForDBLock(syncObject.dbId, syncObject.requestTime);
                    } else if (syncObject.isSyncLockNeeded) {
                        // A sync request gets the lock only when a slot is free and it heads the
                        // waiting queue; otherwise it waits. An empty queue counts as heading it.
                        isThisNewOrLongestWaitingObjectForClusterLock = clusterIpConnectionCount < maxConnection && clusterIpNotifyObject.isItLongestWaitingObject(syncObject.requestTime);
                        needToWaitForClusterLock = !isThisNewOrLongestWaitingObjectForClusterLock;
                    }
                    if (isThisNewOrLongestWaitingObjectForClusterLock || isThisLongestWaitingObjectForDBLock || !syncObject.isSyncLockNeeded) {
                        // The holder set keeps a re-entering request from taking a second slot,
                        // and only sync requests raise the count; with maxConnection 3 and count
                        // 2, a sync request at the head of the queue makes it 3 and the next one
                        // waits.
                        if (!clusterIpNotifyObject.isClusterLockAlreadyAcquiredBy(syncObject.requestTime)) {
                            if(syncObject.isSyncLockNeeded) {
                                clusterIpNotifyObject.setClusterIpConnectionCount(clusterIpNotifyObject.getClusterIpConnectionCount() + 1);
                            }
                            clusterIpNotifyObject.addClusterLockAcquiredBy(syncObject.requestTime);
                        }
                        // Each request is dropped from the structure it was queued in: the per-db
                        // set for a retry, or the sorted queue otherwise.
                        if(needToRetryClusterLock) {
                            clusterIpNotifyObject.removeLongestWaitingObjectFromMap(syncObject.dbId, syncObject.requestTime);
                        } else {
                            clusterIpNotifyObject.removeWaitingObject(syncObject.requestTime);
                        }
                        clusterIpNotifyObject.removeDBFromClusterLockMap(syncObject.requestTime);
                        // Wakes the waiters, so that the next one checks for a slot still free.
                        clusterIpNotifyObject.notifyAll();
                        isClusterIpLockAcquired = true;
                        log("Added cluster ip (" + syncObject.clusterIp + " [connection:" + clusterIpNotifyObject.getClusterIpConnectionCount() +")  on set for db " + syncObject.dbId + " set values is " + ClusterLock.clusterIpNotifyMap.keySet().toString() + " for request " + syncObject.requestIDVal + logMsg);
                    } else if(needToWaitForClusterLock ) {
                        log("failed to add cluster ip (" + syncObject.clusterIp + ") on set for db " + syncObject.dbId + " so put into waiting state for request " + syncObject.requestIDVal + logMsg);
                        clusterIpNotifyObject.addWaitingObject(syncObject.requestTime);
                        // The db entry lets a releasing thread pick the db of the earliest waiter
                        // through getLongestDBWaitingForCluster.
                        clusterIpNotifyObject.putDBIntoClusterLockMap(syncObject.requestTime, syncObject.dbId, syncObject.getDependingTablesList(true));
                        syncObject.runningStatus = "Waiting for Cluster Lock";
                        // Nothing is granted after this returns; the pass still ends without the
                        // cluster lock and falls through to the retry below.
                        ThreadCountLock.addCoreThreadWhileWaitingForLock(clusterIpNotifyObject, null,"ClusterLock", syncObject.allowToUpdateThreadCount, syncObject.requestTime);
                        log("resuming operation for db " + syncObject.dbId + " for Cluster IP (" +syncObject.clusterIp +") for request " + syncObject.requestIDVal + logMsg);
                    }
                }
            }
        }
        // Same as acquired or retry: on the retry path the table lock is tried even when the
        // cluster step granted nothing.
        if(isClusterIpLockAcquired || (!isClusterIpLockAcquired && needToRetryClusterLock)) {
            isClusterIpLockAcquired = TableLock.isTableLockAcquired(logMsg,maxConnection, syncObject);
        }
        // Either step failing starts a new pass with the same arguments, so this method returns
        // only true or throws.
        if(!isClusterIpLockAcquired) {
            isClusterIpLockAcquired = isBothClusterAndTableLocksAcquired(logMsg,maxConnection, needToRetryClusterLock, syncObject);
        }
        return isClusterIpLockAcquired;
    }


    /**
     * Messages go out at INFO under the SyncDBObject logger name, not this class's.
     */
    private static void log(Object obj) {
        LOGGER.log(Level.INFO, obj.toString());
    }
}
