/*
 * Holds the per-cluster-IP bookkeeping that ClusterLock and Lock read and change while
 * synchronized on an instance. It tracks the count of slots held by sync requests, the request
 * times holding or asking for the lock, the waiting requests and the per-db table claims. Request
 * times serve as the keys of most of these sets and maps. The removal check reports when all of
 * them are empty, so that the object can leave the shared map, and the waiting queue itself comes
 * from the inherited SyncLockNotifyObject fields.
 */
package com.zoho.columnardb.sync.lock.cluster;

import com.zoho.columnardb.sync.lock.SyncLockNotifyObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClusterIpNotifyObject extends SyncLockNotifyObject {

    /**
     * Slots held by sync-lock requests; compared with the allowed maximum in Lock and lowered by
     * one per release in ClusterLock.
     */
    private int clusterIpConnectionCount;
    /**
     * dbId to the request times marked as longest waiting for that db; the retry path in Lock
     * grants the lock only to a time found here.
     */
    private Map<Long, Set<Long>> longestWaitingObjectForDBLockMap;
    private Map<Long, Object[]> dbsWaitingForClusterLockMap; // requestTime, {dbId, dependingTables}
    /**
     * Request times currently holding the lock; membership decides whether a release still has
     * work to do.
     */
    private Set<Long> clusterLockAcquiredBySet;
    /**
     * Request times that asked for a connection; its size is compared with the allowed maximum in
     * SyncQueue mode.
     */
    private Set<Long> connectionRequestSet;
    private Map<Long, Set<Long>> dbConnectionRequestMap; //DB_ID, dependingTableIds


    /**
     * Starts with the given request as holder and one slot in use.
     */
    public ClusterIpNotifyObject(Long acquiredBy) {
        super();
        longestWaitingObjectForDBLockMap = new HashMap<>();
        dbsWaitingForClusterLockMap = new HashMap<>();
        clusterLockAcquiredBySet = new HashSet();
        connectionRequestSet = new HashSet();
        dbConnectionRequestMap = new HashMap();
        clusterIpConnectionCount = 1;
        addClusterLockAcquiredBy(acquiredBy);
    }

    /**
     * No slot in use and no holder; getClusterLockObject creates instances this way.
     */
    public ClusterIpNotifyObject() {
        super();
        longestWaitingObjectForDBLockMap = new HashMap<>();
        dbsWaitingForClusterLockMap = new HashMap<>();
        clusterLockAcquiredBySet = new HashSet();
        connectionRequestSet = new HashSet();
        dbConnectionRequestMap = new HashMap();
        clusterIpConnectionCount = 0;
    }

    public int getClusterIpConnectionCount() {
        return clusterIpConnectionCount;
    }

    public void setClusterIpConnectionCount(int clusterIpConnectionCount) {
        this.clusterIpConnectionCount = clusterIpConnectionCount;
    }

    /**
     * Appends to the db's existing set or starts a new one, so several request times can be marked
     * for one db.
     */
    public void putLongestWaitingObjectIntoMap(Long dbId, Long waitingObjectRequestTime) {
        Set<Long> waitingSet = null;
        if(longestWaitingObjectForDBLockMap != null && longestWaitingObjectForDBLockMap.containsKey(dbId)) {
            waitingSet = longestWaitingObjectForDBLockMap.get(dbId);
        } else {
            waitingSet = new HashSet<>();
        }
        waitingSet.add(waitingObjectRequestTime);
        longestWaitingObjectForDBLockMap.put(dbId, waitingSet);
    }
    public void removeLongestWaitingObjectFromMap(Long dbId, Long longestWaitingObject) {
        Set<Long> longestWaitingObjectDependingSet = longestWaitingObjectForDBLockMap.get(dbId);
        if(longestWaitingObjectDependingSet != null && !longestWaitingObjectDependingSet.isEmpty()) {
            longestWaitingObjectDependingSet.remove(longestWaitingObject);
        }
        // The db key goes once its set is empty or absent, since canClusterIpNotifyObjectBeRemoved
        // needs this map empty.
        if(longestWaitingObjectDependingSet == null || longestWaitingObjectDependingSet.isEmpty()) {
            longestWaitingObjectForDBLockMap.remove(dbId);
        }
    }
    public boolean isItLongestWaitingObjectForDBLock(Long dbId, Long waitingObjectRequestTime) {
        boolean isThisLongestWaitingOne = false;
        if(longestWaitingObjectForDBLockMap.containsKey(dbId)) {
            Set<Long> longestWaitingObjectRequestTime = longestWaitingObjectForDBLockMap.get(dbId);
            // Any marked time for the db counts, not only the earliest.
            if(longestWaitingObjectRequestTime != null && longestWaitingObjectRequestTime.contains(waitingObjectRequestTime)) {
                isThisLongestWaitingOne = true;
            }
        }
        return isThisLongestWaitingOne;
    }

    @Override
    public boolean isItLongestWaitingObject(Long waitingObjectRequestTime) {
        // An empty queue counts as heading it; otherwise only the first element of the inherited
        // waitingTimeSortedSet wins.
        return waitingTimeSortedSet.isEmpty() || waitingTimeSortedSet.first().equals(waitingObjectRequestTime);
    }

    public boolean canClusterIpNotifyObjectBeRemoved(boolean isSyncLockNeeded) {
        // A sync caller still holds a slot not yet given back, so one is subtracted before the
        // check, and zero stays zero; with count 1 a sync caller gets 0 and may remove the object,
        // while a non-sync caller gets 1 and cannot.
        int clusterConnectionCount = clusterIpConnectionCount == 0? 0 :
                isSyncLockNeeded? clusterIpConnectionCount-1 : clusterIpConnectionCount;
        boolean clusterIpNotifyObjectBeRemoved = false;
        if(clusterConnectionCount == 0 && waitingTimeSortedSet.isEmpty() && longestWaitingObjectForDBLockMap.isEmpty() && dbsWaitingForClusterLockMap.isEmpty() && connectionRequestSet.isEmpty() && dbConnectionRequestMap.isEmpty() && clusterLockAcquiredBySet.isEmpty()) {
            clusterIpNotifyObjectBeRemoved = true;
        }
        return clusterIpNotifyObjectBeRemoved;
    }
    public void putDBIntoClusterLockMap(Long requestTime, Long dbId, List<Long> dependingTablesList) {
        Object valueArray[] = {dbId, dependingTablesList};
        // A second entry for the same request time replaces the first.
        dbsWaitingForClusterLockMap.put(requestTime, valueArray);
    }

    public void removeDBFromClusterLockMap(Long requestTime) {
        dbsWaitingForClusterLockMap.remove(requestTime);
    }

    public boolean isClusterLockMapEmpty() {
        return dbsWaitingForClusterLockMap.isEmpty();
    }

    public boolean isTopOfClusterLockMap(List<Long> dependingTablesList) {
        boolean isTopOfClusterLockMap = false;
        // True when the earliest waiter's table list shares at least one id with the given list: a
        // waiter on [5, 7] and a list [7, 9] give true, and no entry for the earliest time gives
        // false.
        Long longestWaitingObject = getLongestWaitingObjectRequestTime();
        Object[] longestWaitingObjectArray = dbsWaitingForClusterLockMap.get(longestWaitingObject);
        if(longestWaitingObjectArray != null && longestWaitingObjectArray[1] != null) {
            List<Long> dependingWaitingList = (List<Long>) longestWaitingObjectArray[1];
            for(Long dependingTableId: dependingTablesList) {
                if(dependingWaitingList.contains(dependingTableId)) {
                    isTopOfClusterLockMap = true;
                    break;
                }
            }
        }
        return isTopOfClusterLockMap;
    }

    public void addClusterLockAcquiredBy(Long acquiredBy) {
        clusterLockAcquiredBySet.add(acquiredBy);
    }

    public void removeClusterLockAcquiredBy(Long acquiredBy) {
        clusterLockAcquiredBySet.remove(acquiredBy);
    }

    public boolean isClusterLockAlreadyRemoved(Long acquiredBy) {
         // True when the request is no longer a holder, including a request that never was one.
         return !clusterLockAcquiredBySet.contains(acquiredBy);
    }

    public boolean isClusterLockAlreadyAcquiredBy(Long acquiredBy) {
        return clusterLockAcquiredBySet.contains(acquiredBy);
    }

    public void addToConnectionRequestSet(Long requestBy) {
        connectionRequestSet.add(requestBy);
    }

    public void removeFromConnectionRequestSet(Long requestBy) {
        connectionRequestSet.remove(requestBy);
    }
    public int sizeOfConnectionRequest() {
        return connectionRequestSet.size();
    }

    public boolean isTableLockAvailableInClusterObject(Long dbId, List<Long> dependingTablesList) {
        Set<Long> dependingTablesRequestSet = dbConnectionRequestMap.get(dbId);
        boolean isTableLockAvailable = true;
        // Only claims under the same db conflict: with db 4 holding tables {1, 2}, a request for
        // [2, 3] on db 4 is refused, while the same list on db 5 is not.
        if(dependingTablesRequestSet != null && !dependingTablesRequestSet.isEmpty()) {
            for(Long dependingTableId :dependingTablesList) {
                if(dependingTablesRequestSet.contains(dependingTableId)) {
                    isTableLockAvailable = false;
                    break;
                }
            }
        }
        return isTableLockAvailable;
    }
    public boolean addToDbConnectionRequestMap(Long dbId, List<Long> dependingTablesList) {
        Set<Long> dependingTablesRequestSet = dbConnectionRequestMap.get(dbId);
        // The claim is all or nothing: when any table is taken, none of the list is added.
        boolean isTableLockAvailable = isTableLockAvailableInClusterObject(dbId, dependingTablesList);
        if(isTableLockAvailable) {
            if(dependingTablesRequestSet == null) {
                dependingTablesRequestSet = new HashSet<>();
            }
            dependingTablesRequestSet.addAll(dependingTablesList);
            dbConnectionRequestMap.put(dbId, dependingTablesRequestSet);
        }
        return isTableLockAvailable;
    }

    public void removeFromDbConnectionRequestMap(Long dbId, List<Long> dependingTablesList) {
        Set<Long> requestSet = dbConnectionRequestMap.get(dbId);
        if(requestSet != null ) {
            requestSet.removeAll(dependingTablesList);
            // The db key goes once none of its tables remain claimed, so the removal check can see
            // an empty map.
            if(requestSet.isEmpty()) {
                dbConnectionRequestMap.remove(dbId);
            }
        }
    }

    public Long getLongestDBWaitingForCluster() {
        Long dbId = null;
        Set<Long> dbKeySet = dbsWaitingForClusterLockMap.keySet();
        if(dbKeySet != null && !dbKeySet.isEmpty()) {
            // The keys are request times, so the lowest one in this TreeSet copy is the earliest
            // waiter; an empty map gives null.
            SortedSet<Long> sortedKeySet = new TreeSet<>();
            sortedKeySet.addAll(dbKeySet);
            Long longestWaitingObject = sortedKeySet.first();
            //take the earliest request time from the above set and get its details from the map
            Object[] objectArr = dbsWaitingForClusterLockMap.get(longestWaitingObject);
            if(objectArr != null && objectArr.length == 2) {
                dbId = (Long) objectArr[0];
            }
        }
        return dbId;
    }

}
