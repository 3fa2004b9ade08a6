/*
 * Runs deferred table syncs on a pool of its own. addRelatedTablesOrReSyncObject hands a job to
 * the pool. The worker sleeps the job's delay and then calls tableSync, which rebuilds the table
 * id list from the request and calls ChangeDataController.tableSync. When the bounded queue is
 * full, the job skips the delay and its sync is started from the caller's thread.
 */
package com.zoho.columnardb.sync.related.tables;

import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton pool of zdb.columnardb.related.tables.sync.workerthreads threads with a queue of
 * zdb.columnardb.sync.related.tables.queue.size jobs. Each worker waits the job's sleepWaitTime,
 * then runs the table sync of the request's tables again through ChangeDataController.tableSync.
 */
public class RelatedTablesOrReSyncQueue {

	private static final Logger LOGGER = Logger.getLogger(RelatedTablesOrReSyncQueue.class.getName());

	/**
	 * Created eagerly when the class loads, so ChangeDataController's thread count and queue size
	 * must be set before this class is first used.
	 */
	private static RelatedTablesOrReSyncQueue relatedTablesOrReSyncQueue = new RelatedTablesOrReSyncQueue();

	private ThreadPoolExecutor threadPoolEx;

	private RelatedTablesOrReSyncQueue() {
		// Core size equals maximum size, so the pool never grows past its fixed count. Extra jobs
		// wait in the ArrayBlockingQueue until it fills, and then execute throws
		// RejectedExecutionException.
		this.threadPoolEx = new ThreadPoolExecutor(ChangeDataController.noOfRelatedTablesSyncThreads, ChangeDataController.noOfRelatedTablesSyncThreads, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(ChangeDataController.relatedTablesSyncQueueSize));
	}

	public static RelatedTablesOrReSyncQueue getRelatedTablesOrReSyncQueue() {
		return relatedTablesOrReSyncQueue;
	}

	/**
	 * A job the full queue rejects is marked as rejected and synced at once in the caller's thread.
	 * Being rejected, its sync does not run in that thread but goes to SyncQueue's pool, so the
	 * caller does not wait for it.
	 */
	public void addRelatedTablesOrReSyncObject(RelatedTablesOrReSyncObject relTablesSyncObj) {
		try {
			threadPoolEx.execute(() -> startSync(relTablesSyncObj));
		} catch (RejectedExecutionException ree) {
			LOGGER.log(Level.INFO, "Related tables sync queue is full so syncing request {0} without it", relTablesSyncObj.syncDBObject.requestIDVal);
			// Set before tableSync runs, so the sync sees that the job was rejected.
			relTablesSyncObj.syncDBObject.isRelatedTablesSyncRejectedJob = true;
			tableSync(relTablesSyncObj.syncDBObject);
		}
	}

	private void startSync(RelatedTablesOrReSyncObject relTablesSyncObj) {
		try {
			if (relTablesSyncObj.sleepWaitTime > 0) {
				Thread.sleep(relTablesSyncObj.sleepWaitTime);
			}
		} catch (InterruptedException ie) {
			// An interrupted wait is only logged; the sync below still runs.
			LOGGER.log(Level.INFO, "Wait before related tables or retry sync interrupted for request {0}", relTablesSyncObj.syncDBObject.requestIDVal);
		}
		tableSync(relTablesSyncObj.syncDBObject);
	}

	/**
	 * The table ids come back from the request's sync log, as the request gave them. Nothing is
	 * thrown: tableSync records its own failures in the response.
	 */
	private static void tableSync(SyncDBObject syncDBObject) {
		try {
			// Pool threads are reused, so each job sets up its request's log thread-local before
			// anything logs.
			syncDBObject.initilizeLogThreadLocal();
			List<Long> tableIdList = RelationalUtil.getTableListFromString(syncDBObject.getSyncRequestTableIdList(), "");
			LOGGER.log(Level.INFO, "Starting related tables or retry sync for request {0} for tables {1}", new Object[] { syncDBObject.requestIDVal, tableIdList });
			ChangeDataController.tableSync(syncDBObject, tableIdList, false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while running related tables or retry sync", e);
		}
	}
}
