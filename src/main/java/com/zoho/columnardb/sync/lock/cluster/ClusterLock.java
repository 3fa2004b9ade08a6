/*
 * Coordinates per-cluster-IP connection limits through a shared map from IP to
 * ClusterIpNotifyObject. A request first fetches or creates the IP's object, is recorded there as
 * asking for a connection, and may claim its tables. On release it is dropped as holder, the slot
 * count falls, the next runnable db is handed to TableLock and waiters are woken. When all of the
 * object's collections are empty it leaves the map and is marked "Notified", which sends late
 * arrivals back to the map for a fresh object.
 */
package com.zoho.columnardb.sync.lock.cluster;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.lock.table.TableLock;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterLock {

    private static final Logger LOGGER = Logger.getLogger(ClusterLock.class.getName());

    /**
     * Created under a lock on the map itself, so that two threads cannot install different objects
     * for one IP.
     */
    public static ConcurrentMap<String, ClusterIpNotifyObject> clusterIpNotifyMap = new ConcurrentHashMap<>(); //clusterIp,ClusterIpNotifyObject


    public static Object[] getClusterLockObject(boolean isLessThanCoreThreadsRunning, String mode, SyncDBObject syncObject) {
        // Returns {notify object, Boolean cluster slot available, Boolean table claim result}.
        boolean isClusterIpNotifyObjectCreated = false;
        boolean isClusterIpLockAvailable = true;
        boolean isTableLockAvailable = true;
        ClusterIpNotifyObject clusterIpNotifyObject = null;
        synchronized (clusterIpNotifyMap) {
            clusterIpNotifyObject = clusterIpNotifyMap.get(syncObject.clusterIp);
            if (clusterIpNotifyObject == null) {
                clusterIpNotifyObject = new ClusterIpNotifyObject();
                clusterIpNotifyObject.addToConnectionRequestSet(syncObject.requestTime);
                clusterIpNotifyMap.put(syncObject.clusterIp, clusterIpNotifyObject);
                isClusterIpNotifyObjectCreated = true;
            }
        }
        // A newly created object skips the limit check, and only SyncQueue mode checks it.
        if(!isClusterIpNotifyObjectCreated && mode.equals("SyncQueue")) {
            synchronized (clusterIpNotifyObject) {
                if (clusterIpNotifyObject.getNotifyStatus().equals("Waiting")) {
                    // The request is recorded even when over the limit: with a maximum of 2 and
                    // two recorded requests, this one gets false and the set grows to 3.
                    if(clusterIpNotifyObject.sizeOfConnectionRequest()>=SyncConfigurationUtil.getMaximumAllowedClusterConnection(syncObject.clusterIp)) {
                        isClusterIpLockAvailable = false;
                    }
                    clusterIpNotifyObject.addToConnectionRequestSet(syncObject.requestTime);
                } else {
                    // The last holder released it and it left the map meanwhile, so the map's
                    // current object is taken instead.
                    return getClusterLockObject(isLessThanCoreThreadsRunning, mode, syncObject);
                }
            }
        }

        isTableLockAvailable = TableLock.isTableLockAvailable(syncObject.dbId, syncObject.getDependingTablesList(true));
        // Tables are claimed in the object only when TableLock reports them free and either core
        // threads are below their limit with a cluster slot free, or no sync lock is needed;
        // otherwise element 2 keeps TableLock's answer.
        if (isTableLockAvailable && ((isLessThanCoreThreadsRunning && isClusterIpLockAvailable) || !syncObject.isSyncLockNeeded) && clusterIpNotifyObject != null) {
            synchronized (clusterIpNotifyObject) {
                isTableLockAvailable = clusterIpNotifyObject.addToDbConnectionRequestMap(syncObject.dbId, syncObject.getDependingTablesList( true));
            }
        }

        return new Object[]{clusterIpNotifyObject, isClusterIpLockAvailable, isTableLockAvailable};
    }


    public static void removeClusterIpFromMap(String clusterIp, Long acquiredBy, Long dbId, List<Long> dependingTablesList, boolean isMaterialize, boolean calledFromRemoveFromSet, boolean isSyncLockNeeded) {
        ClusterIpNotifyObject clusterIpNotifyObject = clusterIpNotifyMap.get(clusterIp);
        boolean updateNextRunnableJob = false;
        boolean notifyClusterWaitingObjects = false;
        if (clusterIpNotifyObject != null) {
            synchronized (clusterIpNotifyObject) {
                // A request that no longer holds the lock gives back no slot and wakes no one;
                // only the removal check runs.
                if (!clusterIpNotifyObject.isClusterLockAlreadyRemoved(acquiredBy)) {
                    clusterIpNotifyObject.removeFromConnectionRequestSet(acquiredBy);
                    clusterIpNotifyObject.removeClusterLockAcquiredBy(acquiredBy);

                    boolean canClusterIpRemoved = removeClusterIpFromMap(clusterIp, dependingTablesList, dbId, clusterIpNotifyObject, calledFromRemoveFromSet, isSyncLockNeeded);
                    if(isSyncLockNeeded) {
                        if (!canClusterIpRemoved) {
                            // With a maximum of 3 and count 2, one slot stays in use and 2 are
                            // logged as available.
                            int usedClusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount() - 1;
                            int clusterIpConnectionAvailable = SyncConfigurationUtil.getMaximumAllowedClusterConnection(clusterIp) - usedClusterConnection;
                            log("Removed " + clusterIp + " [ one connection and the remaining connection available is :" + clusterIpConnectionAvailable + "] from map");
                            clusterIpNotifyObject.setClusterIpConnectionCount(usedClusterConnection);
                            // The hand-off to the next db happens only outside the remove-from-set
                            // path.
                            if (!calledFromRemoveFromSet) {
                                updateNextRunnableJob = true;
                            }
                        }
                        // Waiters are woken on sync releases whether or not the object left the
                        // map; waiters in Lock that find it "Notified" fetch a new one.
                        notifyClusterWaitingObjects = true;
                    }
                } else {
                    removeClusterIpFromMap(clusterIp, dependingTablesList, dbId, clusterIpNotifyObject, calledFromRemoveFromSet, isSyncLockNeeded);
                }
            }
            // Runs after the first monitor is released; updateNextRunnable locks the object and
            // then the db's lock, one after the other.
            if (updateNextRunnableJob) {
                updateNextRunnable(clusterIpNotifyObject, clusterIp, dbId, acquiredBy, isMaterialize, isSyncLockNeeded);
            }
            if (notifyClusterWaitingObjects) {
                synchronized(clusterIpNotifyObject) {
                    clusterIpNotifyObject.notifyAll();
                    log("notifying all threads for Cluster IP " + clusterIp);
                }
            }
        }
    }

    public static boolean removeClusterIpFromMap(String clusterIp, List<Long> dependingTablesList, Long dbId, ClusterIpNotifyObject clusterIpNotifyObject, boolean calledFromRemoveFromSet, boolean isSyncLockNeeded) {
        // On the remove-from-set path the db's table claim is dropped first, so that the emptiness
        // check can pass.
        if (calledFromRemoveFromSet) {
            clusterIpNotifyObject.removeFromDbConnectionRequestMap(dbId, dependingTablesList);
        }
        boolean clusterRemoveFlag = clusterIpNotifyObject.canClusterIpNotifyObjectBeRemoved( isSyncLockNeeded);
        if (clusterRemoveFlag) {
            clusterIpNotifyMap.remove(clusterIp);
            // Threads that later lock this object see a status other than "Waiting" and go back to
            // the map.
            clusterIpNotifyObject.setNotifyStatus("Notified");
            log("No other threads are waiting for this cluster ip (" + clusterIp + ") lock so it is removed from map & notified all");
        }
        return clusterRemoveFlag;
    }

    public static void updateNextRunnable(ClusterIpNotifyObject clusterIpNotifyObject, String clusterIp, Long dbId, Long requestTime, boolean isMaterialize, boolean isSyncLockNeeded) {
        Long longestWaitingDBId = null;
        DependingTablesSyncLock dependingTablesSyncLockObject = null;
        if (clusterIpNotifyObject != null) {
            synchronized (clusterIpNotifyObject) {
                // The db of the earliest waiting request is read under the object's monitor, which
                // is released before the db's DependingTablesSyncLock is locked, so this method
                // never holds both at once.
                longestWaitingDBId = clusterIpNotifyObject.getLongestDBWaitingForCluster();
                log("No further request available for this db " +dbId+" so checking for the longest request which is waiting for this cluster lock " + clusterIp);
            }
            if (longestWaitingDBId != null) {
                // A db with no entry in TableLock's map gets no hand-off.
                dependingTablesSyncLockObject = TableLock.dependingTablesSyncLockMap.get(longestWaitingDBId);
                if (dependingTablesSyncLockObject != null) {
                    log("Got the next runnable request and for the db is "+ longestWaitingDBId +" for cluster ip " + clusterIp);
                    synchronized (dependingTablesSyncLockObject) {
                        TableLock.updateNextRunnable(clusterIpNotifyObject, dependingTablesSyncLockObject, clusterIp, longestWaitingDBId, requestTime, isMaterialize, isSyncLockNeeded);
                    }
                }
            }
        }
    }

    public static void cleanupConnectionRequestDetails(String clusterIp, Long requestBy, Long dbId, List<Long> dependingTablesList, boolean isDependingListAddedAlready) {
        ClusterIpNotifyObject clusterIpNotifyObject = clusterIpNotifyMap.get(clusterIp);
        if(clusterIpNotifyObject != null) {
            synchronized (clusterIpNotifyObject) {
                // Drops the request from the connection set; the table claim goes only when the
                // caller reports it was added.
                clusterIpNotifyObject.removeFromConnectionRequestSet(requestBy);
                if(isDependingListAddedAlready) {
                    clusterIpNotifyObject.removeFromDbConnectionRequestMap(dbId, dependingTablesList);
                }
                log("removing the connection request details from cluster lock for this cluster ip ("+clusterIp+") and for request " + requestBy+ " and for dbId " + dbId);
                // False leaves the slot count unadjusted, and unlike a release no waiters are
                // woken here.
                boolean clusterRemoveFlag = clusterIpNotifyObject.canClusterIpNotifyObjectBeRemoved(false);
                if (clusterRemoveFlag) {
                    clusterIpNotifyMap.remove(clusterIp);
                    clusterIpNotifyObject.setNotifyStatus("Notified");
                    log("No other threads are waiting for this cluster ip (" + clusterIp + ") lock so it is removed from map & notified all");
                }
            }
        }
    }

    /**
     * Logs at INFO under this class's logger.
     */
    private static void log(Object obj) {
        LOGGER.log(Level.INFO, obj.toString());
    }

}
