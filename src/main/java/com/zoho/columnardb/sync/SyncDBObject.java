/*
 * Represents one queued sync request for a database, identified by dbId, zuId and zsoId, and runs
 * it as a Runnable. run binds the logging context to the thread, acquires cluster and table locks
 * through Lock, hands the work to ChangeDataController for a table or DB sync, and always finishes
 * with cleanup. Cleanup removes the object from SyncQueue's set, may queue a retry copy, and wakes
 * the thread blocked in waitForSyncResponse on this object's monitor. The response field carries
 * the outcome code between those threads. Other methods decide whether a caller can be answered
 * early with delayed or old data, using depending-table lists that are built lazily and DML
 * force-sync times.
 */
package com.zoho.columnardb.sync;

import com.maverick.ssh.SshException;
import com.zoho.columnardb.admin.ColDBSyncLog;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueueNotifyObject;
import com.zoho.columnardb.sync.lock.Lock;
import com.zoho.columnardb.sync.old.OldDataChecker;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncObject;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SyncDBObject Class used for representing zsoid and type of sync
 *
 */

public class SyncDBObject implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(SyncDBObject.class.getName());

	public final long dbId;
	public boolean isMaterialize = false;
	public final int syncType;

	public int tableType;
	public final long zuId;
	public final long zsoId;

	public SyncTableObject syncTableObject;
	public SyncRelObject syncRelObject;
	public SyncQueryTableObject syncQueryTableObject;
	/**
	 * Outcome code read by the waiting caller; 0 means no code has been set, and
	 * isSyncDelayedDataOrOldData resets it to 0 to cancel an early answer.
	 */
	private int response = 0;
	public ReUseRowStoreAdapter userRowStoreAdapterOtherGrid;
	public ReUseRowStoreAdapter userRowStoreAdapter;
	public ReUseRowStoreAdapter colStoreAdapter;
	public ReUseRowStoreAdapter adminAdapter;
	public boolean isDML = false;
	/**
	 * Cached result of hashCode; 0 means it has not been computed yet.
	 */
	private int hash;
	public String requestIDVal = "";
	public String vwReqIdFrmApp = "";
	public boolean continueWhileException = false;
	public String clusterIp = "";
	/**
	 * Set at construction, in the same way as syncStartTime.
	 */
	public Long requestTime = 0L;
    public long syncStartTime = 0;
	public boolean waitForSyncLock = false;
	public boolean isSyncLockRemoved = false;
	public boolean isSyncLockNeeded = true;
	public boolean allowToUpdateThreadCount = true;
	/**
	 * Holds two keys, "TableEntry" and "MapEntry", filled by updateDependingTablesMap on first use
	 * through getDependingTablesList.
	 */
	private Map<String, List<Long>> dependingTablesMap;
	/**
	 * Set to "Running" once run has acquired both locks; a retry copy starts as "Waiting In
	 * Related Tables Sync Queue".
	 */
	public String runningStatus = "Waiting In Queue";
	ColDBSyncLog colDBSyncObj = null;
	public boolean isFallbackAllow = false;
	public boolean isRelatedTablesSync = false;
	public boolean isWaitBeforeStartingSync = false;
	public int syncRetryCount = 0;
	/**
	 * Filled from response by initializeRetryIfSyncFailed when still 0, so it keeps the first code
	 * seen.
	 */
	public int responseCodeSent = 0;
    public Long drSyncInitiatedTime = null;
    public Integer emailSchedulerResponseTimeOut = null;
	public boolean isRelatedTablesSyncRejectedJob = false;
	public boolean isSchedulerSync = false;
	public boolean isDMLForcedSync = false;
	public boolean isDefaultCustomerSchedulerSync = false;
	/**
	 * -1 means unset; setLastSyncTime keeps the earliest time it is given.
	 */
	public long lastSyncTime = -1;
	public boolean isAlreadyInQueue = false;
	public boolean isDataSheetView = false;
	public String syncFailureReason = "";
	public boolean isTableSyncScheduler = false;
	/**
	 * When non-null, getSyncResponseWaitTime returns this value ahead of every other timeout.
	 */
	public Integer syncWaitTime = null;
	public boolean isOldDataResponseSent = false;

	public SyncDBObject(final long dbId, final long zuId, final long zsoId, final int syncType) {
		this.dbId = dbId;
		this.zuId = zuId;
		this.zsoId = zsoId;
		this.syncType = syncType;
		this.requestTime = System.currentTimeMillis();
		// tableType is left at 0 here; use the other constructor when the table type is known.
		syncStartTime = System.currentTimeMillis();
	}

	public SyncDBObject(final long dbId, final long zuId, final long zsoId, final int syncType, final int tableType) {
		this.dbId = dbId;
		this.zuId = zuId;
		this.zsoId = zsoId;
		this.syncType = syncType;
		this.tableType = tableType;
		this.requestTime = System.currentTimeMillis();
		// Both timestamps are taken at construction, before any queue wait, so they include time
		// spent waiting in the queue.
		syncStartTime=System.currentTimeMillis();
	}

	/**
	 * Returns Sync Response. If response is 0 then Sync not yet started, If response
	 * is 1 then Sync is completed
	 * 
	 * @return
	 */
	public int getResponse() {
		return response;
	}

	/**
	 * Sets the Response of the sync operation
	 * 
	 * @param response
	 */
	public void setResponse(int response) {
		this.response = response;
	}

	public void setLastSyncTime(final long syncTime) {
		// Keeps the earliest time: with lastSyncTime 1000, a call with 800 stores 800, and a later
		// call with 1200 is ignored.
		if (lastSyncTime == -1 || lastSyncTime > syncTime)
			this.lastSyncTime = syncTime;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setColDBSyncObj(final ColDBSyncLog colDBSyncObj) {
		this.colDBSyncObj = colDBSyncObj;
	}

	/**
	 * To get the table details of a table sync request as string to be logged
	 * 
	 * @return
	 */
	public String getLogMessageString() {
		// Returns an empty string for anything but a table sync. The query-table branch is reached
		// when both the flat and the relational sub-objects are null.
		String logMsg = "";
        if(this.syncType == SyncConstants.TABLESYNC) {
            logMsg = "  for Table Type ";
            if (this.syncTableObject != null) {
                logMsg += "and for Flat Table " + syncTableObject.tableId;
            } else if (syncRelObject != null) {
                logMsg += "and for Relational Table List " + RelationalUtil.getRelationalDependingTablesList(this.syncRelObject).toString();
            } else {
                           logMsg+="and for Query Table Id " + this.syncQueryTableObject.getQueryTableId();
            }
        }
        return logMsg;
    }
    /**
     * To handle exception and return whether the sync has to be retried.
     * @return
     */
    public boolean handleException(final Exception e) {
		boolean isSshOrRuntimeException = false;
		// String.valueOf turns a null message into the text "null", so the contains checks below
		// cannot throw.
		String errorMsg=String.valueOf(e.getMessage());
        // A failed SyncLock insert is logged by message only and tagged "SYNCLOCK". Any other
        // exception gets its reason from ChangeDataController and is logged with a stack trace.
        if(Objects.nonNull(e.getMessage()) && e.getMessage().contains("insert into SyncLock values")){
            log(e.getMessage());
			syncFailureReason = "SYNCLOCK";
		} else {
			syncFailureReason = ChangeDataController.getSyncFailureReason(e);
			log(e);
		}
		String exceptionMessage = e.getMessage();
		// The cause's message, when there is a cause, is what is recorded and passed on as the
		// sync response.
		if(Objects.nonNull(e.getCause())){
			exceptionMessage = e.getCause().getMessage();
		}
		// Records the exception only when a sync log object is bound to this thread.
		if(Objects.nonNull(LogColDBSyncThreadLocal.getColDBSyncLogObj()))
		LogColDBSyncThreadLocal.getColDBSyncLogObj().setException(e.toString()+":"+exceptionMessage);
		ChangeDataController.setSyncResponseWhileException(exceptionMessage, this);
        // Retry is only possible when the global retry switch is on.
        if (ChangeDataController.isSyncRetryNeeded && (errorMsg.contains("insert into SyncLock values") || e instanceof SshException || (e instanceof RuntimeException
                && (errorMsg.contains("The offer timed out for readBatchCount ") || errorMsg.contains("The Poll timed out") || errorMsg.contains("The exit value is ") || errorMsg.contains("Table Structure Got Modified Without Proper DDL Meta Update"))))) {
			// Retryable cases are a SyncLock insert failure, any SshException, or a
			// RuntimeException whose message has one of the four timeout, exit-value or structure
			// texts. Every other exception returns false.
			isSshOrRuntimeException = true;
		}
		return isSshOrRuntimeException;
	}

	@Override
	public void run() {
		boolean isSshOrRuntimeException=false;
		long lock_wait = 0, execution_time = 0;
		try {
			// Must come first so that every log line below carries this request's id, user and
			// organisation.
			initilizeLogThreadLocal();
			String logMsg = getLogMessageString();
			log("Inside run:" + this.toString());
			int maxConnection = SyncConfigurationUtil.getMaximumAllowedClusterConnection(clusterIp);
			// lock_wait measures only the time spent acquiring the cluster and table locks;
			// execution_time later measures the sync itself.
			lock_wait = System.currentTimeMillis();
			boolean isBothLocksAcquired = Lock.isBothClusterAndTableLocksAcquired(logMsg, maxConnection, false, this);
			lock_wait = System.currentTimeMillis()-lock_wait;
			// If the locks are not acquired, no sync runs and the response is left unchanged. The
			// finally block still cleans up and logs, with execution_time 0.
			if (isBothLocksAcquired) {
				runningStatus = "Running";
				execution_time = System.currentTimeMillis();
				if (this.syncType == SyncConstants.TABLESYNC) {
					ChangeDataController.startTableSync(this);
				} else {
					ChangeDataController.startDBSync(this);
				}
				execution_time = System.currentTimeMillis() - execution_time;

				log("task execution completed = " + Thread.currentThread().getId() +" -- "+this.requestIDVal + " current time ="+ System.currentTimeMillis());
				// Reached only when the sync returns normally; an exception skips this, and the
				// response set inside handleException stands.
				setResponse(SyncConstants.WAS_IN_QUEUE_NOW_SYNCHRONIZED);
			}
		} catch (Exception e) {
			log("Exception while syncing..dbID" + this.dbId);

			isSshOrRuntimeException = handleException(e);
		} finally {
			// Always runs, so the waiting caller is notified even after an exception or a lock
			// failure. Passing 1 makes any retry copy count one more attempt.
			cleanupSyncObject(isSshOrRuntimeException, 1);
			logCustomFields(lock_wait, execution_time);
		}
	}
	/**
	 * Attaches the timings as custom fields on the thread's log client, then writes one summary
	 * line.
	 */
	public void logCustomFields(long lock_wait, long execution_time) {
		try {
			Map<String, Object> map = new HashMap<>();
			map.put("_c_time_taken", execution_time);
			map.put("_c_lock_wait", lock_wait);
			map.put("_c_lock_wait_group", getTimeTakenGroup(lock_wait));
			map.put("_c_time_taken_group", getTimeTakenGroup(execution_time));
			LogClientThreadLocal.setCustomFields(map);
			LOGGER.log(Level.INFO, "SYNC Completed for DBID : {0} Time taken : {1} Lock Wait {2}",
					new Object[] { this.dbId, execution_time, lock_wait});
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying logCustomFields for table sync request ", e);
		}finally {
			// Clearing in finally keeps these fields off later log lines written on the same
			// thread.
			LogClientThreadLocal.clearCustomFields();	
		}
	}
	
	/**
	 * Upper bounds are inclusive and in milliseconds: 5000 gives "5s", 5001 gives "10s", 45000
	 * gives "50s", 61000 gives "2m", and anything above 600000 gives ">10m". Zero and negative
	 * values fall into "5s".
	 */
	public String getTimeTakenGroup(long timeTaken) {
		if (timeTaken <= 5000) {
			return "5s";
		}
		else if (timeTaken <= 10000) {
			return "10s";
		}
		else if (timeTaken <= 20000) {	
			return "20s";
		}
		else if (timeTaken <= 30000) {	
			return "30s";
		}
		else if (timeTaken <= 40000) {	
			return "40s";
		}
		else if (timeTaken <= 50000) {	
			return "50s";
		}
		else if (timeTaken <= 60000) {	
			return "1m";
		}
		else if (timeTaken <= 120000) {	
			return "2m";
		}
		else if (timeTaken <= 180000) {	
			return "3m";
		}
		else if (timeTaken <= 240000) {	
			return "4m";
		}
		else if (timeTaken <= 300000) {	
			return "5m";
		}
		else if (timeTaken <= 600000) {	
			return "10m";
		}
		else {
			return ">10m";
		}	
	}

	/**
	 * Closes the reused connection of each adapter that is set. The adapter fields themselves are
	 * not cleared.
	 */
	public void closeAll() {
		if (Objects.nonNull(colStoreAdapter)) {
			colStoreAdapter.closeReUsedCon();
		}
		if (Objects.nonNull(userRowStoreAdapter)) {
			userRowStoreAdapter.closeReUsedCon();
		}
		if (Objects.nonNull(adminAdapter)) {
			adminAdapter.closeReUsedCon();
		}
		if(Objects.nonNull(userRowStoreAdapterOtherGrid)){
			userRowStoreAdapterOtherGrid.closeReUsedCon();
		}
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

	@Override
	public String toString() {
		return "DBID:" + dbId + " zuid:" + zuId + " syncType:" + syncType;
	}
	/**
	 * Computed once and cached. Later changes to tableType or to the sub-objects do not change the
	 * returned value. zsoId is left out, matching equals.
	 */
	@Override
	public int hashCode() {
		if (hash == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (dbId ^ (dbId >>> 32));
			result = prime * result + ((syncQueryTableObject == null) ? 0 : syncQueryTableObject.hashCode());
			result = prime * result + ((syncRelObject == null) ? 0 : syncRelObject.hashCode());
			result = prime * result + ((syncTableObject == null) ? 0 : syncTableObject.hashCode());
			result = prime * result + syncType;
			result = prime * result + tableType;
			result = prime * result + (int) (zuId ^ (zuId >>> 32));
			hash=result;
		}
		return hash;
	}
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (Objects.isNull(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SyncDBObject other = (SyncDBObject) obj;
		if (zuId != other.zuId) {
			return false;
		}
		if (dbId != other.dbId) {
			return false;
		}
		if (this.syncType != other.syncType) {
			return false;
		}
		if (tableType != other.tableType) {
			return false;
		}
		if (syncQueryTableObject == null) {
			if ((Objects.nonNull(other.syncQueryTableObject))) {
				return false;
			}
		} else if (!syncQueryTableObject.equals(other.syncQueryTableObject)) {
			return false;
		}
		if (syncRelObject == null) {
			if ((Objects.nonNull(other.syncRelObject))) {
				return false;
			}
		} else if (!syncRelObject.equals(other.syncRelObject)) {
			return false;
		}
		if (syncTableObject == null) {
			if ((Objects.nonNull(other.syncTableObject))) {
				return false;
			}
		} else if (!syncTableObject.equals(other.syncTableObject)) {
			return false;
		}
		return true;
	}

	public static void log(final Exception e) {
		LOGGER.log(Level.SEVERE, "Exception Caught on SyncDBObject", e);
	}
	
	/**
	 * Binds this request's logging context to the current thread. run calls this first, because
	 * the object may run on a different thread from the one that created it.
	 */
	public void initilizeLogThreadLocal(){
		LogClientThreadLocal.setRequestID(this.requestIDVal);
		LogClientThreadLocal.setUserInfo(this.vwReqIdFrmApp, this.zuId);
		LogClientThreadLocal.setZOID("" + this.zsoId);
		LogColDBSyncThreadLocal.setColDBSyncLogObj(this.colDBSyncObj);

	}

	/**
	 * Builds both lists for the depending-tables map. Flat and relational syncs store the same
	 * list object under both keys. A query-table sync stores the tables of all its flat and
	 * relational sub-objects under "TableEntry", and the query table's complete dependency list
	 * under "MapEntry".
	 */
	public void updateDependingTablesMap(){
		this.dependingTablesMap = new HashMap<>();
		boolean isDBSync = isDBSync();
		List<Long> dependingTablesList = new ArrayList<>();
		if(!isDBSync) {
			if(this.tableType == SyncConstants.FLAT_TABLE) {
				dependingTablesList.add(this.syncTableObject.tableId);
				this.dependingTablesMap.put("TableEntry", dependingTablesList);
				this.dependingTablesMap.put("MapEntry", dependingTablesList);
		   }else if(this.tableType == SyncConstants.RELATIONAL_TABLE) {
				dependingTablesList.addAll(RelationalUtil.getRelationalDependingTablesList(this.syncRelObject));
				this.dependingTablesMap.put("TableEntry", dependingTablesList);
				this.dependingTablesMap.put("MapEntry", dependingTablesList);
			}else {
				List<SyncTableObject> syncTableObjectList = syncQueryTableObject.getSyncTableObjectList();
				if(syncTableObjectList != null) {
					for(SyncTableObject syncTableObj : syncTableObjectList) {
						dependingTablesList.add(syncTableObj.tableId);
					}
				}
				List<SyncRelObject> syncRelObjectsList = syncQueryTableObject.getSyncRelObjectList();
				if(syncRelObjectsList != null) {
					for(SyncRelObject syncRelObj : syncRelObjectsList) {
						dependingTablesList.addAll(RelationalUtil.getRelationalDependingTablesList(syncRelObj));
					}
				}
				if(dependingTablesList.isEmpty()) {
					// No underlying tables means there is nothing to lock, so the sync lock is
					// skipped.
					this.isSyncLockNeeded = false;
				}
				this.dependingTablesMap.put("TableEntry", dependingTablesList);
				// A new list is needed here, because the "TableEntry" list must not receive the
				// query-table dependencies.
				dependingTablesList = new ArrayList<>();
				dependingTablesList.addAll(syncQueryTableObject.relQtObject.getCompleteDepList());
				this.dependingTablesMap.put("MapEntry", dependingTablesList);
			}
		}else {
			try {
			// DB sync: "TableEntry" gets every table in the database, and "MapEntry" gets every
			// table plus the query tables.
			DBObject dbObject = DBObjectCache.getDBObject(dbId, this.userRowStoreAdapter);
				List<Long> dependingTablesQTList = new ArrayList<>();
			if(dbObject.getAllTableList() != null) {
				dependingTablesList.addAll(dbObject.getAllTableList());
					dependingTablesQTList.addAll(dbObject.getAllTableList());
			}
			if(dbObject.getQryTableList() !=null) {
					dependingTablesQTList.addAll(dbObject.getQryTableList());
				}
				if(dependingTablesList.isEmpty()) {
					this.isSyncLockNeeded = false;
				}
			this.dependingTablesMap.put("TableEntry", dependingTablesList);
				this.dependingTablesMap.put("MapEntry", dependingTablesQTList);
			}catch(Exception e) {
				// On failure the map may stay empty. getDependingTablesList then returns null and
				// tries to rebuild on its next call.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the map on first use and rebuilds it whenever it is empty. It returns null when the
	 * requested key is absent.
	 */
	public List<Long> getDependingTablesList(boolean isMapEntry){
		String keyString="TableEntry";
		if(isMapEntry) {
			keyString="MapEntry";
		}
		if(this.dependingTablesMap == null || this.dependingTablesMap.isEmpty()) {
			updateDependingTablesMap();
		}
		return this.dependingTablesMap.get(keyString);
	}

	public boolean isDBSync() {
		boolean isDBSync = false;
		if(this.syncType == SyncConstants.DBSYNC){
			isDBSync = true;
		}
		return isDBSync;
	}

	/**
	 * Precedence: syncWaitTime, then the email scheduler timeout, then the query-table timeout
	 * (for DB syncs and query-table types), then the general sync timeout. waitForSyncResponse
	 * multiplies the result by 1000, so the value is in seconds.
	 */
	public int getSyncResponseWaitTime() {
		if (syncWaitTime != null) {
			return syncWaitTime;
		}
		int syncResponseWaitTime = ChangeDataController.syncTimeout;
		if (this.syncType == SyncConstants.DBSYNC || this.tableType == SyncConstants.QUERY_TABLE
				|| this.tableType == SyncConstants.INITIAL_QUERY_TABLE_QUERY
				|| this.tableType == SyncConstants.RELATIONAL_QUERY_TABLE) {
			syncResponseWaitTime = ChangeDataController.queryTableSyncTimeout;
		}
		if (this.emailSchedulerResponseTimeOut != null) {
			syncResponseWaitTime = this.emailSchedulerResponseTimeOut;
		}
		return syncResponseWaitTime;
	}

	public String getSyncRequestTableIdList() {
		return this.colDBSyncObj.getTblList();
	}

    /**
     * To set the value to request id for getting scheduler type
     */
    public void setSchedulerRequestId(int requestIdCounter) {
        boolean isSchRequestIdAllowed = Boolean.parseBoolean(System.getProperty("coldb.sch.requestid.allowed", "true"));
        if (isSchRequestIdAllowed) {
            String prefix = isDefaultCustomerSchedulerSync ? "DS_" : "SS_";
            this.requestIDVal = prefix + this.dbId + "_" + requestIdCounter;
        }
        isSchedulerSync = true;
    }

	/**
	 * Queues a new request only for a table sync that failed with a retryable exception while
	 * under the retry limit. The copy keeps ids, request ids, the log object and the
	 * related-tables flag, but not the table, relational or query sub-objects.
	 */
	public void initializeRetryIfSyncFailed(boolean isSshOrRuntimeException, int retryIncrementValue) {
		if (this.syncType == SyncConstants.TABLESYNC && isSshOrRuntimeException && syncRetryCount < ChangeDataController.syncMaxRetryCountWhileException) {
			// A related-tables sync is retried as RELATED_TABLES_SYNC and a QUERY_TABLE as
			// INITIAL_QUERY_TABLE_QUERY; any other table type is kept.
			int tableTypeNew = isRelatedTablesSync ? SyncConstants.RELATED_TABLES_SYNC : this.tableType == SyncConstants.QUERY_TABLE ? SyncConstants.INITIAL_QUERY_TABLE_QUERY : tableType;
			SyncDBObject syncDBObjectNew = new SyncDBObject(dbId, zuId, zsoId, SyncConstants.TABLESYNC, tableTypeNew);
			syncDBObjectNew.requestIDVal = requestIDVal;
			syncDBObjectNew.runningStatus = "Waiting In Related Tables Sync Queue";
			syncDBObjectNew.vwReqIdFrmApp = vwReqIdFrmApp;
			// For example, count 0 with increment 1 gives 1. With increment 0, as passed by
			// startSyncInSameRequestThread, a postponed job keeps its count.
			syncDBObjectNew.syncRetryCount = syncRetryCount + retryIncrementValue;
			syncDBObjectNew.isRelatedTablesSync = isRelatedTablesSync;
			syncDBObjectNew.waitForSyncLock = true;
			syncDBObjectNew.setColDBSyncObj(colDBSyncObj);
			responseCodeSent = responseCodeSent == 0 ? response : responseCodeSent;
			// After an error response the copy is flagged to wait before it starts.
			if (responseCodeSent == SyncConstants.ERROR_WHILE_SYNCHRONIZING) {
				syncDBObjectNew.isWaitBeforeStartingSync=true;
			}
			RelatedTablesOrReSyncObject relTablesSyncObj = new RelatedTablesOrReSyncObject(syncDBObjectNew);
			relTablesSyncObj.sleepWaitTime = 20000;
			RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().addRelatedTablesOrReSyncObject(relTablesSyncObj);
			log("retry enabled for this table sync " + getSyncRequestTableIdList());
		}
	}

	/**
	 * Runs at the end of every run: removes this object from SyncQueue's set, then may queue a
	 * retry, then wakes the waiting caller.
	 */
	public void cleanupSyncObject(boolean isSshOrRuntimeException, int retryIncrementValue) {
		SyncQueue.removeFromSet(this);
		initializeRetryIfSyncFailed(isSshOrRuntimeException, retryIncrementValue);
		notifySyncDone();
	}

	/**
	 * Same sequence as cleanupSyncObject, but SyncQueue is told whether the depending tables were
	 * already in the set.
	 */
	public void cleanupSyncWithClusterLockAlone(boolean isSshOrRuntimeException, int retryIncrementValue, boolean isDependingTablesAlreadyInSet) {
		SyncQueue.cleanupQueueWithClusterLockAlone(this, isDependingTablesAlreadyInSet);
		initializeRetryIfSyncFailed(isSshOrRuntimeException, retryIncrementValue);
		notifySyncDone();
	}

	/**
	 * notify wakes a single thread waiting on this object's monitor, which is where
	 * waitForSyncResponse blocks.
	 */
	public void notifySyncDone() {
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Returns false only when old data is allowed and the response is already old or delay data,
	 * meaning the caller has its answer without waiting.
	 */
	public boolean getSyncWaitFlag() {
		boolean waitFlag=true;
		if(isOldDataEnabled() && (this.response == SyncConstants.SYNCHRONIZED_OLD_DATA || this.response == SyncConstants.SYNCHRONIZED_DELAY_DATA )) {
			waitFlag=false;
		}
		return waitFlag;
	}
	
	/**
	 * Old data applies only to table syncs with the per-user/database setting on, and not to
	 * email-scheduler, DML-forced or data-sheet-view requests.
	 */
	public boolean isOldDataEnabled() {
		if (!isDBSync() && OldDataChecker.isOldDataEnabled(this.zuId, dbId) && emailSchedulerResponseTimeOut==null
                && !isDMLForcedSync && !isDataSheetView) {
			return true;
		}
		return false;
	}

	/**
	 * For query-table syncs, every check must pass: the flat tables, then each relational object
	 * (stopping at the first that fails), then the query tables themselves. With no flat list and
	 * no relational list the result stays false.
	 */
	public boolean isLastSyncedDataInAcceptableDelayIfConfigured() {
		boolean isSyncedDataInDelay = false;
		if (SyncDelayChecker.isDelayedDataEnabled(this.zuId, dbId) && !isDBSync() && this.emailSchedulerResponseTimeOut == null) {
			if (this.tableType == SyncConstants.FLAT_TABLE) {
				isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(this.syncTableObject.tableId, this.zuId,
						this.dbId, this.tableType);
			} else if (this.tableType == SyncConstants.RELATIONAL_TABLE) {
				isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(
						RelationalUtil.getRelationalDependingTablesList(this.syncRelObject), this.zuId, dbId, this.tableType);
			} else {
				List<SyncTableObject> syncTableObjectList = syncQueryTableObject.getSyncTableObjectList();
				if (syncTableObjectList != null) {
					List<Long> tableIds = new ArrayList<>();
					for (SyncTableObject syncTableObj : syncTableObjectList) {
						tableIds.add(syncTableObj.tableId);
					}
					isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(tableIds, this.zuId, dbId,
							SyncConstants.FLAT_TABLE);
				}
				if (syncTableObjectList == null || isSyncedDataInDelay) {
					List<SyncRelObject> syncRelObjectsList = syncQueryTableObject.getSyncRelObjectList();
					if (syncRelObjectsList != null) {
						for (SyncRelObject syncRelObj : syncRelObjectsList) {
							isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(
									RelationalUtil.getRelationalDependingTablesList(syncRelObj), this.zuId, dbId,
									SyncConstants.RELATIONAL_TABLE);
							if (!isSyncedDataInDelay) {
								break;
							}
						}
					}
				}
				if (isSyncedDataInDelay) {
					List<Long> queryTableList = this.syncQueryTableObject.queryTableList;
					if (queryTableList != null) {
						isSyncedDataInDelay = SyncDelayChecker.isLastSyncedDataInAcceptableDelay(queryTableList, this.zuId,
								dbId, SyncConstants.QUERY_TABLE);
					}
				}
			}
		} else {
			isSyncedDataInDelay = false;
		}
		return isSyncedDataInDelay;
	}
	
	/**
	 * Returns true when the caller can be answered now with delay or old data. tableId and
	 * lastSyncTime are used only for the response time and the log text.
	 */
	public boolean isSyncDelayedDataOrOldData(long tableId, Long lastSyncTime) {
		boolean syncDone=false;
		String tableTypeStr="Flat table";
		boolean canForce=true;
		if(this.tableType == SyncConstants.RELATIONAL_TABLE){
			tableTypeStr="Relational table";
		}else if (this.tableType == SyncConstants.QUERY_TABLE
				|| this.tableType == SyncConstants.INITIAL_QUERY_TABLE_QUERY
				|| this.tableType == SyncConstants.RELATIONAL_QUERY_TABLE) {
			tableTypeStr="Query table";
			// Query tables and involved-tables-alone requests cannot be force-synced on their own;
			// see the condition below.
			canForce=false;
		} else if (this.tableType == SyncConstants.INVOLVED_TABLES_ALONE) {
			tableTypeStr="Involved Tables Alone";
			canForce=false;
		}
		// An explicit isDMLForcedSync flag always counts. Otherwise the computed check counts only
		// if the user is not force-sync-disabled or the table type can force. For a disabled user
		// with a query table, only the flag can force.
		boolean isDMLForcedSyncBool= this.isDMLForcedSync || ((!OldDataChecker.isDMForceSyncDisabledUser(this.zuId) || canForce) && isDMLForcedSync()); 
		log("isDMLForcedSync() : " + isDMLForcedSyncBool);
		if(!isDMLForcedSyncBool ) {
			if (isLastSyncedDataInAcceptableDelayIfConfigured()) {
				setResponse(SyncConstants.SYNCHRONIZED_DELAY_DATA);
				setLastSyncTime(lastSyncTime);
				log(tableTypeStr+" ( "+ tableId +" ) data is in an acceptable delay so returning SYNCHRONIZED_DELAY_DATA ");
				syncDone=true;
			}else if (isOldDataEnabled()) {
				setResponse(SyncConstants.SYNCHRONIZED_OLD_DATA);
				setLastSyncTime(lastSyncTime);
				log(tableTypeStr+" ( "+ tableId +" ) data is not  in an acceptable delay so starting SYNC now but returning SYNCHRONIZED_OLD_DATA");
				if(this.tableType==SyncConstants.QUERY_TABLE){
					syncDone=true;
				}
			}
			if (syncDone && (this.tableType == SyncConstants.QUERY_TABLE
					|| this.tableType == SyncConstants.INVOLVED_TABLES_ALONE)) {
				boolean isCheckNeeded = Boolean.parseBoolean(System.getProperty("coldb.query.check.needed", "true"));
				// If the new query-table mode is off, or the check is on and the query tables do
				// not exist, the early answer is withdrawn: the response goes back to 0 and the
				// sync runs first.
				if (!ChangeDataController.isNewQueryTableMode || (isCheckNeeded && !SyncUtil.isQueryTablesExist(this.syncQueryTableObject.getQueryTableList()))) {
					setResponse(0);
					syncDone=false;
					log(tableTypeStr+" ( "+ tableId +" ) views are not present in the db so going to SYNC now and then returns response");
				}
			}
		}
		// Records whether an early answer was given.
		this.isOldDataResponseSent = syncDone;
		return syncDone;
	}

	/**
	 * Checked only when delayed or old data is enabled, for table syncs without an email-scheduler
	 * timeout. For query tables, each query table uses its own initial-query dependency list when
	 * one exists, otherwise the "MapEntry" list. The check stops at the first query table that is
	 * forced.
	 */
	public boolean isDMLForcedSync() {
		boolean isDMLForcedSyncBool = false;
		if((SyncDelayChecker.isDelayedDataEnabled(this.zuId, this.dbId) || OldDataChecker.isOldDataEnabled(this.zuId, this.dbId)) && !isDBSync() &&  this.emailSchedulerResponseTimeOut==null) {
			if ((this.tableType == SyncConstants.FLAT_TABLE || this.tableType == SyncConstants.RELATIONAL_TABLE)){
				isDMLForcedSyncBool = this.isDMLForced();
			} else if (this.syncQueryTableObject != null) {
				if(this.syncQueryTableObject.queryTableList != null && !this.syncQueryTableObject.queryTableList.isEmpty()){
					boolean isQueryTableDepListAvailable = (this.syncQueryTableObject.relQtObject != null)
							&& (this.syncQueryTableObject.relQtObject.getDependentTablesMapForInitialQuery() != null);
					for(Long queryTableId : this.syncQueryTableObject.queryTableList){
						Collection<Long> dependingTableList = this.getDependingTablesList(true);
						if (isQueryTableDepListAvailable && (this.syncQueryTableObject.relQtObject
								.getDependentTablesListForInitialQuery(queryTableId) != null)) {
							dependingTableList = this.syncQueryTableObject.relQtObject
									.getDependentTablesListForInitialQuery(queryTableId);
						}
						isDMLForcedSyncBool = isDMLForced(dependingTableList, queryTableId);
						if(isDMLForcedSyncBool) {
							break;
						}
					}
				}else{
					isDMLForcedSyncBool = this.isDMLForced();
				}
			}
		}
		return isDMLForcedSyncBool;
	}

	public boolean isDMLForced(){
		List<Long> dependingTableList = this.getDependingTablesList(true);
		return isDMLForced(dependingTableList, null);
	}

	/**
	 * A dependent table counts only if it has a forced-sync time. If it was last synced before
	 * that time, the request is forced. Otherwise its force time competes for the latest force
	 * time, which is then compared with the query table's last sync. Example: A synced 100, forced
	 * 90; B synced 200, forced 150; the latest is 150, so a query table synced at 120 is forced.
	 */
	public boolean isDMLForced(Collection<Long> dependingTablesList, Long queryTableId){
		boolean isDMLForcedSyncBool = false;
		try {
			if (dependingTablesList != null && !dependingTablesList.isEmpty()) {
				Long lastDMLForcedSyncTime = 0L;
				Map<Long, Long> dependentTableLastSyncTimeMap = RelationalUtil.getDependentTableLastSyncTimeMap(dependingTablesList);
				for(Long dependentTableId : dependingTablesList){
					Long lastSyncedTime = dependentTableLastSyncTimeMap.get(dependentTableId);
					Long lastForceSyncedTime = SyncDelayChecker.dmlSyncForcedTablesMap.get(dependentTableId);
					if (lastForceSyncedTime == null) {
						continue;
					}
					if (lastSyncedTime != null && lastSyncedTime < lastForceSyncedTime) {
						isDMLForcedSyncBool = true;
						break;
					}
					if (lastForceSyncedTime > lastDMLForcedSyncTime) {
						lastDMLForcedSyncTime = lastForceSyncedTime;
					}
				}
				if(!isDMLForcedSyncBool && queryTableId !=null){
					Long lastSyncedTime = dependentTableLastSyncTimeMap.get(queryTableId);
					if ((lastSyncedTime != null) && (lastDMLForcedSyncTime != 0) && (lastSyncedTime < lastDMLForcedSyncTime)) {
						isDMLForcedSyncBool = true;
					}
				}
			}
		}catch(Exception e) {
			// Any failure is logged and treated as not forced.
			log("error while getting forced sync option");
		}
		return isDMLForcedSyncBool;
	}

	public ColDBSyncLog getColDBSyncLog() {
		return this.colDBSyncObj;
	}

    String pregenSyncClusterID = null;

    /**
     * A null argument leaves any earlier cluster id in place; other values are stored as their
     * string form.
     */
    public void setPregenSyncReq(Object clusterID) {
        if (clusterID != null) {
            this.pregenSyncClusterID = clusterID.toString();
        }
    }

	public boolean isPregenSyncReq() {
		return pregenSyncClusterID != null;
	}
	
    public String getPregenSyncClusterID() {
    	return this.pregenSyncClusterID;
    }

	/**
	 * An email-scheduler timeout marks an export or mail request only when the request is not a
	 * pregen sync.
	 */
	public boolean isExportOrMailSchedulerRequest() {
		return (!this.isPregenSyncReq() && this.emailSchedulerResponseTimeOut!=null);
	}


	/**
	 * For running sync in same request thread only for relatedTablesJobs
	 */
	public boolean isSyncCanBeRunInSameRequestThread() {
		return ChangeDataController.isRelatedTablesSyncRunInSameThread && isRelatedTablesSync && !this.isRelatedTablesSyncRejectedJob;
	}

	/**
	 * Turns off thread-count updates for this job. If postponing is allowed and the cluster lock,
	 * table lock or core-thread capacity is missing, the job is cleaned up as a retryable failure
	 * with increment 0 instead of running. Otherwise run executes on the caller's thread.
	 */
	public void startSyncInSameRequestThread(boolean isClusterIpLockAvailable, boolean isTableLockAvailable, boolean isLessThanCoreThreadsRunning) {
		this.allowToUpdateThreadCount = false;
		if (ChangeDataController.isRelatedSyncPostponeAllowed && (!isClusterIpLockAvailable || !isTableLockAvailable || !isLessThanCoreThreadsRunning)) {
			cleanupSyncWithClusterLockAlone(true, 0, isTableLockAvailable);
		} else {
			LOGGER.log(Level.INFO, "Starting sync in same thread ");
			run();
		}
	}

	/**
	 * Precedence: fallback, then DDL, then the current response. For DDL, a delay or old-data
	 * response is returned in place of DDL_MODIFIED.
	 */
	public int getAlreadyInQueueResponse(boolean isDDLSync, boolean needsFallback){
		if (needsFallback) {
			return SyncConstants.MATERIALIZE_VIEW_FALLBACK;
		}
		else if (isDDLSync) {
			int responseVal = SyncConstants.DDL_MODIFIED;
			if (this.getResponse() == SyncConstants.SYNCHRONIZED_DELAY_DATA || this.getResponse() == SyncConstants.SYNCHRONIZED_OLD_DATA) {
				responseVal = this.getResponse();
			}
			return responseVal;
		}
		return this.getResponse();
	}

	public void setResponseAsQueueFull(){
		if (this.isDML) {
			setResponse(SyncConstants.QUEUE_FULL_AND_DML);
		} else {
			setResponse(SyncConstants.QUEUE_FULL_AND_DDL);
		}
	}

	/**
	 * Only the original request blocks: related-tables jobs and retry copies return at once. The
	 * wait ends on notifySyncDone or on timeout, and the caller then reads response. A wait time
	 * of 60 gives 60000 ms; a wait time of 0 makes Object.wait block with no limit.
	 */
	public void waitForSyncResponse(boolean isVWForcedSync) throws Exception {
		if (!this.isRelatedTablesSync && this.syncRetryCount == 0) {
			synchronized (this) {
				if (isVWForcedSync) {
					LOGGER.log(Level.INFO, "Waiting indefinitely for sync to finish due to forced sync mode");
					this.wait();
				} else {
					LOGGER.log(Level.INFO, "Waiting for sync to finish :: time out {0}",
							this.getSyncResponseWaitTime());
					this.wait(this.getSyncResponseWaitTime() * 1000);
				}
			}
		}
	}

	public void waitForAlreadyInQueueResponse(AlreadyInQueueNotifyObject alreadyInQueueNotifyObject){
		// If the caller already holds a delay or old-data answer, it returns immediately.
		// Otherwise the response is marked as already queued, for DML or DDL, and the call blocks
		// in AlreadyInQueue.
		if (this.getResponse() != SyncConstants.SYNCHRONIZED_DELAY_DATA && this.getResponse() != SyncConstants.SYNCHRONIZED_OLD_DATA) {
			if (this.isDML){
				this.setResponse(SyncConstants.ALREADY_IN_QUEUE_DML);
			} else {
				this.setResponse(SyncConstants.ALREADY_IN_QUEUE_DDL);
			}
			LOGGER.log(Level.INFO, "this object is already in queue {0} ", this.requestIDVal);
			this.isAlreadyInQueue = true;
			AlreadyInQueue.waitForAlreadyInQueueNotifyObjectResponse(this, alreadyInQueueNotifyObject);
		} else {
			LOGGER.log(Level.INFO, "this object is already in queue but returns immediately as it is old data {0}", this.requestIDVal);
		}
	}

	/**
	 * True when any of the three markers that require fresh data is set.
	 */
	public boolean isLiveDataRequest() {
		return this.isDMLForcedSync || this.isDataSheetView || this.emailSchedulerResponseTimeOut != null;
	}
}
