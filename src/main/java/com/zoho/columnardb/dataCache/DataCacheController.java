/*
 * Serves data-cache requests on a node flagged as a data-cache engine. An HTTP GET either fills a
 * cache table from a stored SELECT query or drops that table, and the creation workers call the
 * same static populate and delete methods directly. Population fetches the converted SQL by key
 * through RedisQueryAPI and rewrites backslash escapes for two of the DB types. It then hands the
 * SQL to TableDataCachePopulator for the table "T_" plus the cache key, and logs timing and row
 * counts as bucketed custom fields. Deletion drops that same "T_" table, so the two paths must
 * keep the prefix in step.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.TableDataCachePopulator;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCacheController extends HttpServlet implements DataCacheConstants {
	
	private static final Logger LOGGER = Logger.getLogger(DataCacheController.class.getName());
	
	/**
	 * Indexed directly by the numeric DB type, so a type outside 0 to 3 throws wherever this array
	 * is read.
	 */
	public static final String[] DBTYPES = new String[] {"MySQL","Vectorwise","CStore","Postgres"};

	/**
	 * Custom fields are set on the thread-local log client just before the single INFO line. They
	 * are cleared in finally so they never stay on later log lines of the same worker thread. Any
	 * failure here is only logged and never reaches the caller.
	 */
	static void logCustomFields(long timeTaken, boolean status, String dbId, String cacheKey, int dbType, String job, String failureReason, long rowCount) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("_c_time_taken", timeTaken);
			map.put("_c_cache_status", String.valueOf(status));
			map.put("_c_dbid", dbId);
			map.put("_c_cache_key", cacheKey);
			map.put("_c_source_type", DBTYPES[dbType]);
			map.put("_c_row_count", rowCount);
			map.put("_c_row_count_group", getRowCountGroup(rowCount));
			map.put("_c_time_taken_group", getTimeTakenGroup(timeTaken));
			map.put("_c_failure_reason", failureReason);

			LogClientThreadLocal.setCustomFields(map);

			LOGGER.log(Level.INFO, "DC for Job : {0} Time taken : {1} status : {2}", new Object[] {job, timeTaken, String.valueOf(status)});
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying logCustomFields for DC schedule request ", e);
		} 
		finally {
			LogClientThreadLocal.clearCustomFields();
		}
	}
	/**
	 * Buckets are upper-inclusive milliseconds, checked smallest first: 5,000 gives "5s", 7,000
	 * gives "10s" and 45,000 gives "50s", while anything above 600,000 falls through to ">10m".
	 */
	static String getTimeTakenGroup(long timeTaken) {
		if(timeTaken <= 5*1000) {
			return "5s";
			
		}
		else if(timeTaken <= 10*1000) {
			return "10s";
		}
		else if(timeTaken <= 20*1000) {
			return "20s";
		}
		else if(timeTaken <= 30*1000) {
			return "30s";
		}
		else if(timeTaken <= 40*1000) {
			return "40s";
		}
		else if(timeTaken <= 50*1000) {
			return "50s";
		}
		else if(timeTaken <= 60*1000) {
			return "1m";
		}
		else if(timeTaken <= 2*60*1000) {
			return "2m";
		}
		else if(timeTaken <= 3*60*1000) {
			return "3m";
		}
		else if(timeTaken <= 4*60*1000) {
			return "4m";
		}
		else if(timeTaken <= 5*60*1000) {
			return "5m";
		}
		else if(timeTaken <= 10*60*1000) {
			return "10m";
		}
		return ">10m";
	}

	/**
	 * Uses the same upper-inclusive scheme for rows: 500 gives "0.5K", 60,000 gives "1L", and
	 * 1,000,001 or more gives ">1M".
	 */
	static String getRowCountGroup(long rowCount) {
		if(rowCount <= 500) {
			return "0.5K";
		}
		else if(rowCount <= 1000) {
			return "1K";
		}
		else if(rowCount <= 2500) {
			return "2.5K";
		}
		else if(rowCount <= 5000) {
			return "5K";
		}
		else if(rowCount <= 10000) {
			return "10K";
		}
		else if(rowCount <= 25000) {
			return "25K";
		}
		else if(rowCount <= 50000) {
			return "50K";
		}
		else if(rowCount <= 100000) {
			return "1L";
		}
		else if(rowCount <= 250000) {
			return "2.5L";
		}
		else if(rowCount <= 500000) {
			return "5L";
		}
		else if(rowCount <= 750000) {
			return "7.5L";
		}
		else if(rowCount <= 1000000) {
			return "1M";
		}
		return ">1M";
		
	}
	
	
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
	 	// Refuses the request outright on other nodes, before any parameter is read or anything is
	 	// written.
	 	if(!ChangeDataController.isDataCacheEngine) {
	 		throw new RuntimeException("It is not a data cache node. Please check the configured controller values");
	 	}
		
		String action = request.getParameter("ACTION"); 
		// Missing numeric ids default to -1, and a missing DBTYPE defaults to 0. These values feed
		// only logging and the custom fields, because the populate and delete paths reread the raw
		// parameters.
		long dbId = request.getParameter("DBID") != null ? Long.parseLong(request.getParameter("DBID")) : -1;
		long zuId = request.getParameter("ZUID") != null ? Long.parseLong(request.getParameter("ZUID")) : -1;
		long zsoId = request.getParameter("ZSOID") != null ? Long.parseLong(request.getParameter("ZSOID")) : -1;
		String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID"): "-1";
		int dbType = request.getParameter("DBTYPE") != null ? Integer.parseInt(request.getParameter("DBTYPE")) : 0;
	
		LogClientThreadLocal.setUserInfo(vwReqId, zuId);
		LogClientThreadLocal.setZOID(""+zsoId);
		PrintWriter out = response.getWriter();
		String result = "FAILURE";
		try {
			// POPULATE is matched in any case but DELETE only exactly. Any other action leaves the
			// result at FAILURE and still records the custom fields.
			if(action.equalsIgnoreCase("POPULATE")) {
				boolean status = populateDataCache(request);
				result = status ? "SUCCESS": "FAILURE";
			}
			else if(action.equals("DELETE")) {
				deleteDataCache(request);
				result = "SUCCESS";
			}
			
			Map<String, Object> customFields = new HashMap<String, Object>();
			customFields.put("_c_cache_status", result);
			customFields.put("_c_sync_status", result.equals("SUCCESS") ? 200 : 500);
			customFields.put("_c_cache_key", String.valueOf(request.getParameter("CACHEKEY")));
			customFields.put("_c_source_type", DBTYPES[dbType]);
			
			// Kept as a request attribute, unlike logCustomFields, which puts its map on
			// LogClientThreadLocal.
			request.setAttribute("_custom_fields", customFields);
			
		} 
		catch (Exception e) {
			// On any exception the response carries the exception message instead of SUCCESS or
			// FAILURE, so callers must treat any other text after the prefix as an error.
			result = e.getMessage();
			LOGGER.log(Level.SEVERE, "Exception in Data cache controller ", e);
		}
		// Written on every path, so the caller always gets exactly one line with the
		// DATA_CACHE_OUTPUT: prefix.
		out.write("DATA_CACHE_OUTPUT:"+result);
		LOGGER.log(Level.INFO, "DataCacheController - Action : {0} Status : {1} ZSOID : {2} ZUID : {3} DBID : {4} VWREQID : {5}", new Object[] {action, result, zsoId, zuId, dbId, vwReqId});
	}

	/**
	 * Unlike doGet, this requires DBTYPE, and Integer.parseInt throws when it is absent. ZUID is
	 * passed on as text and parsed by the overload. The job label is fixed because an HTTP request
	 * carries no queued job.
	 */
	public static boolean populateDataCache(HttpServletRequest request) throws Exception {
		String zsoId = request.getParameter("ZSOID");
		
		String cacheKey = request.getParameter("CACHEKEY");
		String sqlKey = request.getParameter("SELQUERYKEY");
		int dbType = Integer.parseInt(request.getParameter("DBTYPE"));
		String hostDBIP = request.getParameter("HOSTDBIP");
		String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID") : "-1";
		return populateDataCache(zsoId, request.getParameter("ZUID"), request.getParameter("DBID"), dbType, hostDBIP, cacheKey, sqlKey, vwReqId, "DUMMY JOB");
	}
	
	/**
	 * Shared by all creation worker threads, so it is only advanced inside the synchronized
	 * getter. It starts at zero per JVM, giving DC_0, DC_1 and so on.
	 */
	static long dcReqID = 0;
	public static synchronized String  getDCReqID() {
		return "DC_"+dcReqID++;
	}
	public static boolean populateDataCache(String zsoId, String zuId, String dbId, int dbType, String hostDBIP, String cacheKey, String sqlKey, String vwReqId, String job) throws Exception {
		// The measured time covers the query lookup, the escape rewriting and the table
		// population. ZUID must be numeric below, or Long.parseLong throws before any work starts.
		long startTime = System.currentTimeMillis();
		LogClientThreadLocal.setUserInfo(vwReqId, Long.parseLong(zuId));
		LogClientThreadLocal.setZOID(""+zsoId);
		String selQuery = replaceEscapedBackSlash(RedisQueryAPI.getConvertedSQLQueryForDC(sqlKey), dbType);
		// The populator receives the thread's current log request ID, which in the creation
		// workers is the DC_ id set just before the call.
		TableDataCachePopulator tdcPopulator = new TableDataCachePopulator(zsoId, "T_"+cacheKey, selQuery, hostDBIP, dbType, LogClientThreadLocal.getRequestID(), true);
		tdcPopulator.setDBID(dbId);
		tdcPopulator.setZUID(zuId);
		boolean status = tdcPopulator.populateDataCache();
		long timeTaken = System.currentTimeMillis() - startTime;
		logCustomFields(timeTaken, status, dbId, cacheKey, dbType, job, tdcPopulator.getFailureReason(), tdcPopulator.getRowsPopulated());
		return status;
	}
	
	/**
	 * Rewrites only for the QUERYDB_VW and QUERYDB_CSTORE types. Each system property defaults to
	 * "0", which applies its rewrite to both types, while a value equal to the dialect number
	 * limits it to that one. In each group the doubled form is tried first, and the single form
	 * only when the doubled one is absent.
	 */
	private static String replaceEscapedBackSlash(String sql, int dbType) {
		if(dbType == SyncConstants.QUERYDB_VW || dbType == SyncConstants.QUERYDB_CSTORE) {
			int dialect = dbType == SyncConstants.QUERYDB_VW ? 13 : 4; // Vectorwise uses dialect 13, CStore dialect 4
			try {
				String underscoreRemoval = System.getProperty("coldb.sql.remove.backslash.underscore", "0");
				String quoteRemoval = System.getProperty("coldb.sql.remove.backslash.quote", "0");
				String slashRemoval = System.getProperty("coldb.sql.remove.backslash", "0");
				if(underscoreRemoval.equals("0") || underscoreRemoval.equals(String.valueOf(dialect))) {
					// Two backslashes before an underscore become one. When there are none, a lone
					// backslash before an underscore is dropped, so a\_b becomes a_b.
					if(sql.matches("(.*)\\\\\\\\_(.*)")) {
						sql = sql.replaceAll("\\\\\\\\_", "\\\\_");	
					}
					else if(sql.matches("(.*)\\\\_(.*)")) {
						sql = sql.replaceAll("\\\\_", "_");	
					}
				}
				if(quoteRemoval.equals("0") || quoteRemoval.equals(String.valueOf(dialect))) {
					// Double quotes follow the same rule: two backslashes before a quote become
					// one, otherwise a lone backslash before a quote is removed.
					if(sql.matches("(.*)\\\\\\\\\"(.*)")) {
						sql = sql.replaceAll("\\\\\\\\\"", "\\\\\"");	
					}
					else if(sql.matches("(.*)\\\\\"(.*)")) {
						sql = sql.replaceAll("\\\\\"", "\"");	
					}
				}
				if(slashRemoval.equals("0") || slashRemoval.equals(String.valueOf(dialect))) {
					// Runs last. Four backslashes in a row collapse to one; otherwise each pair of
					// backslashes becomes one.
					if(sql.matches("(.*)\\\\\\\\\\\\\\\\(.*)")) {
						sql = sql.replaceAll("\\\\\\\\\\\\\\\\", "\\\\");	
					}
					else if(sql.matches("(.*)\\\\\\\\(.*)")) {
						sql = sql.replaceAll("\\\\\\\\", "\\\\");	
					}
				}
			}
			catch (Exception e) {
				// On failure the text is returned with whatever rewrites had already been applied.
				LOGGER.log(Level.SEVERE, "Exception while replacing backslash for SQL", e);
			}
		}
		return sql;
	}
	public static void deleteDataCache(HttpServletRequest request) throws Exception {
		String cacheKey = request.getParameter("CACHEKEY");
		deleteDataCache(cacheKey, request.getParameter("DBID"));
	}
	/**
	 * Only the cache key picks the table; the DB ID appears only in the log line.
	 */
	public static void deleteDataCache(String cacheKey, String dbId) throws Exception {
		TableDataCachePopulator.dropCacheTable("T_"+cacheKey);
		LOGGER.log(Level.INFO, "DC table : {0} Dropped for the DBID : {1}", new Object[] {cacheKey, dbId});
	}
}
