/*
 * Dispatches sync requests, wrapped as SyncDBObject runnables, onto one of two fixed-size thread
 * pools or runs them on the caller's thread, and tracks pending requests in the shared static
 * queueSet. Each entry point first asks AlreadyInQueue whether an equal request is pending; a
 * duplicate waits on the earlier request instead of running, while a new one is submitted and the
 * caller may block until a response is set or a timeout passes. Database syncs pass an admission
 * gate that waits on the queueSet monitor until cleanupQueueSet removes an entry and notifies.
 * Failure and skip paths release the request's cluster details and queue entry through
 * cleanupQueueWithClusterLockAlone.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.MailUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueueNotifyObject;
import com.zoho.columnardb.sync.lock.FallbackControllerLock;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncQueue {
	
	private static final Logger LOGGER = Logger.getLogger(SyncQueue.class.getName());
	/**
	 * Backlog of the default executor, capacity queueSize; its size drives the mail alert in
	 * addDBAndWaitForResponse and is what size() reports.
	 */
	private BlockingQueue<Runnable> queue;
	/**
	 * Requests currently tracked as pending; its own monitor is the lock for the admission wait in
	 * addDB and the notify in cleanupQueueSet. It is static but assigned in the constructor, which
	 * the eager singleton runs once during class initialisation.
	 */
	public static Set<SyncDBObject> queueSet;
	private int queueSize = 30;
    private ThreadPoolExecutor threadPoolEx;
    /**
     * Created eagerly, so the pool sizes read in the constructor come from SyncConfigurationUtil
     * and ChangeDataController as they stand when this class is first initialised.
     */
    private static SyncQueue syncQueue = new SyncQueue();
    private BlockingQueue<Runnable> qtQueue;	
	private static ThreadPoolExecutor qtAloneExecutor;
	
	private SyncQueue() {
		queue = new ArrayBlockingQueue<Runnable>(queueSize);
		// Core and maximum are equal and keep-alive is zero, so the pool stays at a fixed thread
		// count and extra jobs wait in queue; with 5 threads, 5 jobs run, 30 wait, and the 36th
		// execute throws RejectedExecutionException under the default abort policy.
		this.threadPoolEx = new ThreadPoolExecutor(SyncConfigurationUtil.maximumCoreThreadsAllowed, SyncConfigurationUtil.maximumCoreThreadsAllowed, 0L, TimeUnit.SECONDS, queue);
         queueSet = Collections.newSetFromMap(new ConcurrentHashMap<SyncDBObject, Boolean>());
         qtQueue = new ArrayBlockingQueue<Runnable>(10);
         // Second fixed pool with a 10-slot backlog, used by addTaskToQTPoolExecutor only when the
         // cluster and table locks are free and isLessThanCoreThreadsRunning is false.
         qtAloneExecutor = new ThreadPoolExecutor(ChangeDataController.noOfWorkerThread, ChangeDataController.noOfWorkerThread, 0L, TimeUnit.SECONDS, qtQueue);
	}
	
	public static SyncQueue getQueue() {
		return syncQueue;
	}
	
	public static void removeFromSet(SyncDBObject syncDBObject)
	{
		LOGGER.log(Level.INFO,"Removing sync objects from sync queue and cleaning up locks");
		
		// Releases the table locks and then the cluster entry before cleanupQueueSet removes the
		// request and wakes a waiter, so a woken addDB caller meets the locks already freed.
		TableLock.removeDependingTablesSyncLockFromMap(syncDBObject);

		ClusterLock.removeClusterIpFromMap(syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.dbId, syncDBObject.getDependingTablesList(true)
				, syncDBObject.isMaterialize, true, syncDBObject.isSyncLockNeeded);

		cleanupQueueSet(syncDBObject);
	}
	
	public static void cleanupQueueSet(SyncDBObject syncDBObject)
	{
		LOGGER.log(Level.INFO,"Cleaning up everything with queue set");
		
		// Removal and notify run while holding the queueSet monitor, which notify requires; notify
		// wakes a single waiter in addDB, and other waiters keep waiting until a later notify or
		// their own timeout.
		synchronized(queueSet) {
			queueSet.remove(syncDBObject);
			AlreadyInQueue.removeAlreadyInQueueNotifyObjectFromMap(syncDBObject);
			queueSet.notify();
		}
		
		// Runs outside the monitor and passes the request's allowToUpdateThreadCount, which
		// addTaskToQTPoolExecutor clears before submitting to the QT pool.
		ThreadCountLock.cleanupThreadCount(syncDBObject.allowToUpdateThreadCount);
	}
	
	public static void cleanupQueueWithClusterLockAlone(SyncDBObject syncDBObject, boolean isDependingTablesAlreadyInSet)
	{
		LOGGER.log(Level.INFO,"Cleaning up request details with cluster lock alone");
		
		// Unlike removeFromSet, touches no TableLock entries; it clears only the cluster-level
		// request details, passing whether the dependent tables were already in the set.
		ClusterLock.cleanupConnectionRequestDetails(syncDBObject.clusterIp, syncDBObject.requestTime
				, syncDBObject.dbId, syncDBObject.getDependingTablesList(true), isDependingTablesAlreadyInSet);
		
		cleanupQueueSet(syncDBObject);
	}
	
	/**
	 * Counts only jobs waiting in the default executor's backlog, not running jobs, QT pool jobs
	 * or queueSet entries.
	 */
	public int size()
	{  
	    return queue.size();  
	}	
	
	
	public void addDBAndWaitForResponse(SyncDBObject obj) {
	
		// Preset so that if the timed wait below ends without the job setting another response,
		// the caller sees the timeout code.
		obj.setResponse(SyncConstants.DB_SYNC_TIME_OUT);
		// The result array is read by position: element 0 is the pending duplicate's notify object
		// or null, elements 1 to 3 are booleans, and element 3 is what the cleanup calls receive.
		Object [] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
		AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =  resultObject[0] == null ?null :  (AlreadyInQueueNotifyObject)resultObject[0]   ;// if the could be null

		// The alert is checked against the default executor backlog before submitting, so it fires
		// even if this request is then rejected.
		if(queue.size()>= ChangeDataController.alertQueueSize){
		   	MailUtil.sendMail();
		}
		
		if(alreadyInQueueNotifyObject==null)
		{
			try {
				LOGGER.log(Level.INFO, "Executing DB Sync in default executor ");
				synchronized(obj){
					// Submitted under the monitor, so the job's notify cannot come before the wait.
					threadPoolEx.execute(obj);
					// The timeout is in seconds, so a queryTableSyncTimeout of 60 waits at most
					// 60000 ms; the wait also ends on notify or a spurious wake-up, and the method
					// returns either way.
					obj.wait(ChangeDataController.queryTableSyncTimeout* 1000);
				}
			} 
			catch(RejectedExecutionException ree)
			{
				// Both the pool threads and the 30-slot backlog are full; the pending entry and
				// cluster details are released since the job never started.
				obj.setResponse(SyncConstants.DB_QUEUE_IS_FULL);
				cleanupQueueWithClusterLockAlone(obj, (Boolean)resultObject[3]);
			}
			catch(Exception ex){
				cleanupQueueWithClusterLockAlone(obj, (Boolean)resultObject[3]);
				log(ex);
			}
		}
		else
		{
			  // go and wait for the original object to complete
			  obj.setResponse(SyncConstants.DB_ALREADY_IN_QUEUE);
			  AlreadyInQueue.waitForAlreadyInQueueNotifyObjectResponse(obj, alreadyInQueueNotifyObject);
		}
	}
	
	
	/**
	 * Admitted only if queueSet is empty, the request is a default customer scheduler sync, or the
	 * grid is read-only and below its count cap.
	 */
	private boolean isAdmitted(SyncDBObject obj) {
		// With schedulerMaxQueueCountForRO of 3 on a read-only grid, a request is admitted while
		// queueSet holds 0 to 2 entries and waits at 3.
		return queueSet.isEmpty() || obj.isDefaultCustomerSchedulerSync || (DataGridInstanceFetchUtil.isReadOnlyDataGrid() && queueSet.size()<ChangeDataController.schedulerMaxQueueCountForRO);
	}

	public void addDB(SyncDBObject obj) {
		// A request that is not admitted waits until it is, then calls itself to re-check.
		if(isAdmitted(obj)) {
			boolean isDependingTablesAlreadyInSet = false;
			try{
				log("Queue is empty so going to add this");
				// Reset to 0 before the duplicate check; a request found already pending leaves
				// addDB with this value, since only the not-pending branch acts.
				obj.setResponse(0);
				Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
				AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =  resultObject[0] == null ?null :  (AlreadyInQueueNotifyObject)resultObject[0] ;// if the could be null
				isDependingTablesAlreadyInSet = (Boolean)resultObject[3];
				
				if(alreadyInQueueNotifyObject==null)
				{
					obj.syncStartTime = System.currentTimeMillis();
					if(obj.isDefaultCustomerSchedulerSync){
						// A scheduler sync runs on the calling thread, and only when element 3 is
						// true; otherwise it is dropped and its entry released.
						if(isDependingTablesAlreadyInSet)
						{
							obj.run();
						}
						else
						{
							log("table sync is waiting/running for the dependent tables so exiting now");
							cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
						}
					}
					else{
						// Other database syncs are handed to the default executor without waiting
						// for a result; a rejection reaches the catch below and releases the
						// entry.
						threadPoolEx.execute(obj);
					}
				}
			}
			catch(Exception e){
				log(e);
				cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
			}
		}
		else {
			try{
				synchronized(queueSet){
					// Waits again after each wake-up that does not admit the request, so a long busy
					// period does not deepen the recursion below.
					while(!isAdmitted(obj)) {
						log("Queue is not empty so waiting");
						// schBusyWaitTime is in minutes: a value of 5 gives a 300000 ms wait
						// before the condition is re-checked even without a notify.
						queueSet.wait(ChangeDataController.schBusyWaitTime * 60 * 1000);
					}
				}
			}
			catch(InterruptedException ie){
				// After an interrupt the request still falls through to addDB, which re-checks
				// admission and may wait again.
				log(ie);
			}
			// Reached once admitted or interrupted; the recursive call runs the admitted branch or
			// starts another wait.
			addDB(obj);
		}
	
	}
	
 	public void addTableInSchedulerQueue(SyncDBObject obj) {
		// closeAll runs before anything else, whether or not the request then runs.
		obj.closeAll();
		// A response still at 0 becomes SYNC_TIME_OUT, so a request that never runs reports a
		// timeout; a response set earlier is kept.
		if(obj.getResponse()==0) {
			obj.setResponse(SyncConstants.SYNC_TIME_OUT);
		}
		
		if(obj.isTableSyncScheduler == true){
			boolean isDependingTablesAlreadyInSet = false;
			try{
				Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
				AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =  resultObject[0] == null ?null :  (AlreadyInQueueNotifyObject)resultObject[0] ; // if the could be null
				isDependingTablesAlreadyInSet = (Boolean)resultObject[3];

				if(alreadyInQueueNotifyObject==null)
				{
					if(isDependingTablesAlreadyInSet)
					{
						LOGGER.log(Level.INFO, "Starting sync in table sync scheduler thread");
						// Runs synchronously on the scheduler's thread, so the caller returns only
						// after the sync finishes.
						obj.run();
					}
					else
					{
						log("table sync is waiting/running for the dependent tables so exiting now");
						cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
					}	
				}
			}
			catch(Exception e){
				log(e);
				cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
			}
		}
	}
	
	public void addTable(SyncDBObject obj) {
		// Scheduler table syncs bypass both pools and run, if at all, on the caller's thread.
		if(obj.isTableSyncScheduler == true) {
			addTableInSchedulerQueue(obj);
			return;
		}
		
		obj.closeAll();
		if(obj.getResponse()==0) {
			obj.setResponse(SyncConstants.SYNC_TIME_OUT);
		}
		
		boolean isVWForcedFlag;
		boolean waitFlag;
				
		Object [] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
		AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =  resultObject[0] == null ?null :  (AlreadyInQueueNotifyObject)resultObject[0]   ;// if the could be null
		// Unlike addDBAndWaitForResponse, the alert here measures queueSet, the number of tracked
		// requests, rather than the executor backlog.
		if(queueSet.size()>= ChangeDataController.alertQueueSize){
		   	MailUtil.sendMail();
		}
		if(alreadyInQueueNotifyObject==null)
		{
			try {
				Object[] flagsArray = getAllBooleanFlagsBasedOnType(resultObject, obj);
				
				boolean isWaitAllowed = (Boolean)flagsArray[0];
				waitFlag = (Boolean)flagsArray[1];
				isVWForcedFlag = (Boolean)flagsArray[2];
				boolean isLessThanCoreThreadsRunning = (Boolean)flagsArray[3];
				boolean isClusterIpLockAvailable = (Boolean)flagsArray[4];
				boolean isTableLockAvailable = (Boolean)flagsArray[5];
				boolean needToFallBackRequestNow = (Boolean)flagsArray[6];
				boolean needToWaitForFallBack = (Boolean)flagsArray[7];
				boolean waitForResponse;
				
				// The caller waits only if waiting is wanted and the request is not being sent to
				// fallback at once; for example waitFlag true with needToFallBackRequestNow true
				// gives no wait.
				if(waitFlag || isVWForcedFlag){
					waitForResponse = !needToFallBackRequestNow;
				}
				else{
					waitForResponse = false;
				}
				
				// True only when both locks are free and the thread check is false; flat and
				// relational tables leave all three flags false, so only the query-table types can
				// reach the QT pool.
				boolean isAllLocksAvailableExceptThreads = isClusterIpLockAvailable && isTableLockAvailable && !isLessThanCoreThreadsRunning;
				int queryTableWaitTimeOutInSec = (Integer)flagsArray[8];
				if(obj.isSyncCanBeRunInSameRequestThread()) {
					obj.startSyncInSameRequestThread(isClusterIpLockAvailable, isTableLockAvailable, isLessThanCoreThreadsRunning);
				}
				else {
					// The response passed here is applied only when the job goes to the default
					// executor; a rejection from that executor reaches the catch below.
					addTaskToExecutor(obj, obj.getAlreadyInQueueResponse(!waitForResponse, needToFallBackRequestNow), isAllLocksAvailableExceptThreads);
					// Runs after submission, so the job may already be running or finished when
					// the wait starts.
					waitForSyncResponse(obj, isVWForcedFlag, waitForResponse, needToWaitForFallBack, isTableLockAvailable, queryTableWaitTimeOutInSec);
				}
		   	} 
			catch (RejectedExecutionException ree) 
			{
				obj.setResponseAsQueueFull();
				cleanupQueueWithClusterLockAlone(obj, (Boolean)resultObject[3]);
			}
			catch(Exception ex) {
		  		 LOGGER.log(Level.SEVERE, "Exception while adding jobs to executor ", ex);
		  		 cleanupQueueWithClusterLockAlone(obj, (Boolean)resultObject[3]);
		   	}
		}
		else
		{
			// go and wait for the original object to complete
			obj.waitForAlreadyInQueueResponse(alreadyInQueueNotifyObject);
		}
	}
	
	private void addTaskToExecutor(SyncDBObject obj, int response, boolean isAllLocksAvailableExceptThreads) {
		// The QT pool is tried first; its rejection returns false rather than throwing, so the
		// request goes on to the default executor.
		boolean isJobAdded = addTaskToQTPoolExecutor(obj, isAllLocksAvailableExceptThreads);
		if(!isJobAdded){
			LOGGER.log(Level.INFO, "adding job to the default executor");
			// The response and the notify object's response are set before execute, so they are in
			// place before any worker can run the job.
			obj.setResponse(response);
			AlreadyInQueue.setResponseOfAlreadyInQueueNotifyObject(obj);	
			threadPoolEx.execute(obj);
		}
	}
	
	private boolean addTaskToQTPoolExecutor(SyncDBObject obj, boolean isAllLocksAvailableExceptThreads) {
		if(!isAllLocksAvailableExceptThreads){
			return false;
		}
		
		boolean isJobAdded = false;
		// Cleared before submission, so the flag is already false when the job runs and
		// cleanupQueueSet passes it to ThreadCountLock.
		obj.allowToUpdateThreadCount = false;
		try {
			LOGGER.log(Level.INFO, "runs in QT Alone Thread Pool Executor");
			qtAloneExecutor.execute(obj);
			isJobAdded = true;
			
			// The count update happens only after the pool accepted the job; a rejected submission
			// leaves the count alone.
			ThreadCountLock.updateThreadCount("SUB");
		}
		catch(RejectedExecutionException ree){
			LOGGER.log(Level.SEVERE, "Exception while adding job to QT Pool Executor", ree);
		}
		return isJobAdded;
	}
		
	private void waitForSyncResponse(SyncDBObject obj, boolean isVWForcedSync, boolean waitForResponse, boolean isWaitForSyncLock, boolean isTableLockAvailable, int queryTableWaitTimeOutInSec) throws Exception{
   		// With waitForResponse false the caller returns at once while the job continues on its
   		// pool.
   		if(waitForResponse){
   			// isWaitForSyncLock carries needToWaitForFallBack, true only for materialized query
   			// tables on the fallback path.
   			if(isWaitForSyncLock){
   				FallbackControllerLock.acquireSyncLockForFallBack(obj, queryTableWaitTimeOutInSec, isTableLockAvailable);
   			}
   			else{
   				obj.waitForSyncResponse(isVWForcedSync);
   			}
   		}
	}
	
	private Object[] getAllBooleanFlagsBasedOnType(Object[] resultObject, SyncDBObject obj){
		boolean isWaitAllowed = false;
		// zuId is wrapped in '#' before the lookup so that, with a list such as '#12#34#', user 34
		// is excluded from forced mode while user 3 is not matched by accident.
		boolean isVWForcedFlag = ChangeDataController.isVWForced && !obj.isOldDataEnabled() && !(ChangeDataController.qaAllowUserToMySql.contains("#"+obj.zuId+"#"));
		boolean waitFlag = obj.getSyncWaitFlag();
		boolean isLessThanCoreThreadsRunning = false;
		boolean isClusterIpLockAvailable = false;
		boolean isTableLockAvailable =  false;
		boolean needToFallBackRequestNow = false;
		boolean needToWaitForFallBack = false;
		int queryTableWaitTimeOutInSec = ChangeDataController.queryTableSyncTimeout;
		
		switch(obj.tableType){
		case SyncConstants.FLAT_TABLE:
			// Flat tables keep the caller's wait flag only for an existing-data sync or when an
			// email scheduler timeout is set.
			if(obj.syncTableObject.getSyncSubType() != SyncConstants.EXIST_SYNC && obj.emailSchedulerResponseTimeOut == null){
				waitFlag = false;
			}
			break;
			
		case SyncConstants.RELATIONAL_TABLE:
			// Relational tables keep the wait flag when a non-cyclic sync is an existing-data
			// sync, or when an email scheduler timeout is set; otherwise the caller does not wait.
			if(!((!obj.syncRelObject.isCyclic && obj.syncRelObject.getSyncSubType() == SyncConstants.EXIST_SYNC) || obj.emailSchedulerResponseTimeOut != null)){
				waitFlag = false;
			}
			break;
			
		case SyncConstants.QUERY_TABLE:
		case SyncConstants.INVOLVED_TABLES_ALONE:
			isWaitAllowed = true;
			
			// Only these types take the thread and lock flags from the AlreadyInQueue result;
			// other types leave them false.
			isLessThanCoreThreadsRunning = (Boolean)resultObject[1];
			isClusterIpLockAvailable = (Boolean)resultObject[2];
			isTableLockAvailable = (Boolean)resultObject[3];
			
			// Fallback is decided only for materialized query tables that allow it, when global
			// waiting for query tables is off and the request is not a related-tables sync.
			if(obj.tableType == SyncConstants.QUERY_TABLE && obj.isMaterialize && obj.isFallbackAllow && !ChangeDataController.isWaitAllowedForQueryTableSync && !obj.isRelatedTablesSync)
			{
				needToFallBackRequestNow = FallbackControllerLock.needToFallBackRequestNow(obj, (Boolean)resultObject[3], (Boolean)resultObject[2], (Boolean) resultObject[1]);
				needToWaitForFallBack = true;
				// Integer arithmetic: a syncTimeout of 120 gives 180 seconds, and 7 gives 10.
				queryTableWaitTimeOutInSec = ChangeDataController.syncTimeout * 3 / 2;
			}
			break;
			
		default:
			// Unknown table types never make the caller wait.
			waitFlag = false;
			break;
		}
		
		// Positions are fixed and read by index in addTable: 0 to 7 are booleans in this order, 8
		// is the wait timeout in seconds.
		Object[] flagsArray = {isWaitAllowed, waitFlag, isVWForcedFlag, isLessThanCoreThreadsRunning, isClusterIpLockAvailable, isTableLockAvailable, needToFallBackRequestNow, needToWaitForFallBack, queryTableWaitTimeOutInSec};
		return flagsArray;
	}
	
	private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
	
	public static void main(String args[]) {
		// Submits the same request twice and logs its response after each call.
		SyncDBObject syncObj = new SyncDBObject(1L,1L,1L,SyncConstants.DBSYNC);
		SyncQueue.getQueue().addDB(syncObj);
		log(syncObj.getResponse());
		
		SyncQueue.getQueue().addDB(syncObj);
		log(syncObj.getResponse());
	}
	
	/**
	 * This overload logs at SEVERE with the stack trace; the Object overload logs at INFO using
	 * toString.
	 */
	public static void log(Exception e) {
		 LOGGER.log(Level.SEVERE, "Exception Caught on SyncQueue", e);
	}
	
	public void setCorePoolSize(int corePoolSize)
	{
		 threadPoolEx.setCorePoolSize(corePoolSize);
		 log("configured thread pool executor's core size :" +threadPoolEx.getCorePoolSize() );
	}
	
	public void setMaximumPoolSize(int maximumPoolSize)
	{
		 // ThreadPoolExecutor rejects a maximum below the current core with
		 // IllegalArgumentException, so lowering both sizes needs setCorePoolSize first.
		 threadPoolEx.setMaximumPoolSize(maximumPoolSize);
		 log("configured thread pool executor's max pool size :" +threadPoolEx.getMaximumPoolSize() );
	}
	
	public void setQtAloneThreadExcecutorPoolSize(int corePoolSize, int maxPoolSize)
	{
		 // The maximum is raised first when needed, so that the new core never exceeds it.
		 qtAloneExecutor.setMaximumPoolSize(Math.max(maxPoolSize, qtAloneExecutor.getMaximumPoolSize()));
		 qtAloneExecutor.setCorePoolSize(corePoolSize);
		 // The final maximum must not be below the new core: from 4 and 4, a call with 2 and 2
		 // leaves the maximum at 4, sets the core to 2, then lowers the maximum to 2; a
		 // maxPoolSize below corePoolSize makes this line throw.
		 qtAloneExecutor.setMaximumPoolSize(maxPoolSize);
		 log("configured qtAlone thread pool executor's core & max pool size :" + corePoolSize +" , " +maxPoolSize );
	}
	
	public BlockingQueue<Runnable> getBlockingQueue()
	{
		// Returns the live backlog, so callers see the tasks waiting in the default executor
		// rather than a snapshot.
		return queue;
	}
	
	public ThreadPoolExecutor getThreadPoolExecutor()
	{
		return threadPoolEx;
	}
}
