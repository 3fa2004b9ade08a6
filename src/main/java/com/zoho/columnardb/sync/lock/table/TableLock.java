/*
 * Coordinates per-database table locks for sync requests with the per-cluster connection locks
 * kept by ClusterLock. A static map keyed by dbId holds one DependingTablesSyncLock per database.
 * That object records the locked table ids, the queued requests keyed by requestTime, and a notify
 * status. isTableLockAcquired grants the lock or queues the request.
 * removeDependingTablesSyncLockFromMap releases it and either drops the entry or hands the lock to
 * the longest-waiting requests. When it hands the lock on, it charges their cluster connections on
 * the ClusterIpNotifyObject. Locks are taken in this order: the map monitor, then the per-db
 * object, then clusterIpNotifyMap, then the ClusterIpNotifyObject.
 */
package com.zoho.columnardb.sync.lock.table;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.exception.DBSyncInterruptedException;
import com.zoho.columnardb.sync.lock.Lock;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableLock {

	private static final Logger LOGGER = Logger.getLogger(TableLock.class.getName());

	/**
	 * An entry exists from the first acquire for a dbId until a release finds no locked tables and
	 * no waiters. A removed entry is marked "Notified", so threads still holding its reference can
	 * tell it is stale.
	 */
	public static ConcurrentMap<Long, DependingTablesSyncLock> dependingTablesSyncLockMap = new ConcurrentHashMap<Long,DependingTablesSyncLock>();

	/**
	 * Releases the request's tables and its bookkeeping under the per-db monitor. It then either
	 * removes the entry or passes the lock on. When no waiter took the lock, it also lets
	 * ClusterLock pick the next cluster request.
	 */
	public static void removeDependingTablesSyncLockFromMap(SyncDBObject syncDBObject) {
		boolean isWaitingSetEmpty = true;
		ClusterIpNotifyObject clusterIpNotifyObject = null;
		DependingTablesSyncLock dependingTablesSyncLockObject  = dependingTablesSyncLockMap.get(syncDBObject.dbId);
		if(dependingTablesSyncLockObject != null) {
			synchronized(dependingTablesSyncLockObject) {
				List<Long> dependingTablesList = syncDBObject.getDependingTablesList(true);
				// Flag 1 selects the locked-table set that acquires fill. Flag 2 selects the set
				// filled by updateSyncLockRemovedFlag, which is cleared only for materialize
				// requests.
				dependingTablesSyncLockObject.removeAll(dependingTablesList, 1);
				dependingTablesSyncLockObject.removeFromSyncLockNotNeededSet(syncDBObject.requestTime);
				dependingTablesSyncLockObject.removeTableLockAcquiredBy(syncDBObject.requestTime);
				dependingTablesSyncLockObject.removeWaitingObject(syncDBObject.requestTime);
				if(syncDBObject.isMaterialize) {
					dependingTablesSyncLockObject.removeAll(dependingTablesList, 2);
				}
				// A status other than "Waiting" makes isTableLockAcquired retry against the
				// current map instead of using this detached object. notifyAll wakes every thread
				// blocked on it.
				if(dependingTablesSyncLockObject.isDependingTablesSetEmpty() && dependingTablesSyncLockObject.isWaitingListMapEmpty()) {
					dependingTablesSyncLockMap.remove(syncDBObject.dbId);
					log("No other threads are waiting for this table lock so removing this table lock from map and notifying all for dbId : " +  syncDBObject.dbId + " for cluster ip : " + syncDBObject.clusterIp + " for request " + syncDBObject.requestIDVal);
					dependingTablesSyncLockObject.setNotifyStatus("Notified");
					dependingTablesSyncLockObject.notifyAll();
				}
				else if(!dependingTablesSyncLockObject.isWaitingListMapEmpty()) {
					// clusterIpNotifyObject is still null here, so updateNextRunnable looks it up
					// itself. A false result means waiters took over.
					isWaitingSetEmpty = updateNextRunnable(clusterIpNotifyObject, dependingTablesSyncLockObject, syncDBObject.clusterIp, syncDBObject.dbId, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
				}
			}
			// Runs outside the per-db monitor. isWaitingSetEmpty stays true when the entry was
			// removed or no waiter qualified, and then this request's cluster slot goes to
			// ClusterLock's next candidate.
			if(isWaitingSetEmpty && syncDBObject.isSyncLockNeeded) {
				clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(syncDBObject.clusterIp);
				ClusterLock.updateNextRunnable(clusterIpNotifyObject, syncDBObject.clusterIp, syncDBObject.dbId, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
			}
		}
	}

	/**
	 * Picks up to maxConnection longest-waiting requests and grants them table locks, charging
	 * cluster connections for them. For materialize requests it may instead park them on the
	 * cluster lock. It returns false when any waiter was found.
	 */
	public static boolean updateNextRunnable(ClusterIpNotifyObject clusterIpNotifyObject,DependingTablesSyncLock dependingTablesSyncLockObject,String clusterIp,Long dbId, Long requestTime, boolean isMaterialize, boolean isSyncLockNeeded) {
		boolean isClusterObjectNull = false;
		boolean needToWaitForClusterLock = false;
		boolean isWaitingSetEmpty = true;
		boolean needToNotify = false;
		int maxConnection = SyncConfigurationUtil.getMaximumAllowedClusterConnection(clusterIp);
		Set<Long> longestWaitingSet = dependingTablesSyncLockObject.getLongestWaitingObject(maxConnection);
		if(longestWaitingSet != null && !longestWaitingSet.isEmpty()) {
			isWaitingSetEmpty = false;
			if(clusterIpNotifyObject == null) {
				synchronized(ClusterLock.clusterIpNotifyMap) {
					clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(clusterIp);
					// A materialize request may already have dropped the cluster entry. In that
					// case a fresh one is built, and waiters are granted against the full
					// maxConnection.
					if(isMaterialize && clusterIpNotifyObject == null) {
						clusterIpNotifyObject = new ClusterIpNotifyObject();
						needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, maxConnection, needToWaitForClusterLock);
						ClusterLock.clusterIpNotifyMap.put(clusterIp, clusterIpNotifyObject);
						isClusterObjectNull = true;
						log("Due to materialization cluster lock already removed so recreating it again for the longest waiting object for dbId " + dbId + " for cluster ip :" + clusterIp);
					}
				}
			}
			synchronized(clusterIpNotifyObject) {
				int clusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount();
				// The releasing request is still counted unless its cluster lock was already
				// removed, so its slot is treated as free. Example: max 3 and count 3 give
				// clusterConnection 2 and availableConnection 1, so one waiter can be granted.
				if(isSyncLockNeeded && !clusterIpNotifyObject.isClusterLockAlreadyRemoved(requestTime)) {
					clusterConnection--;
				}
				int availableConnection = maxConnection - clusterConnection;	
				// With an existing cluster object, a free slot lets waiters be granted at once.
				// Otherwise they are registered in the cluster lock map to wait for a connection.
				if(isMaterialize && !isClusterObjectNull) {
					if(clusterConnection < maxConnection) {
						needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId, availableConnection, needToWaitForClusterLock);
						log("Due to materialization this request's cluster connection cleared and now connection available so acquiring one connection and resuming from db lock for dbId " + dbId + " for cluster ip :" + clusterIp);
					}
					else {
						needToWaitForClusterLock = true;
						needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId,maxConnection ,needToWaitForClusterLock);
						log("Due to materialization cluster connection removed and no connections are available now so going to wait for it and will resume from cluster lock for dbId " + dbId + " for cluster ip :" + clusterIp);
					}
				}
				if(!needToWaitForClusterLock) {
					if(!isMaterialize) {
						needToNotify = updateLockNotifyObjects(clusterIpNotifyObject, dependingTablesSyncLockObject, longestWaitingSet, dbId,availableConnection, needToWaitForClusterLock);
					}
					log("updated LongestWaitingObjectForTableLock on clusterIpNotifyObject so that the longest waiting thread can acquire cluster lock even though cluster lock is not removed yet for dbId : " + dbId + " for cluster ip : " + clusterIp);
				}
			}
			// notifyAll needs the monitor of dependingTablesSyncLockObject, which the caller
			// holds.
			if(needToNotify) {
				dependingTablesSyncLockObject.notifyAll();
				log("Notifying all threads which are waiting to acquire this table lock for dbId : " +dbId + " for cluster ip : " + clusterIp);
			}
		}
		else {
			log("No requests are found to run next for this table lock for dbId : " +dbId + " for cluster ip : " + clusterIp);
		}
		return isWaitingSetEmpty;
	}

	/**
	 * Walks the waiting requests and hands each one the table lock, its cluster connection, and
	 * its table ids. In waiting mode it instead queues requests that need a sync lock onto the
	 * cluster lock, up to availableConnection of them. Requests in the sync-lock-not-needed set
	 * never use up a connection. Example: availableConnection 2 and waiters a, b (not needed), c
	 * grant all three and raise the connection count by 2.
	 */
	public static boolean updateLockNotifyObjects(ClusterIpNotifyObject clusterIpNotifyObject, DependingTablesSyncLock dependingTablesSyncLockObject, Set<Long> longestWaitingSet,Long dbId,int availableConnection, boolean needToWaitForClusterLock) {
		boolean needToNotify = false;
		int count = 0;
		int clusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount();
		for(Long longestWaitingObject : longestWaitingSet) {
			boolean isSyncLockNotNeeded = dependingTablesSyncLockObject.getSyncLockNotNeededSet().contains(longestWaitingObject);
			boolean isLessThanAvailableConnection = (count < availableConnection);
			if(needToWaitForClusterLock && isLessThanAvailableConnection && !isSyncLockNotNeeded) {
				clusterIpNotifyObject.putDBIntoClusterLockMap(longestWaitingObject, dbId, dependingTablesSyncLockObject.getWaitingObjectDependingTablesList(longestWaitingObject));
				count++;
			}
			else if(isLessThanAvailableConnection || isSyncLockNotNeeded) {
				clusterIpNotifyObject.addClusterLockAcquiredBy(longestWaitingObject);
				clusterIpNotifyObject.putLongestWaitingObjectIntoMap(dbId, longestWaitingObject);
				List<Long> tablesList = dependingTablesSyncLockObject.getWaitingObjectDependingTablesList(longestWaitingObject);
				if(tablesList != null) {
					log("longest waiting object is " + longestWaitingObject + " tables list " + tablesList.toString());
				}	
				dependingTablesSyncLockObject.addAll(tablesList, 1);
				dependingTablesSyncLockObject.addTableLockAcquiredBy(longestWaitingObject);
				needToNotify = true;
				if(!isSyncLockNotNeeded) {
					count++;
					clusterConnection++;
				}
			}		
		}
		// In waiting mode every grant is a not-needed request, so the count is unchanged and is
		// not written.
		if(!needToWaitForClusterLock) {
			clusterIpNotifyObject.setClusterIpConnectionCount(clusterConnection);
		}
		return needToNotify;
	}

	/**
	 * Marks the tables in flag-2 set for an existing entry. It does nothing when no entry exists
	 * for dbId.
	 */
	public static void updateSyncLockRemovedFlag(long dbId,List<Long> dependingTablesList) {
		DependingTablesSyncLock dependingTablesSyncLockNotifyObject = dependingTablesSyncLockMap.get(dbId);
		if(dependingTablesSyncLockNotifyObject != null) {
			synchronized(dependingTablesSyncLockNotifyObject) {
				dependingTablesSyncLockNotifyObject.addAll(dependingTablesList,2);
				log("updating sync lock remove flag entry in dbSyncLockNotifyObject is "+ true +" for dbId " + dbId);
			}
		}
	}

	/**
	 * Read-only check. It returns true if there is no entry, the entry is stale, nothing is
	 * locked, or none of the given tables are locked. Nothing is reserved, so a later acquire can
	 * still fail.
	 */
	public static boolean isTableLockAvailable(long dbId, List<Long> dependingTablesList) {
		boolean isTableLockAvailable = true;
		DependingTablesSyncLock dependingTablesSyncNotifyObject = null;
		synchronized(dependingTablesSyncLockMap) {
			if(dependingTablesSyncLockMap.containsKey(dbId)) {
				dependingTablesSyncNotifyObject = dependingTablesSyncLockMap.get(dbId);
			}
		}
		if(dependingTablesSyncNotifyObject != null) {
			synchronized(dependingTablesSyncNotifyObject) {
				if((dependingTablesSyncNotifyObject.getNotifyStatus()).equals("Waiting")) {
					Set<Long> dependingTablesLockedSet = dependingTablesSyncNotifyObject.getDependingTablesSyncLockedKeySet();
					if(dependingTablesLockedSet != null && !dependingTablesLockedSet.isEmpty()) {
						for (Long dependingTableId: dependingTablesList) {
							if(dependingTablesLockedSet.contains(dependingTableId)) {
								isTableLockAvailable = false;
								break;
							}
						}
					}
				}
			}
		}
		return isTableLockAvailable;
	}

	/**
	 * Returns true immediately when the first requester for a dbId creates the entry. Otherwise
	 * the lock counts as acquired if a release already handed it to this requestTime, or if none
	 * of its tables are locked. A request that fails is queued, gives up its cluster position, and
	 * retries both locks through Lock.
	 */
	public static boolean isTableLockAcquired(String logMsg, int maxConnection, SyncDBObject syncObject) throws Exception{
		boolean isTableLockAcquired = false;
		boolean needToRetryTableLock = false;
		boolean needToRetryClusterLock = false;
		boolean isSyncRunning = false;
		DependingTablesSyncLock dependingTablesSyncLockObject  = null;
		List<Long> dependingTablesList = syncObject.getDependingTablesList(true);
		synchronized(dependingTablesSyncLockMap) {
			dependingTablesSyncLockObject  = dependingTablesSyncLockMap.get(syncObject.dbId);
			if(dependingTablesSyncLockObject == null) {
				dependingTablesSyncLockMap.put(syncObject.dbId, new DependingTablesSyncLock(syncObject.dbId, dependingTablesList)); 
				isTableLockAcquired = true;
				log("Acquired Table Lock for dbId : "  + syncObject.dbId + " for cluster ip : " + syncObject.clusterIp + " for request " + syncObject.requestIDVal + logMsg);
			}
		}
		// dependingTablesSyncLockObject is non-null here, because a null lookup set
		// isTableLockAcquired to true.
		if(!isTableLockAcquired) {
			synchronized(dependingTablesSyncLockObject) {
				if((dependingTablesSyncLockObject.getNotifyStatus()).equals("Waiting")) {
					isTableLockAcquired = dependingTablesSyncLockObject.isTableLockAlreadyAcquired(syncObject.requestTime);
					if(!isTableLockAcquired) {
					Set<Long> dependingTablesLockedKeySet = dependingTablesSyncLockObject.getDependingTablesSyncLockedKeySet();
						// An empty table list skips the loop and leaves the result false, so such
						// a request is queued.
						for (Long  dependingTableId : dependingTablesList) {
							if (dependingTablesLockedKeySet.contains(dependingTableId))
							{
								// In and clause, we need to consider all table id for table Lock
								isTableLockAcquired = false;
								break;
							}
							else {
								isTableLockAcquired = true;
							}
						}
					}
						// Recorded so that a later handoff does not charge this request a cluster
						// connection.
						if(!syncObject.isSyncLockNeeded) {
							dependingTablesSyncLockObject.addToSyncLockNotNeededSet(syncObject.requestTime);
						}
						if(isTableLockAcquired) {
							// Clears the handoff and waiting markers, which a grant from
							// updateLockNotifyObjects may have set, before locking the tables.
							dependingTablesSyncLockObject.removeTableLockAcquiredBy(syncObject.requestTime);
							dependingTablesSyncLockObject.removeWaitingObject(syncObject.requestTime);
							dependingTablesSyncLockObject.addAll(dependingTablesList, 1);
							log("Acquired Table Lock for dbId : "  + syncObject.dbId + " for cluster ip : " + syncObject.clusterIp + " for request " + syncObject.requestIDVal + logMsg);
						}
						else {
							// Queued with its tables so updateNextRunnable can later grant exactly
							// these ids.
							dependingTablesSyncLockObject.addToWaitingListMap(syncObject.requestTime, dependingTablesList);
							syncObject.runningStatus = "Waiting for Table Lock";
							needToRetryClusterLock = true;
						}
				}
				else {
					// The entry was removed between the map lookup and this monitor, so the retry
					// re-reads the map and may create a new entry.
					needToRetryTableLock = true;
				}
			}
		}
		if(needToRetryTableLock) {
			log("Retrying Table Lock for dbId : "  + syncObject.dbId + " for cluster ip : " + syncObject.clusterIp + " for request " + syncObject.requestIDVal + logMsg);
			isTableLockAcquired = isTableLockAcquired(logMsg, maxConnection, syncObject);
		}
		else if (needToRetryClusterLock) {
			log("failed to Acquire Table Lock for dbId : "  + syncObject.dbId + " for cluster ip : " + syncObject.clusterIp + " for request " + syncObject.requestIDVal + " for requestTime" + syncObject.requestTime + logMsg);
			// isSyncRunning is always false here. The cluster state is updated before this thread
			// parks on the table lock.
			ClusterLock.removeClusterIpFromMap(syncObject.clusterIp, syncObject.requestTime, syncObject.dbId,dependingTablesList, syncObject.isMaterialize, isSyncRunning, syncObject.isSyncLockNeeded);
			synchronized(dependingTablesSyncLockObject) {
				// The per-db monitor is held because ThreadCountLock receives this object to wait
				// on.
				ThreadCountLock.addCoreThreadWhileWaitingForLock(null,dependingTablesSyncLockObject,"TableLock", syncObject.allowToUpdateThreadCount,syncObject.requestTime);
			}
			log("Resuming and Retrying Cluster Lock for dbId : "  + syncObject.dbId + " for cluster ip : " + syncObject.clusterIp + " for request " + syncObject.requestIDVal + logMsg);
			// After resuming, both locks are requested again from the cluster lock onward.
			isTableLockAcquired = Lock.isBothClusterAndTableLocksAcquired(logMsg, maxConnection, needToRetryClusterLock, syncObject);
		}
		return isTableLockAcquired;
	}

	/**
	 * Applies only to scheduler syncs. A user request is waiting if the table lock has queued
	 * requests, or if this db is the cluster's longest-waiting db. In that case
	 * DBSyncInterruptedException carrying cause is thrown, so the method never returns true.
	 */
	public static boolean isUserRequestWaitingInQueue(boolean isSchedulerSync, Long dbId, String clusterIp, String cause) throws Exception{
		boolean isUserRequestWaitingInQueue = false;
		if(isSchedulerSync) {
			DependingTablesSyncLock dependingTableSyncLockObject = dependingTablesSyncLockMap.get(dbId);
			if(dependingTableSyncLockObject != null) {
				synchronized(dependingTableSyncLockObject) {
					if((dependingTableSyncLockObject.getNotifyStatus()).equals("Waiting") && !dependingTableSyncLockObject.isWaitingListMapEmpty()) {
						isUserRequestWaitingInQueue = true;
					}
				}
			}
			if(!isUserRequestWaitingInQueue) {
				ClusterIpNotifyObject clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(clusterIp);
				if(clusterIpNotifyObject != null) {
					synchronized(clusterIpNotifyObject) {
						if((clusterIpNotifyObject.getNotifyStatus()).equals("Waiting")) {
							Long longestWaitingObject_DBID = clusterIpNotifyObject.getLongestDBWaitingForCluster();
							if(longestWaitingObject_DBID != null && longestWaitingObject_DBID.equals(dbId)) {
								isUserRequestWaitingInQueue = true;
							}
						}
					}
				}
			}
			if(isUserRequestWaitingInQueue) {
				throw new DBSyncInterruptedException("DBSYNC Interrupted Exception" , cause);
			}
		}
		return isUserRequestWaitingInQueue;
	} 

	/**
	 * Every message goes out at INFO level through toString, so a null msg would throw.
	 */
	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}
}
