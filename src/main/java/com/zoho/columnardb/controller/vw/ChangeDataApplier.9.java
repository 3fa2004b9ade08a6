package com.zoho.columnardb.controller.vw;

import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.controller.vw.load.ParallelLoader;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies staged row store changes to the column store.
 */
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

	
	private ReUseRptSlaveAdapter rowStoreUserAdapterOtherGrid;
	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	private ReUseRptSlaveAdapter colStoreAdapter;
	private ColStoreTransAdapter colStoreTransAdapter;

	private ReUseRptSlaveAdapter adminAdapter;
	
	private long zuId;
	private long dbId;
	private long queryTableId;
	private long queryTableLastDDLModTime;
	private boolean continueWhileException = false;
	private boolean isSyncLockRemoved = false;
	private boolean isDMLForcedSync = false;

	private boolean isExceptionCaughtWhileDBSync = false;
	
	/**
	 * Writes the row store result to a timestamped file, runs the load script on it, then deletes
	 * the file. Returns the row count reported by copyOut.
	 */
	private long populateRowsBySelectIntoOutCSVAndLoad(String tableName, final String selectQuery) throws Exception {
		long rowsRead = 0;
		String fileNamePrefix = ChangeDataController.sourceFileDir + tableName;
		// remove old files of this table
		String removeOldFileCommand = ScriptUtil.getOSScript()
				.getFindAndDeleteWithPrefixCommand(tableName);
		// Runs before the new file name is built, so this prefix delete never removes the file
		// this call writes.
		ScriptUtil.executeCommandTask(removeOldFileCommand, false, true);

		// For example, table T at millis 1000 gives sourceFileDir + "T_1000.txt".
		String fileName = fileNamePrefix + "_" + System.currentTimeMillis() + ".txt";
		String query = QueryUtil.getSQLString("SelectIntoOutFile", new Object[][] { { "QUERYSTRING", selectQuery },
				{ "FILENAME", fileName } }, true);

		// fetch data from rowstore and save the query result as csv and execute load
		// script
		rowsRead = Long.valueOf(OnPremiseRowStoreFetcherAndLoader.copyOut(
				rowStoreUserAdapter.getConnection().createStatement().getConnection(), fileName, query)).intValue();
		log("executing loadscript.sh");
		String loadScriptCommand = ScriptUtil.getOSScript().getLoadScriptCommand(tableName,
				fileName, false);
		ScriptUtil.executeCommandTask(loadScriptCommand);
		// Reached only if the load script returns. A leftover file is removed by the prefix delete
		// on the next call for this table.
		ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getFindAndDeleteCommand(fileName));
		return rowsRead;
	}
	

	private void useCombineForSync(String tableName, boolean isTransactionNeeded, String combineQuery) throws Exception {
		// using combine for sync
		log("combine : " + combineQuery);
		long time = System.currentTimeMillis();
		if(isTransactionNeeded) {
			SQLQueryAPI.executeUpdate(combineQuery,colStoreTransAdapter);
		} else {
			SQLQueryAPI.executeUpdate(combineQuery,colStoreAdapter);
		}
		LOGGER.log(Level.INFO, "The time taken for combine is {0}", (System.currentTimeMillis() - time));
	}

	/**
	 * Statements run in a fixed order on the one adapter passed in: delete, delete-alone, the
	 * optional delete-insert, then insert. Callers choose the transaction by choosing the adapter.
	 */
	private void updateTableWithStaging(String tableName, long insertCount, Adapter adapter) throws Exception {
		Object[][] data = new Object[][] { { "TABLENAME", tableName }, { "PKCOLNAME", "__ZDBID" } };
		long startTime = System.currentTimeMillis();
		if(ChangeDataController.isPostgresEngine) {
			String[] tableNames = new String[]{tableName + "_delete", tableName + "_delete_alone", tableName + "_insert"};
			Statistics.analyzeCStoreTable(tableNames, adapter);
			// Reset after the analyze step so that the delete time logged below does not include
			// the time spent analyzing.
			startTime = System.currentTimeMillis();
		}
		int delAffected = SQLQueryAPI
				.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDelete", data).trim(), adapter);
		long diff = System.currentTimeMillis() - startTime;
		
		startTime = System.currentTimeMillis();
		int delAffected2 = SQLQueryAPI
				.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteAlone", data).trim(), adapter);
		long diff2 = System.currentTimeMillis() - startTime;

		long diff3 = 0;
		int insAffected = 0;
		// An insertCount of 0 skips both the delete-insert and the insert statements.
		if(insertCount > 0)	{ // if no rows were loaded into insert table skip insert SQL
			if(SyncUtil.isDeleteInsertRowsBeforeCombineEnabled(zuId, dbId))	{
				startTime = System.currentTimeMillis();
				log("_insert_delete query : "+SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim());
				// When enabled, this overwrites delAffected, so the log reports the delete-insert
				// count instead of the first delete count.
				delAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncDeleteInsert", data).trim(), adapter);
			}
			startTime = System.currentTimeMillis();
			insAffected = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWSyncInsert", data).trim(), adapter);
			diff3 = System.currentTimeMillis() - startTime;
		}
		LOGGER.log(Level.INFO, "Time taken to analyze all staging table is {0}, Delete Rows {1}, Delete Time {2}, Delete Alone Rows {3}, Delete Alone Time {4}, Insert Rows {5}, Insert Time {6}", new Object[]{tableName, delAffected, diff, delAffected2, diff2, insAffected, diff3});
	}	

	@SuppressWarnings("rawtypes")
	private void useDMLForSync(final String tableName, final long insertCount, final boolean executeInSameTransaction) throws Exception {
		log("Using dml ..");
		final Object data[][] = new Object[][] { { "TABLENAME", tableName }, { "PKCOLNAME", "__ZDBID" } };
		if (ChangeDataController.isVectorwiseEngine ) {
			if (executeInSameTransaction) {
				updateTableWithStaging(tableName, insertCount, colStoreTransAdapter);
			} else {
				updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
			}
		} else if(ChangeDataController.useScriptsForCStoreSync){
			log("usign script for sync for cstore");
			String qry ="";
			qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdelete.sh "+tableName+" __ZDBID "+ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+ " "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);
			qry = "/bin/sh /home/sas/postgres/cstorescripts/rmdeletealone.sh "+tableName+" __ZDBID " +ChangeDataController.colDBDatabase+" "+ChangeDataController.gridSystemUserName+ " "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);
			qry = "/bin/sh /home/sas/postgres/cstorescripts/insval.sh "+tableName+" "+ChangeDataController.colDBDatabase+ " "+ChangeDataController.gridSystemUserName+" "+ChangeDataController.gridSystemPassword;
			ScriptUtil.executeCommandTask(qry);

		} else {
			updateTableWithStagingInNewTransaction(tableName, insertCount, colStoreTransAdapter);
		}
		LOGGER.log(Level.INFO, " dml finished ..");
	}

	private void updateTableWithStagingInNewTransaction(final String tableName,
			final long insertCount, final Adapter colStoreTransAdapter) throws Exception {
		ColStoreTransHandler.INST.invokeInTransaction(new Task() {
			@Override
			public Object execute(Object callBackData) throws Exception
			{
				updateTableWithStaging(tableName, insertCount, colStoreTransAdapter);
				LOGGER.log(Level.INFO,"dml update finished for tablename :{0}",tableName);
				return null;
			}
		}, null);
	}

	/**
	 * The drop runs first so that each call rebuilds the _insert_delete table from scratch.
	 */
	private void updateInsertDeleteTableForCombine(String tableName) throws Exception {
		String query = QueryUtil.getSQLString("ZDBDropInsertDeleteTempTable", new Object[][] { { "TABLENAME", tableName } } );
		SQLQueryAPI.executeUpdate(query, colStoreAdapter); // No I18N
		query = QueryUtil.getSQLString("ZDBCreateInsertDeleteTempTable", new Object[][] { { "TABLENAME", tableName } } );
		LOGGER.log(Level.INFO, "rows inserted into _insert_delete : {0}", SQLQueryAPI.executeUpdate(query, colStoreAdapter)); 
	}

	@SuppressWarnings("rawtypes")
	private int batchUpdate (String tableName, String queryString) throws Exception{
		Integer rowCount = (Integer)SQLQueryAPI.executeQuery(queryString, this, tableName, rowStoreUserAdapter);
		return rowCount == null ? 0 : rowCount;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object handleResult(final ResultSet rs, Object callBackData) throws Exception {
		final String tableName = (String) callBackData;
		ResultSetMetaData resultMeta = null;
		if (rs.next()) {
			resultMeta = rs.getMetaData();
			resultMeta = rs.getMetaData();
			final int colCount = resultMeta.getColumnCount();

			Integer rowCount = null;
			rowCount = (Integer)ColStoreTransHandler.INST.invokeInTransaction(new Task() {				
				@Override
				public Object execute(Object callBackData) throws Exception
				{
					PreparedStatement pstmt = null;
					int count = 0;
					try {
						String preStmtQuery = getPreparedStatement(colCount, tableName);
						// EXISTING_OR_CREATE_TXN lets the statement join the transaction opened by
						// invokeInTransaction.
						pstmt = new ColStoreTransAdapter(colStoreAdapter.credForGetConn, TransactionOption.EXISTING_OR_CREATE_TXN).getConnection().prepareStatement(preStmtQuery);

						ParallelLoader pl = new ParallelLoader(pstmt, rs, colCount);
						pl.setThreadId( ""+Thread.currentThread().getId());
						count = pl.batchUpdate();
						return count;
					} finally {
						if (pstmt != null) {
							pstmt.close();
						}
					}
				}
			},null);

			return rowCount;
		} else {
			return resultMeta;
		}
	}

	public static void sync() throws Exception {

	}

	/**
	 * The status row is always written in the finally block, even when synchronize throws. In that
	 * case status stays 0. It becomes 1 only when synchronize returns, no exception was recorded
	 * and this is not a default customer scheduler sync.
	 */
	public void syncDB(boolean isMaterialize, boolean isSyncLockNeeded, boolean allowToIncreaseCoreThread, boolean isSchedulerSync, String clusterIp, Long acquiredBy, List[] dependingTablesList, boolean isDefaultCustomerSchedulerSync) throws Exception {
		long syncStartTime = Long.parseLong(getCurrentTime());
		Long dbSyncStartTime = null;
		// dbSyncStartTime stays null unless this is a read-only data grid.
		if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
			dbSyncStartTime = new Long(syncStartTime);
		}
		int status = 0;
		try {
			synchronize(isMaterialize, isSyncLockNeeded, allowToIncreaseCoreThread, isSchedulerSync, clusterIp, acquiredBy, dependingTablesList, dbSyncStartTime, isDefaultCustomerSchedulerSync);
			if (isExceptionCaughtWhileDBSync || isDefaultCustomerSchedulerSync)	{
				status = 0;
			} else	{
				status = 1;
			}
		} finally	{
			long curTime = Long.parseLong(getCurrentTime());
			String updateSql = QueryUtil.getSQLString("InsertIntoColDBSyncStatus", new Object[][] { { "ZUID", zuId }, { "DBID", dbId }, { "INSTANCEID", ChangeDataController.instanceID }, { "STATUS", status }, { "STARTTIME", syncStartTime }, { "ENDTIME", curTime } }, true);
			SQLQueryAPI.executeUpdate(updateSql, adminAdapter);
		}
	}

	/**
	 * Null messages are dropped. Exceptions are logged at SEVERE with their stack trace.
	 */
	private static void log(Object msg) {
		if (msg != null) {
			if (msg instanceof Exception) {
				LOGGER.log(Level.SEVERE, "Exception Caught while sync", (Exception) msg);
			} else {
				LOGGER.log(Level.INFO, msg.toString());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("server.dir","..");
		TemplateAPI.scanAndLoadSQLFiles( new String[]{System.getProperty("server.dir")+"/conf/ZohoDB/CdcQueries.xml"});
		long time = System.currentTimeMillis();
		sync();
		log("The time taken " + (System.currentTimeMillis() - time));
	}

	public long getQueryTableId() {
		return queryTableId;
	}

	public void setQueryTableId(long queryTableId) {
		this.queryTableId = queryTableId;
	}

	public long getZuid() {
		return zuId;
	}

	public long getQueryTableLastDDLModTime() {
		return queryTableLastDDLModTime;
	}

	public void setQueryTableLastDDLModTime(long queryTableLastDDLModTime) {
		this.queryTableLastDDLModTime = queryTableLastDDLModTime;
	}

	public boolean getContinueWhileException() {
		return continueWhileException;
	}

	public void setContinueWhileException(boolean continueWhileException) {
		this.continueWhileException = continueWhileException;
	}

	public void setDMLForcedSyncBool(boolean isDMLForcedSync) {
		this.isDMLForcedSync = isDMLForcedSync;
	}

	/**
	 * With continueWhileException set, the error is logged and the sync goes on. The flag is only
	 * ever set here and never cleared, so one recorded error makes syncDB write status 0.
	 */
	public void logOrThrowException(Exception ex, String logMsg, boolean isExceptionCaught) throws Exception {
		if(continueWhileException) {
			log("Exception caught while doing sync for Scheduler for " +logMsg);
			log(ex);
			if (isExceptionCaught)	{
				isExceptionCaughtWhileDBSync = isExceptionCaught;
			}
		} else {
			throw ex;
		}
	}

	public void setColDBInsertMode() throws Exception {
		final String[] insertModeTypes = new String[]{"DEFAULT", "ROW", "BULK"};
		// colDBInsertMode must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException
		// before either statement runs.
		String query = "SET INSERTMODE "+insertModeTypes[ChangeDataController.colDBInsertMode];
		// The mode is applied to both column store adapters so that transactional and plain
		// statements insert the same way.
		SQLQueryAPI.executeUpdate(query, colStoreTransAdapter);
		SQLQueryAPI.executeUpdate(query, colStoreAdapter);
	}

	public boolean isSyncLockRemoved() {
		return isSyncLockRemoved;
	}

	/**
	 * A read-write grid uses its own row store adapter. Any other grid uses the adapter of the
	 * other grid.
	 */
	public ReUseRptSlaveAdapter getRWUserRowStoreAdapter() {
		if(DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
			return rowStoreUserAdapter;
		}
		return rowStoreUserAdapterOtherGrid;
	}

	String pregenSyncClusterID = null;
	public void setPregenSyncReq(String pregenSyncClusterID) {
		this.pregenSyncClusterID = pregenSyncClusterID;
	}

	public boolean isPregenSyncReq() {		
		// A pregen sync is requested exactly when a cluster id has been set.
		return pregenSyncClusterID != null;
	}	

	public void addToCacheGenQueue(Long tableId)	{
		List<Long> tableIds = new ArrayList<Long>();
		tableIds.add(tableId);
		addToCacheGenQueue(tableIds);
	}

	public void addToCacheGenQueue(List<Long> tableIds)	{
		// Defaults to enabled. Any value other than "true" (case-insensitive) turns queueing off.
		if (Boolean.parseBoolean(System.getProperty("coldb.cachegen.queue.add", "true")))	{
			RedisQueryAPI.addToCacheGenQueue(tableIds, pregenSyncClusterID, dbId);
		}
	}
}
