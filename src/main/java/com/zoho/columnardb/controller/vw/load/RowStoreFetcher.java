/*
 * Reads a row-store query in id-ordered slices, writes each slice to a numbered file under
 * sourceFileDir, and hands the file number to a ParallelConsumer to load on its own thread. start
 * drives the loop. produce first finds the lowest id; each call then looks up the id limitSize
 * rows further on, writes the half-open range between the two ids, and returns the batch number.
 */
package com.zoho.columnardb.controller.vw.load;

import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class RowStoreFetcher {

	public static final Logger LOGGER = Logger.getLogger(RowStoreFetcher.class.getName());

	Connection connection = null;
	Statement statement = null;
	String queryStr = null;
	ReUseRptSlaveAdapter rowStoreUserAdapter;
	/**
	 * 0 means the first id has not been looked up yet; null means the last, open-ended range has
	 * been written.
	 */
	Long startId = 0L;
	Long nextId = null;
	/**
	 * Number of the next batch; it names the file and ends as the number of files written.
	 */
	int count = 0;
	long rowsWritten = 0;
	ParallelConsumer consumer;
	int limitSize;
	String defaultColName = "__ZDBID";
	String idQueryStr = null;
	String requestThreadId = "";
	String tableName= "";

	public RowStoreFetcher( String queryStr, String idQueryStr, ParallelConsumer consumer, ReUseRptSlaveAdapter rowStoreUserAdapter, String tableName, int limitSize) {
		this.idQueryStr = idQueryStr;
		this.queryStr = queryStr;
		this.rowStoreUserAdapter = rowStoreUserAdapter;
		log(queryStr);
		// Queries over _dml_cdc tables page by row_id instead of __ZDBID.
		if ( this.queryStr.contains("_dml_cdc")) {
			defaultColName = "row_id";
		}
		log(defaultColName);
		this.consumer = consumer;
		this.limitSize = limitSize;
		this.tableName= tableName;
	}

	public Object produce() throws Exception {
		// A null first id means an empty table, so start sends nothing and only calls finished.
		if (startId.longValue() == 0L) {
			startId = getFirstId();
			if (startId == null) {
				//Empty table
				return null;
			}
		}
		rowsWritten+=writeBatchToFile();
		log(rowsWritten);
		// Returns the number of the batch just written, then advances it.
		return count++;
	}

	public long start() throws Exception {
		Object data = produce();
		// With limitSize 1000 and ids 1 to 2500, batch 0 covers ids from 1 up to 1001 and batch 1
		// covers 1001 up to 2001; both are queued with addNewProduce. Batch 2 finds no next id, so
		// it covers ids from 2001 onward, sets startId to null, and goes through addLastProduce. A
		// table of at most limitSize rows yields a single batch, which the consumer loads on this
		// thread.
		while (data != null) {
			if (isFinished()) {
				log("Row store add last");
				consumer.addLastProduce(data);
				data = null;
			} else {
				log("Row store add new");
				consumer.addNewProduce(data);
				data = produce();
			}
		}
		consumer.finished();
		return rowsWritten;
	}


	public boolean isFinished() {
		return startId == null;
	}

	public long writeBatchToFile() throws Exception {
		nextId = getNextId(startId);
		long rowsRead = writeRange(startId, nextId,count);
		startId=nextId;
		return rowsRead;
	}

	private Long getFirstId() throws Exception {
		return getId("", "limit 1 offset 0");
	}

	private Long getNextId(Long id) throws Exception {
		// Skipping limitSize ids from id onward returns the first id of the next batch, so with
		// unique ids each full range holds limitSize rows.
		return getId("and "+defaultColName+">="+id, "limit 1 offset " + limitSize);
	}

	private Long getId(String whereclause, String limitClause) throws Exception {
		// The added conditions begin with and, so idQueryStr and queryStr must already end in a
		// condition they can extend.
		return (Long) SQLQueryAPI.getFirstValue(idQueryStr+" " + whereclause + "  order by "+defaultColName+" "+limitClause, rowStoreUserAdapter);
	}

	private int writeRange(Long startId, Long endId, int count) throws Exception {
		int rowsRead =0 ;
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		String whereClause = "and "+defaultColName+">="+startId;
		if (endId != null) {
			whereClause +=" and "+defaultColName+"<"+endId;
		}
		String fileName = getFileName(count);
		// Any leftover file with this number is removed first, ignoring failure; MySQL's INTO
		// OUTFILE will not overwrite an existing file.
		consumer.exec(getFileRemovalCommand(fileName),true);
		// Non-Postgres builds have the database write a comma-separated, double-quote-enclosed
		// file; Postgres builds stream a COPY through the JDBC connection into a local file.
		if (!ChangeDataController.isPostgresBuild) {
			rowsRead = SQLQueryAPI.executeSelectIntoOutQuery(queryStr+" " + whereClause +" into outfile '"+fileName+"' FIELDS TERMINATED BY '\\,' ENCLOSED BY '\"' LINES TERMINATED BY '\\n'", rowStoreUserAdapter);
		} else {
			String queryName = "SelectIntoOutFile_WithEscaping";
			String query = QueryUtil.getSQLString(queryName, new Object[][] { {"QUERYSTRING", queryStr +" " +whereClause}, {"FILENAME", fileName}});
			rowsRead = (int) copyOut(rowStoreUserAdapter.getConnection(), fileName,query);
		}
		log(rowsRead);
		return rowsRead;
	}

	/**
	 * The connection must be a PostgreSQL BaseConnection. The writer is closed even when the copy
	 * fails, and the driver's row count is returned.
	 */
	static long copyOut(Connection conn, String fileName, String query) throws Exception {
		FileWriter fw = null;
		long rowCount = 0;
		try {
			CopyManager cm = new CopyManager((BaseConnection) conn);
			fw = new FileWriter(fileName);
			rowCount = cm.copyOut(query, fw);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return rowCount;
	}

	public String getFileRemovalCommand(String fileName) {
		String command = "/usr/bin/python -c \"import os; os.remove('"+fileName+"')\"";
		// Loaders use the OS script's find-and-delete command instead of the Python one.
		if (consumer instanceof ParallelFastLoader) {
			command = ScriptUtil.getOSScript().getFindAndDeleteCommand(fileName);
		}
		return command;
	}

	public String getFileName(int count) {
		String filePrefix = ChangeDataController.useTablenamesInFileFetch ? tableName : requestThreadId;
		return ChangeDataController.sourceFileDir + ChangeDataController.instanceID + "_"  + filePrefix + "_" + count + ".txt";
	}

	public void removeFailedSyncFiles() {
		// count is the number of batches produced, so this reaches every file this fetcher wrote.
		for (int i = 0; i < count; i++) {
			try {
				consumer.exec(getFileRemovalCommand(getFileName(i)), true);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while deleting failed sync files from source directory");
			}
		}
		LOGGER.log(Level.INFO, "Failed Sync files has been removed from source directory :: total files :: {0}",count);
	}

	public static void main(String args[]) throws Exception{
	}
	private static void log(Object msg) {LOGGER.log(Level.INFO, msg.toString());}

	public void setThreadId(String requestThreadId) {
		this.requestThreadId = requestThreadId;
	}

	public String getThreadId() {
		return this.requestThreadId;
	}

}
