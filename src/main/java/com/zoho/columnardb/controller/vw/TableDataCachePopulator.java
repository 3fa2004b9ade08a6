/*
 * Refreshes one data-cache table in the column store from a host DB query, reporting success as a
 * boolean and keeping the error text. populateDataCache opens an adapter to the host and, through
 * createCacheTableIfNeeded, makes sure the table matches the query's current structure. It then
 * loads the rows by one of two routes. PostgreSQL-family hosts go through loadThroughFile: a COPY
 * into a local file that ParallelFastLoader truncates and loads. Other hosts run the select
 * through SQLQueryAPI, which calls back handleResult; that method truncates and batch-inserts
 * inside one column-store transaction. dbId and zuId must be set before populating, because the
 * Redis structure key and the log lines use them.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.framework.VWServerIpCred;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.util.TableStatsGenerationScheduler;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.controller.vw.load.ParallelLoader;
import com.zoho.columnardb.dataCache.DataCacheController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills one data-cache table (T_<cachekey>) in the column store with the result of a select on
 * the host DB. The table is created from the result's metadata, and created again only when that
 * structure changes (its hash is kept in Redis per DB and cache key). Every populate replaces the
 * rows in one column-store transaction (truncate and load), so readers see the old rows until
 * the new ones are committed. PostgreSQL-family hosts are exported with COPY into a file on this
 * host that ParallelFastLoader loads; MySQL and Vectorwise hosts are read over JDBC and
 * batch-inserted with ParallelLoader.
 * dbType as in DataCacheController.DBTYPES: 0 MySQL, 1 Vectorwise, 2 CStore, 3 Postgres.
 */
public class TableDataCachePopulator implements SQLQueryAPI.ResultSetHandler {

	private static final Logger LOGGER = Logger.getLogger(TableDataCachePopulator.class.getName());

	private final String zsoId;
	private final String tableName;
	private final String selectQuery;
	private final String hostDBIP;
	private final int dbType;
	private final String requestId;
	private final boolean isPrepareStmtAllowed;
	/**
	 * Part of the Redis key that holds the table's structure hash, so setDBID must be called
	 * before populateDataCache.
	 */
	private String dbId;
	private String zuId;
	/**
	 * Holds the message of the exception that ended the last populate; it stays null after a
	 * success and may be null if the exception had no message.
	 */
	private String failureReason;
	/**
	 * Rows loaded by the last successful populate: the COPY count on the file route, or
	 * ParallelLoader's count on the JDBC route.
	 */
	private long rowsPopulated = 0;

	/**
	 * isPrepareStmtAllowed: the table structure is read from a prepared statement's metadata
	 * rather than by running the query (SyncMetaDataCreator.getColStoreCacheCreateTableStr).
	 */
	public TableDataCachePopulator(String zsoId, String tableName, String selectQuery, String hostDBIP, int dbType, String requestId, boolean isPrepareStmtAllowed) {
		this.zsoId = zsoId;
		this.tableName = tableName;
		this.selectQuery = selectQuery;
		this.hostDBIP = hostDBIP;
		this.dbType = dbType;
		this.requestId = requestId;
		this.isPrepareStmtAllowed = isPrepareStmtAllowed;
	}

	/**
	 * Returns false and keeps the reason (getFailureReason) when any step fails.
	 */
	public boolean populateDataCache() {
		long time = System.currentTimeMillis();
		// Passed to the loader as its thread id, which it uses alongside the table name for its
		// work.
		String currentThreadId = "" + Thread.currentThread().getId();
		ReUseRowStoreAdapter hostAdapter = null;
		try {
			hostAdapter = new ReUseRowStoreAdapter(getHostCredential());
			// Runs before loading so that the insert or file load always targets a table shaped
			// like the current result.
			createCacheTableIfNeeded(hostAdapter);
			ParallelFastLoader loader = new ParallelFastLoader();
			loader.setTableName(tableName);
			loader.setThreadId(currentThreadId);
			// Truncate-and-load inside a transaction replaces the old rows only when the load
			// commits.
			loader.setTruncateAndLoad(true);
			loader.setTransactionNeeded(true);
			if (isPostgresHost()) {
				loader.setFileGeneratedFromPostgresFlag(true);
				rowsPopulated = loadThroughFile(hostAdapter, loader);
			} else {
				// The loader is passed as callback data, so handleResult receives it and returns
				// the Integer row count used here.
				Integer rows = (Integer) SQLQueryAPI.executeQuery(selectQuery, this, loader, hostAdapter);
				rowsPopulated = rows.longValue();
			}
			// Registered only after a successful load; a failed populate skips this step.
			TableStatsGenerationScheduler.addToCacheTableStatsGenerationList(tableName);
			LOGGER.log(Level.INFO, "DC table {0} populated with {1} rows from {2} host {3} for DBID {4} ZUID {5} request {6} in {7} ms", new Object[]{tableName, rowsPopulated, DataCacheController.DBTYPES[dbType], hostDBIP, dbId, zuId, requestId, System.currentTimeMillis() - time});
			return true;
		} catch (Exception e) {
			failureReason = e.getMessage();
			LOGGER.log(Level.SEVERE, "DC table " + tableName + " population failed for DBID " + dbId + " ZSOID " + zsoId + " request " + requestId, e);
			return false;
		} finally {
			// The adapter stays null when building the credential or the adapter throws, and then
			// there is no connection to close.
			if (hostAdapter != null) {
				hostAdapter.closeReUsedCon();
			}
		}
	}

	/**
	 * Row-store types use the customer's row-store credentials; column-store types reach the
	 * column store at hostDBIP with this controller's grid credentials.
	 */
	private DBServerIpCred getHostCredential() throws Exception {
		if (dbType == SyncConstants.QUERYDB_VW) {
			return new VWServerIpCred(hostDBIP, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBDatabase);
		} else if (dbType == SyncConstants.QUERYDB_CSTORE) {
			return new CStoreServerIpCred(hostDBIP, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBDatabase);
		}
		// zsoId must be numeric; otherwise Long.parseLong throws, and populateDataCache reports
		// that as a failure.
		return RowStoreUtil.getUserCredentials(Long.parseLong(zsoId));
	}

	private boolean isPostgresHost() {
		return dbType == SyncConstants.QUERYDB_CSTORE || dbType == SyncConstants.QUERYDB_POSTGRES;
	}

	/**
	 * Drops and creates the table when it is missing or its structure hash differs from the one
	 * stored for this DB and cache key.
	 */
	private void createCacheTableIfNeeded(Adapter hostAdapter) throws Exception {
		// Rebuilt on every populate from the host's view of selectQuery, so a change in the host
		// columns shows up here.
		String createTableString = SyncMetaDataCreator.getColStoreCacheCreateTableStr(tableName, selectQuery, hostAdapter, isPrepareStmtAllowed);
		String cacheKey = tableName.substring("T_".length());
		// A SHA-1 of the full create statement, so any change in a column name or type gives a
		// different key.
		String createTableKey = ChangeDataApplier.makeSHA1Hash(createTableString);
		// When the hash differs, the table-exists check is skipped because the table is rebuilt
		// anyway.
		if (!createTableKey.equals(RedisQueryAPI.getDCCreateTableKeyForDCKey(dbId, cacheKey)) || !SyncUtil.isTableExists(tableName)) {
			dropCacheTable(tableName);
			SyncMetaDataCreator.createColStoreCacheTable(tableName, createTableString);
			// Stored only after the create succeeds, so a failed create leaves the old hash and
			// forces a rebuild next time.
			RedisQueryAPI.setDCCreateTableKeyForDCKey(dbId, cacheKey, createTableKey);
		}
	}

	/**
	 * PostgreSQL hosts stream the result into the loader's file on this host (COPY TO STDOUT),
	 * which the loader truncates and loads as a single batch.
	 */
	private long loadThroughFile(ReUseRowStoreAdapter hostAdapter, ParallelFastLoader loader) throws Exception {
		// The whole result goes into the file of batch 0, the only batch on this route.
		String fileName = loader.getFileName(0);
		String query = QueryUtil.getSQLString("SelectIntoOutFile_WithEscaping", new Object[][]{{"QUERYSTRING", selectQuery}, {"FILENAME", fileName}});
		long rows = OnPremiseRowStoreFetcherAndLoader.copyOut(hostAdapter.getConnection(), fileName, query);
		try {
			// Hands batch 0 to the loader as the last batch, and the loader truncates and loads
			// it. If this fails, the one generated file (count 1) is removed before the error is
			// rethrown.
			loader.addLastProduce(0);
		} catch (Exception e) {
			loader.removeFailedSyncFiles(1);
			throw e;
		}
		return rows;
	}

	/**
	 * JDBC path for MySQL and Vectorwise hosts: truncate, then batch-insert the host rows, in one
	 * column-store transaction. callBackData is the loader that owns the truncate.
	 */
	@Override
	public Object handleResult(final ResultSet rs, Object callBackData) throws Exception {
		final ParallelFastLoader loader = (ParallelFastLoader) callBackData;
		// Example: with 3 result columns the statement becomes "insert into T_x values (?,?,?)".
		final int colCount = rs.getMetaData().getColumnCount();
		final String insertQuery = "insert into " + tableName + " values (" + String.join(",", Collections.nCopies(colCount, "?")) + ")";
		return ColStoreTransHandler.INST.invokeInTransaction(new Task() {
			@Override
			public Object execute(Object taskData) throws Exception {
				// EXISTING_OR_CREATE_TXN joins the transaction that invokeInTransaction opened, so
				// the truncate and the inserts commit or roll back together.
				Adapter colStoreTransAdapter = new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN);
				// Truncates before checking for rows, so an empty host result leaves the cache
				// table empty rather than holding stale rows.
				loader.truncateTableIfCacheEngine(colStoreTransAdapter);
				// Moves the cursor onto the first row, which ParallelLoader expects; with no rows
				// it returns 0 and inserts nothing.
				if (!rs.next()) {
					return 0;
				}
				PreparedStatement pstmt = colStoreTransAdapter.getConnection().prepareStatement(insertQuery);
				try {
					ParallelLoader pl = new ParallelLoader(pstmt, rs, colCount);
					pl.setThreadId("" + Thread.currentThread().getId());
					return pl.batchUpdate();
				} finally {
					// The statement is closed even when batchUpdate throws; the exception still
					// propagates and fails the transaction.
					pstmt.close();
				}
			}
		}, null);
	}

	/**
	 * Drops the cache table if it exists and takes it off the stats list.
	 */
	public static void dropCacheTable(String tableName) throws Exception {
		// On the PostgreSQL engine the cache tables are foreign tables, so a different drop query
		// is used.
		String queryName = ChangeDataController.isPostgresEngine ? "DropForeignTable" : "DropTable";
		SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}}), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		// Also called from createCacheTableIfNeeded before a rebuild; in that case
		// populateDataCache adds the table back to the list after loading.
		TableStatsGenerationScheduler.removeCacheTableFromStatsGenerationList(tableName);
	}

	public void setDBID(String dbId) {
		this.dbId = dbId;
	}

	public void setZUID(String zuId) {
		this.zuId = zuId;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public long getRowsPopulated() {
		return rowsPopulated;
	}

}
