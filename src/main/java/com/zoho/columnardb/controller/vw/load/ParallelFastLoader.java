/*
 * Loads numbered batch files into the column store table tableName as the consumer side of
 * ParallelConsumer. Each queued Integer names a file under destinationFileDir; exec loads it by a
 * route picked from ChangeDataController's engine flags and then deletes it. The Postgres engine
 * runs a COPY query, inside a transaction when isTransactionNeeded is set. Other engines, after
 * optional sed rewrites, either run a copy query inside a transaction or run a load script. The
 * setters fix the table, file prefix and load options that exec reads for every batch.
 */
package com.zoho.columnardb.controller.vw.load;

import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class ParallelFastLoader extends ParallelConsumer {

	public static final Logger LOGGER = Logger.getLogger(ParallelFastLoader.class.getName());
	private String tableName;

	/**
	 * Prefixes file names when useTablenamesInFileFetch is off, and is the value getThreadId
	 * reports.
	 */
	private String requestThreadId = "";
	private boolean isLoadWithoutBackSlashEscaping = false;
	private boolean isFileGeneratedFromPostgres = false;
	private boolean isTruncateAndLoad = false;
	private boolean isTransactionNeeded = false;

	public ParallelFastLoader() {
		super("FastLoader");
	}

	public void exec(int count) throws Exception {
		// Fails the batch before any work if a sync queue cleanup is running.
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		if (ChangeDataController.isPostgresEngine) {
			// Tables whose name contains _delete skip removeslash.sh; for the others the script is
			// given the batch file and a TEMP_-prefixed path in destinationFileDir.
			if (!tableName.contains("_delete")) {
				ScriptUtil.executeCommandTask("/bin/sh " + ChangeDataController.scriptDir + "cstorescripts/removeslash.sh  " + getFileName(count)+ "  " + ChangeDataController.destinationFileDir + "TEMP_"+getFileNameWithoutDir(count));
			}
			executeUpdate(count);
		} else {
			log("executing loadscript.sh");
			if (isFileGeneratedFromPostgres) {
				ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSedCommandToReplaceTimezone(getFileNameWithoutDir(count)));
			}
			// Boolean.valueOf is true only for the text true, in any case. With the property
			// unset, cache engines take the copy route.
			if (Boolean.valueOf(System.getProperty("coldb.sync.use.copy.vwload", String.valueOf(ChangeDataController.isDataCacheEngine)))) {
				loadDataViaCopyVWLoad(count);
			} else {
				// On this route truncation runs on its own adapter before the script, outside any
				// transaction.
				truncateTableIfCacheEngine(new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getLoadScriptCommand(tableName, getFileNameWithoutDir(count), isLoadWithoutBackSlashEscaping), true, false);
			}
		}
		log("removing:" + count + ".txt");
		// Reached only after a successful load, so a failed batch keeps its file for
		// removeFailedSyncFiles.
		new File(getFileName(count)).delete();
	}

	public void loadDataViaCopyVWLoad ( int count ) throws Exception {
		ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSedCommandToReplaceInvalidDateTime(tableName,getFileNameWithoutDir(count)),false,false);
		// The escaping flag picks the query variant.
		String queryName = isLoadWithoutBackSlashEscaping ? "VW_COPYFROMFILE_NOESCAPE" : "VW_COPYFROMFILE_ESCAPE";
		String qry = QueryUtil.getSQLString(queryName, new Object[][] { {"TABLENAME", tableName}, {"FILENAME", getFileNameWithoutDir(count)}, {"DIR", ChangeDataController.destinationFileDir}});
		// Truncate and copy both run through one adapter created with EXISTING_OR_CREATE_TXN
		// inside invokeInTransaction; the row count is only logged.
		ColStoreTransHandler.INST.invokeInTransaction(new Task(){
			public Object execute(Object callBackData) throws Exception {
				Adapter colStoreTransAdapter = new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred,TransactionOption.EXISTING_OR_CREATE_TXN);
				truncateTableIfCacheEngine(colStoreTransAdapter);
				int rows = SQLQueryAPI.executeUpdate(qry, colStoreTransAdapter);
				LOGGER.log(Level.INFO, "rows updated via copy vwload :{0}", rows);
				return null;
			}
		},null);
	}

	/**
	 * isTransactionNeeded chooses between a transactional adapter inside invokeInTransaction and a
	 * plain RptSlaveAdapter; either way the work is done by executeUpdate(int, Adapter).
	 */
	public void executeUpdate (int count) throws Exception {
		if (isTransactionNeeded) {
			ColStoreTransHandler.INST.invokeInTransaction(new Task() {
				public Object execute(Object callBackData) throws Exception {
					executeUpdate(count, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred,TransactionOption.EXISTING_OR_CREATE_TXN));
					return null;
				}

			}, null);
		} else {
			executeUpdate(count, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		}
	}

	public void executeUpdate(int count, Adapter colStoreAdapter) throws Exception {
		try {
			String queryName = "CopyFromFile";
			// On-premise builds use the escaping variant of the copy query.
			if (ChangeDataController.isOnPremiseBuild) {
				queryName = "CopyFromFile_WithEscaping";
			}
			// The truncate runs through the same adapter as the copy.
			truncateTableIfCacheEngine(colStoreAdapter);
			// Unlike the copy vwload route, this query is given the full path from getFileName.
			String qry = QueryUtil.getSQLString(queryName, new Object[][] {{"TABLENAME", tableName}, {"FILENAME", getFileName(count)}});
			SQLQueryAPI.executeUpdate(qry, colStoreAdapter);
		} catch (ZDBSQLException e) {
			Throwable cause = e.getCause();
			// SQLSTATE 22P04 is PostgreSQL's bad copy file format. Together with the extra-data
			// message it means the file has more columns than the table, and it is reported as
			// TableStructureModifiedException. Every other error is rethrown unchanged.
			if (cause != null && cause instanceof PSQLException) {
				PSQLException ex = (PSQLException) cause;
				if (ex.getSQLState().equals("22P04") && ex.getMessage() != null && ex.getMessage().contains("ERROR: extra data after last expected column")) {
					throw new TableStructureModifiedException("Table Structure Got Modified Without Proper DDL Meta Update", e);
				}
			}
			throw e;
		}

	}

	/**
	 * Truncates only when truncate-and-load is set and the engine is a cache engine, and only
	 * before the first batch, so that later batches add to it.
	 */
	public void truncateTableIfCacheEngine (Adapter colStoreAdapter) throws Exception {
		// _consume raises writeBatchCount before consume runs, so the first batch sees 1 and
		// truncates, while the second sees 2 and appends.
		if (isTruncateAndLoad && ChangeDataController.isDataCacheEngine && writeBatchCount <= 1) {
			String queryName = ChangeDataController.isPostgresEngine ?  "TruncateTable" : "VWTruncateTable";
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][] { {"TABLENAME", tableName}}), colStoreAdapter);
		}
	}

	public void exec(String cmd) throws Exception {
		exec(cmd, false);
	}

	@Override
	public void exec(String cmd, boolean ignoreException) throws Exception {
		ScriptUtil.executeCommandTask(cmd, false, ignoreException);
	}

	public String getFileName(int count) {
		return ChangeDataController.destinationFileDir + getFileNameWithoutDir(count);
	}

	public String getFileNameWithoutDir(int count) {
		// With useTablenamesInFileFetch on, table orders and batch 3 give the instance ID followed
		// by _orders_3.txt. This is the same name RowStoreFetcher.getFileName writes under
		// sourceFileDir.
		String filePrefix = ChangeDataController.useTablenamesInFileFetch ? tableName : requestThreadId;
		return ChangeDataController.instanceID + "_" + filePrefix + "_" + count + ".txt";
	}

	public void removeFailedSyncFiles(int count) {
		// Covers batches 0 to count - 1; absent files are skipped, and a failure on one file is
		// logged without stopping the loop.
		for (int i = 0; i < count; i++) {
			try {
				File file = new File(getFileName(i));
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception occurred while deleting failed sync files from destination directory");
			}
		}
		LOGGER.log(Level.INFO,"Failed Sync files has been removed from destination directory :: total files :: {0}",count);
	}

	@Override
	public void consume(Object data) throws Exception {
		// Queued items must be Integer batch numbers; anything else fails the cast, and on the
		// loader thread the error ends up in exInLoad.
		exec(((Integer)data).intValue());
	}

	public void setTableName(String tableName) {
		log("Table Name:" + tableName);
		this.tableName = tableName;	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

	/**
	 * Nothing is left to do at the end, since exec loads and deletes each batch on its own.
	 */
	@Override
	public void dataFinished() throws Exception {

	}

	/**
	 * Loads batch 1 of table test on the calling thread, bypassing the queue.
	 */
	public static void main(String[] args) throws Exception {
		ParallelFastLoader pfl = new ParallelFastLoader();
		pfl.setTableName("test");
		pfl.consume(1);
	}

	/**
	 * Used as the file prefix when useTablenamesInFileFetch is off.
	 */
	public void setThreadId(String requestThreadId) {
		this.requestThreadId = requestThreadId;
	}

	@Override
	public String getThreadId() {
		return this.requestThreadId;
	}

	/**
	 * True selects the no-escape copy query and is also passed on to the load script.
	 */
	public void setLoadscriptBoolean( boolean flag ){
		isLoadWithoutBackSlashEscaping = flag;
	}

	public boolean getLoadscriptBoolean () {
		return isLoadWithoutBackSlashEscaping;
	}

	/**
	 * On non-Postgres engines this triggers the sed timezone rewrite of each file.
	 */
	public void setFileGeneratedFromPostgresFlag(boolean isPostgresSource){
		isFileGeneratedFromPostgres = isPostgresSource;
	}

	public boolean isFileGeneratedFromPostgres (){
		return isFileGeneratedFromPostgres;
	}

	/**
	 * exec reads this only on the Postgres engine route.
	 */
	public void setTransactionNeeded(boolean transactionNeeded) {
		isTransactionNeeded = transactionNeeded;
	}

	public void setTruncateAndLoad (boolean isTruncateAndLoad) {
		this.isTruncateAndLoad = isTruncateAndLoad;
	}

}
