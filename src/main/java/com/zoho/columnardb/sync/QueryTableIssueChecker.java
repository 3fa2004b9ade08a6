/*
 * Decides whether a query table sync may go onto the sync queue by reading the error rows stored
 * in QueryTableError for the dependent query tables. Each row's stored time is checked against
 * that table's last DDL modification time. hasNoErrorsOrDDLModified reports the outcome as a
 * two-element array {Boolean flag, int errorId}. addTableToQueueOrThrowError builds the ID list,
 * asks for that verdict, and then either queues the sync object or throws
 * QTSyncInterruptedException carrying the error's type string. insertOrUpdateQueryTableError
 * writes or replaces the error row for one table.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.QTSyncInterruptedException;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTableIssueChecker {

	private static final Logger LOGGER = Logger.getLogger(QueryTableIssueChecker.class.getName());

	/**
	 * Returns {true, errorId} at the first row whose table was altered after its stored time, or
	 * at the first row at all when materializing, and {true, 0} when no error rows exist. When
	 * every row still applies it returns {false, errorId of the last row read}.
	 */
	public static Object[] hasNoErrorsOrDDLModified(String dependentQueryTableIds,
			Map<Long, TableModDetails> tableModDetailsMap, boolean isMaterialize) throws Exception {
		// This default {false, 0} is what comes back when the map is null, so the caller treats
		// that case as a blocking error with id 0.
		Object[] resultArray = {false, 0};
		if (tableModDetailsMap != null) {

			String queryTableErrorDetailQuery =

					//get all the errors in table QueryTableError if any of its being entered
					"select ID, LASTUPDATEDTIME, ERRORID from QueryTableError Where ID IN (" + dependentQueryTableIds
							+ ")";

			List<Object[]> queryTableErrorList = SQLQueryAPI
					.getAsListOfArray(queryTableErrorDetailQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));

			if (queryTableErrorList != null && queryTableErrorList.size() > 0) {
				for (Object[] queryTableErrorDetails : queryTableErrorList) {
					// Every ID returned by the query must have an entry in the map, otherwise get
					// returns null and getLastDDLModTime throws NullPointerException.
					long lastDDLModTime = tableModDetailsMap.get(Long.parseLong(queryTableErrorDetails[0].toString()))
							.getLastDDLModTime();
					long lastSyncStartTime = Long.parseLong(queryTableErrorDetails[1].toString());
					int errorId = Integer.parseInt(queryTableErrorDetails[2].toString());

					// Example: DDL time 100 and stored time 150, not materializing, so the error
					// still stands and its id is kept. A DDL time of 200 means the table changed
					// after the error was recorded, so the sync is allowed.
					if ((lastDDLModTime <= lastSyncStartTime) && !isMaterialize) {
						resultArray[1] = errorId;
					} else {
						resultArray = new Object[] { true, errorId };
						return resultArray;
					}
				}
				return resultArray;
			} else {
				// No error rows for any dependent means nothing blocks the sync.
				resultArray = new Object[] { true, 0 };
				return resultArray;
			}
		}
		return resultArray;
	}

	// returns int representing if the query was able to insert, update or unchanged
	// according to mysql docs on duplicate key update
	public static int insertOrUpdateQueryTableError(long tableId, String lastSyncStartTime, int errorId) throws Exception {
		int insertCount = 0;

		// ID is the duplicate key, so a second error for the same table overwrites its time and
		// error id instead of adding a row. lastSyncStartTime is concatenated as is and must be
		// numeric text.
		String insertUpdateQuery = "insert into QueryTableError(ID, LASTUPDATEDTIME, ERRORID) values(" + tableId + ","
				+ lastSyncStartTime + ", " + errorId
				+ ") ON DUPLICATE KEY UPDATE LASTUPDATEDTIME = VALUES(LASTUPDATEDTIME), ERRORID=VALUES(ERRORID)";

		String logMsg = "No of Rows Inserted/Updated for QueryTableError is ";

		insertCount = SQLQueryAPI.executeUpdate(insertUpdateQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));

		log(logMsg + insertCount);

		return insertCount;
	}

	public static void addTableToQueueOrThrowError(SyncDBObject syncDBObject, Long tableId) throws Exception {
		// Starts true so that an object with no query table list is queued without any error
		// lookup.
		boolean hasNoErrorsOrDDLModifiedFlag = true;
		Object[] resultArray = null;
		if (syncDBObject.syncQueryTableObject.getQueryTableList() != null) {
			// List.toString gives text such as "[4, 7]", and stripping the brackets leaves "4, 7"
			// for the IN clause.
			String dependentQueryTableIds = syncDBObject.syncQueryTableObject.getQueryTableList().toString();
			dependentQueryTableIds = dependentQueryTableIds.substring(1, (dependentQueryTableIds.length() - 1));
			resultArray = hasNoErrorsOrDDLModified(dependentQueryTableIds,
					syncDBObject.syncQueryTableObject.getTableModDetailsMap(), syncDBObject.isMaterialize);
			hasNoErrorsOrDDLModifiedFlag = (boolean) resultArray[0];
		}
		log("hasNoErrorsOrDDLModifiedFlag value is " + hasNoErrorsOrDDLModifiedFlag);

		if (hasNoErrorsOrDDLModifiedFlag) {
			//add the query table into sync queue
			SyncQueue.getQueue().addTable(syncDBObject);
			log("after adding into queuefor query table id" + tableId);
		} else {			
			
			// resultArray is non-null here because the flag can only become false after
			// hasNoErrorsOrDDLModified has returned.
			int errorId = Integer.parseInt(resultArray[1].toString());
			// The numeric error id is turned into a type string, which travels with the exception
			// so callers can tell which failure stopped the sync.
			String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(errorId);
			log("Found Errors in QueryTables so exiting from syncing operation for query table id : " + tableId + " for exception type of " + errorTypeValue);
			throw new QTSyncInterruptedException("Query Table Sync Interrupted Exception", errorTypeValue);
		}
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

}
