/*
 * Throttles scheduled DB syncs per row-store cluster. addJob files each job in a bounded queue
 * keyed by its cluster IP. Each addJobToExecutor pass then moves jobs from those queues to pool
 * threads, but only while that cluster's semaphore has a permit. A permit is held from the start
 * of a job until its dbSync returns or throws.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding one queue of default-customer scheduler DB syncs per row-store cluster IP.
 * Each cluster queue holds at most defaultSchedulerQueueSize jobs, and at most
 * defaultSchedulerThreadCount jobs of one cluster run at a time, so scheduled syncs never crowd
 * one cluster. ClusterWiseJobScheduler calls addJobToExecutor until every queue is empty.
 */
public class ClusterwiseSyncQueue {

	private static final Logger LOGGER = Logger.getLogger(ClusterwiseSyncQueue.class.getName());

	private static ClusterwiseSyncQueue clusterwiseSyncQueue = new ClusterwiseSyncQueue();

	private final Map<String, BlockingQueue<SyncDBObject>> clusterQueueMap = new ConcurrentHashMap<String, BlockingQueue<SyncDBObject>>();
	private final Map<String, Semaphore> clusterRunningJobsMap = new ConcurrentHashMap<String, Semaphore>();
	// Threads are bounded by the per-cluster permits, so the pool itself needs no limit.
	private final ThreadPoolExecutor threadPoolEx = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

	private ClusterwiseSyncQueue() {
	}

	public static ClusterwiseSyncQueue getClusterwiseSyncQueue() {
		return clusterwiseSyncQueue;
	}

	/**
	 * Queues a DB sync under the cluster of its customer's row store and marks it as a default
	 * customer scheduler sync. Returns false when that cluster's queue is full.
	 */
	public boolean addJob(SyncDBObject syncDBObject) throws Exception {
		// Any exception from the credentials lookup leaves the job unflagged and unqueued.
		String clusterIp = RowStoreUtil.getUserCredentials(syncDBObject.zsoId).ipAddr;
		syncDBObject.isDefaultCustomerSchedulerSync = true;
		// computeIfAbsent creates at most one queue per IP even under concurrent calls. Its
		// capacity is read only then, so changing defaultSchedulerQueueSize later leaves existing
		// queues as they are.
		BlockingQueue<SyncDBObject> clusterQueue = clusterQueueMap.computeIfAbsent(clusterIp, key -> new ArrayBlockingQueue<SyncDBObject>(ChangeDataController.defaultSchedulerQueueSize));
		// offer never blocks: with a queue of size 3 already holding 3 jobs, the fourth returns
		// false and is only logged.
		boolean isAdded = clusterQueue.offer(syncDBObject);
		if (!isAdded) {
			LOGGER.log(Level.INFO, "Cluster wise sync queue is full for cluster ip {0} so skipping dbId {1}", new Object[] { clusterIp, syncDBObject.dbId });
		}
		return isAdded;
	}

	/**
	 * Starts queued jobs of every cluster while that cluster has a free run slot. Each job runs
	 * ChangeDataController.dbSync on a pool thread; SyncQueue runs a default customer scheduler
	 * sync in the calling thread.
	 */
	public void addJobToExecutor() throws Exception {
		for (Map.Entry<String, BlockingQueue<SyncDBObject>> clusterQueueEntry : clusterQueueMap.entrySet()) {
			String clusterIp = clusterQueueEntry.getKey();
			BlockingQueue<SyncDBObject> clusterQueue = clusterQueueEntry.getValue();
			// Permits equal defaultSchedulerThreadCount at the first use of the cluster. With 2
			// permits and 5 queued jobs, one pass starts 2 jobs and leaves 3 for a later pass.
			Semaphore runningJobs = clusterRunningJobsMap.computeIfAbsent(clusterIp, key -> new Semaphore(ChangeDataController.defaultSchedulerThreadCount));
			// Emptiness is tested before tryAcquire, so an empty queue never takes a permit that
			// nothing would release.
			while (!clusterQueue.isEmpty() && runningJobs.tryAcquire()) {
				SyncDBObject syncDBObject = clusterQueue.poll();
				LOGGER.log(Level.INFO, "Starting cluster wise scheduler sync for dbId {0} on cluster ip {1}", new Object[] { syncDBObject.dbId, clusterIp });
				// The SynchronousQueue holds no task, so execute gives each job at once to an idle
				// thread or a new one.
				threadPoolEx.execute(() -> {
					try {
						ChangeDataController.dbSync(syncDBObject);
					} finally {
						// Released in finally so a failing sync still frees its cluster slot for
						// the next pass.
						runningJobs.release();
					}
				});
			}
		}
	}

	/**
	 * True when no job is waiting in any cluster queue. Jobs already started do not count.
	 */
	public boolean isAllQueueEmpty() {
		for (BlockingQueue<SyncDBObject> clusterQueue : clusterQueueMap.values()) {
			if (!clusterQueue.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
