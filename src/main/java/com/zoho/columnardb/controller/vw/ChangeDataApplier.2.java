package com.zoho.columnardb.controller.vw;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.QTRefreshSkipException;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

	private ReUseRptSlaveAdapter rowStoreUserAdapter;
	private ReUseRptSlaveAdapter colStoreAdapter;
	private ReUseRptSlaveAdapter  adminAdapter;
	private long zuId;
	private long dbId;
	private long queryTableId;
	private boolean isDMLForcedSync = false;
	private static Map<Long, RunImpl> runImplMap = new HashMap<>();
	private static Map<String, String> convQueryMap = new HashMap<>();
	private static long queryCacheBuildTime = System.currentTimeMillis(); // the converted query cache is cleared once it is older than six hours

	public void syncQueryTable(SyncTableObject qryObj, boolean isDDL, boolean isMaterialize, Map<Long, Long> qryIdsLastSyncTimeMap, 
			Map<Long, Integer> queryTableLevelMap, Set<Long> depList, Set<Long> errorWhileSyncingList,Long dbSyncStartTime) throws Exception {
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		long tableId = qryObj.tableId;
		// A query table is skipped when any parent failed, and its own id is added so tables
		// depending on it are skipped too.
		if(isErrorListContainsDependingTablesList(depList,errorWhileSyncingList)){
			errorWhileSyncingList.add(tableId);
			String dependentTableListString = depList != null ? depList.toString() : "is empty"; 
			throw new QTRefreshSkipException("Query Table Is Not Refreshed","Query Table ( "+tableId+" ) is not created due to an exception while syncing its parent table(s) " + dependentTableListString);
		}

		// This value is later parsed with Long.parseLong, so it must stay a numeric millisecond
		// string.
		String syncStartTime = dbSyncStartTime == null ? getCurrentTime() : dbSyncStartTime.toString();
		String syncUpdateTime;
		boolean isKilled = false;
		boolean isQTAutoMaterialization = false; // query table is coming for auto materialization
		boolean isQTAutoMaterializationTimedOut = false; // query table is materialized as view due to query killed
		if (isMaterialize) {
			DBObject dbObject = DBObjectCache.getDBObject(dbId, rowStoreUserAdapter);
			Object[] resultArray = (Object[]) SyncUtil.isQueryTableConfiguredForMateriaization(tableId, dbId, zuId, queryTableLevelMap,  false, dbObject);
			isMaterialize = (Boolean) resultArray[0];

			boolean isLimitClauseQueryTable = (Boolean) resultArray[1];
			int configuredQueryKillTime = (Integer) resultArray[2];

			isQTAutoMaterialization = (Boolean) resultArray[3];
			if (isMaterialize){
				LOGGER.log(Level.INFO, "Materialization enabled for this query table / user / db");
				try {
					isKilled = creatViewAsTable(isDDL, isLimitClauseQueryTable, tableId, configuredQueryKillTime, depList, rowStoreUserAdapter, colStoreAdapter);
				} catch (Exception e) {
					// Only a killed query without a limit clause falls back to a view; any other
					// failure propagates.
					if (e instanceof QueryKilledException && !isLimitClauseQueryTable) {
						isQTAutoMaterializationTimedOut = true;
						LOGGER.log(Level.INFO, "Exception caught while materializing this query table T_{0}", tableId);
						log(e);
						isKilled =  true;
						LOGGER.log(Level.INFO, "Trying to recreate it as view for this query table T_{0}", tableId);
					} else {
						throw e;
					}
				}
			}
			else{
				LOGGER.log(Level.INFO, "Materialization not enabled for this query table / user / db");
				isMaterialize = false;
			}
		}

		// isDDL set to true if isKilled (Exception) is occured while materializing as Table. 
		if (!isMaterialize || isKilled) {
			LOGGER.log(Level.INFO, "Deleting the View");
			//drop the old view if exist and create new one.
			dropQueryTableView(tableId, colStoreAdapter, isDDL ? isDDL : isKilled);
			creatView(tableId, rowStoreUserAdapter, colStoreAdapter);
		}

		syncUpdateTime = getCurrentTime();

		// The status row is written only after the table or view exists, with the start time
		// shared by the FIFO map, delay checker and Redis.
		String insertString = QueryUtil.getSQLString("InsertOrUpdateColQueryTableSyncStatus", new Object[][] { { "DBID", this.dbId }, { "TABLEID", tableId }, { "INSTANCEID", ChangeDataController.instanceID }, {"START_TIME", syncStartTime}, {"END_TIME", syncUpdateTime} }, true);
		SQLQueryAPI.executeUpdate(insertString, adminAdapter);
		ChangeDataController.putintoFIFOMap(tableId, Long.parseLong(syncStartTime));
		SyncDelayChecker.putintoSyncedMap(zuId,dbId,tableId,Long.parseLong(syncStartTime),this.isDMLForcedSync);
		RedisQueryAPI.updateTableSyncDataToRedis(tableId, true, new String[]{syncStartTime,"1"});
		// Only a timed out auto materialization is recorded as excluded.
		if (isQTAutoMaterialization && isKilled && isQTAutoMaterializationTimedOut && !SyncConfigurationUtil.isQTExcludedForAutoMaterialization(queryTableId,SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet)){
			try {
			insertString = QueryUtil.getSQLString("InsertIntoAutoMaterializationTable", new Object[][] { { "ZUID", this.zuId }, {"TABLEID", tableId } });
			SQLQueryAPI.executeUpdate(insertString, adminAdapter);
			LOGGER.log(Level.INFO, "query table ({0}) excluded for auto materialization", tableId);
			}catch (Exception e) {
				log(e);
			}
			// Added even if the insert failed, so this process does not retry the exclusion.
			SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet.add(tableId);
		}
		if (ChangeDataController.isNewQueryTableMode) {
			// The last sync time map may be null and is updated only for DDL or killed syncs.
			if ((isDDL || isKilled) && qryIdsLastSyncTimeMap != null) {
				qryIdsLastSyncTimeMap.put(tableId, Long.parseLong(syncStartTime));
			}
			if (isMaterialize) {
				String type = "Table";
				// A killed materialization ends up as a view, so it is recorded that way.
				if (isKilled) {
					type = "View";
				}
				ChangeDataController.materializedViewInfoMap.put(tableId, type);
				ChangeDataController.materializedViewInfoMap.put("" + tableId + "_created_time", Long.parseLong(syncStartTime));
			}
		}
		addToCacheGenQueue(tableId);
  }
	
	
 
public static int KillSession(String connectionId, String vwIP)
    {
        int res = 0;
	String dbname = ChangeDataController.isVectorwiseEngine ? "imadb" : "reports";
        Connection con = null;
        CallableStatement cs = null;
        PreparedStatement ps = null;
        try
        {
            con = ChangeDataController.colDBServerIpCred.getConnection(dbname);
	    if(ChangeDataController.isVectorwiseEngine) {
            cs = con.prepareCall("callproc kill_session (?)");
            cs.setString(1, connectionId);
            res = cs.executeUpdate();
	    }else {
		    String query = "select pg_cancel_backend(?), pg_terminate_backend(?)";
		    // An unset property or "1" selects terminate only, "2" selects cancel only, and any
		    // other value runs both.
		    if(System.getProperty("coldb.cstore.query.kill.option", "1").equals("1")) {
			    query =  "select ?, pg_terminate_backend(?)";
		    }else if(System.getProperty("coldb.cstore.query.kill.option", "2").equals("2")) {
			    query =  "select ?, pg_cancel_backend(?)";
		    }
		    ps = con.prepareStatement(query);
		    // connectionId must parse as an int after trimming; otherwise the exception is caught
		    // and 0 is returned.
		    ps.setInt(1,Integer.parseInt(connectionId.trim()));
		    ps.setInt(2,Integer.parseInt(connectionId.trim()));
		    ps.executeQuery();
                LOGGER.log(Level.INFO, "backend id {0} is closed", connectionId);
	         res = 1;
	    }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	finally
        {
            if (cs != null)
	        {
	            try
	            {
	                cs.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
	    if (ps != null)
	        {
	            try
	            {
	                ps.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
	        if (con != null)
	        {
	            try
	            {
	                con.close();
	            }
	            catch (SQLException ex)
	            {
	                Logger.getLogger(ChangeDataApplier.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
        }
     // Returns the procedure's update count for Vectorwise, 1 for other engines, and 0 whenever an
     // exception was caught.
     return res;
    }


	private static synchronized long addRunImplObj(RunImpl obj) throws Exception{
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		long id;
		do {
		// The id is the current time plus 0 to 100 ms of random offset; the loop retries until the
		// key is unused, and the synchronized method keeps check and put together.
		id= System.currentTimeMillis()+Math.round(Math.random() * 100);
		}while (runImplMap.containsKey(id));
		runImplMap.put(id, obj);
		return id;
	}
	
	public static String makeSHA1Hash(String input)throws NoSuchAlgorithmException, UnsupportedEncodingException{
	      MessageDigest md = MessageDigest.getInstance("SHA1");
	      md.reset();
	      byte[] buffer = input.getBytes("UTF-8");
	      md.update(buffer);
	      byte[] digest = md.digest();

	      String hexStr = "";
	      for (int i = 0; i < digest.length; i++) {
		  // Adding 0x100 forces three hex digits so substring(1) keeps two with any leading zero,
		  // for example byte 0x0a gives "10a" and then "0a".
		  hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
	      }
	      return hexStr;
    	}

	public static String getConvertedQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, Adapter colStoreAdapter)
	  throws Exception
	{
		// The key includes the conversion number and the clause flag, so one SQL text converted
		// under different settings gets separate entries.
		String dialectQuery = ChangeDataController.dbConversionNumber + "_" + removeOrderByAndLimitClauses + "_" + sqlQueryString;
	    String sqlKey = null;
	    try {
		    sqlKey = makeSHA1Hash(dialectQuery);
	    } catch (Exception e) {

	    }
	    // The cache is cleared once it is older than six hours, or when the property holds a time
	    // later than the last build; the default "0" never triggers it.
	    if(queryCacheBuildTime < Long.parseLong(System.getProperty("coldb.query.cache.clear.time", "0")) || System.currentTimeMillis() - queryCacheBuildTime > 6 * 60 * 60 * 1000) {
		    convQueryMap.clear();
		    queryCacheBuildTime = System.currentTimeMillis();
	    }
	    // Reads use the cache only when enabled, but results below are stored either way.
	    if ((ChangeDataController.isAppServerCacheEnabledForQuery) && (sqlKey != null) && (convQueryMap.containsKey(sqlKey)))
	    {

	      LOGGER.log(Level.INFO, "Converted Query From Cache {0}", sqlKey);
	      return (String)convQueryMap.get(sqlKey);
	    }
	    Object[] convSQSArr = getConvertedSQLQueryStringAndStatement(sqlQueryString, removeOrderByAndLimitClauses);

	    String createTableString = convSQSArr[0].toString();
	    if(ChangeDataController.isPostgresEngine) {
	    	   convSQSArr = handleCaseDataTypeMismatchForPostgres(convSQSArr,colStoreAdapter);
	    	   createTableString = handleUnionQueriesForPostgres(convSQSArr,colStoreAdapter);
	    }
	    // A failed hash leaves sqlKey null, and such results are never cached.
	    if ((sqlKey != null) && (createTableString != null)) {
	      convQueryMap.put(sqlKey, createTableString);
	    }
	    return createTableString;
	}

	public static Object[] getConvertedSQLQueryStringAndStatement(String sqlQueryString, boolean removeOrderByAndLimitClauses) throws Exception {
		// With a Postgres build and engine, the SQL is returned unconverted with null in the other
		// two slots.
		if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine)
		    return new Object[]{sqlQueryString, null, null};
		  else
		    return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses);
	}

	private static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses) throws Exception {
		return getConvertedSQLQuery(sqlQueryString, removeOrderByAndLimitClauses, ChangeDataController.dbConversionNumber);
	}

	public static Object[] getConvertedSQLQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, int dialectToConvert)  throws Exception{
		ConvertingQuery conversion = new ConvertingQuery(sqlQueryString, removeOrderByAndLimitClauses, dialectToConvert);
		Thread t = null;
		synchronized (conversion) {
			t = new Thread(conversion);
			t.start();
			// The timeout is in seconds here, for example 30 gives 30000 ms, unlike the
			// minute-based query kill time.
			conversion.wait(ChangeDataController.queryConversionKillTimeInSec * 1000);
		}
		// On timeout the conversion thread is interrupted and joined before the exception, so it
		// is finished once the caller sees the failure.
		if (0 == conversion.getState()) {
			t.interrupt();
			t.join();
			throw new QueryConversionException("SwisSQLAPI conversion Query Killed (Timeout : " + ChangeDataController.queryConversionKillTimeInSec + ")", "Killed Query is " + conversion.queryStringToConvert);
		} else if (2 == conversion.getState()){
			throw new QueryParseException("SwisSQLAPI conversion Query Parsing Failed For query :: " + conversion.queryStringToConvert, conversion.thrownEx);
		} else {
			Object[] convQueryArr = conversion.convSQSArr;
			return convQueryArr;
		}
	}

	public static String getConvertedSQLQuery(String sqlQueryString) throws Exception {
	  if (ChangeDataController.isPostgresBuild && ChangeDataController.isPostgresEngine) {
	    return sqlQueryString;
	  }
	  String dialectQuery = ChangeDataController.dbConversionNumber + "_" + sqlQueryString;
	  String sqlKey = null;
	  String convQuery = null;
	  try {
	    sqlKey = makeSHA1Hash(dialectQuery);
	    convQuery = RedisQueryAPI.getConvertedSQLQuery(sqlKey);
	    LOGGER.log(Level.INFO, "converted SQL Query from Redis is : {0} ", (convQuery != null));
	  } catch (Exception e) {
	    LOGGER.log(Level.SEVERE, "exception while getting converted query from redis", e);
	  }
	  // A Redis miss or a Redis error both lead to a fresh conversion, which is then written back.
	  if(convQuery == null) {
		  convQuery = getConvertedSQLQueryStringAndStatement(sqlQueryString, false)[0].toString();
		  RedisQueryAPI.updateConvertedSQLQueryToRedis(sqlKey, convQuery);
	  }
	  return convQuery;
	}
	
	public static ResultSetMetaData getResultSetMetaData(String queryTableConvertedQuery, int queryKillTime, Adapter adapter) throws Exception {
		RunImpl rImpl = new RunImpl(-1, queryTableConvertedQuery, "", "", adapter, null,  true); 
		Object resultMeta = executeQueryWithThreadKillOpt(rImpl,true, queryKillTime);
		return resultMeta == null ? null : (ResultSetMetaData)resultMeta;
  }

	public static boolean executeForSameThreadKillOpt(long tableId, String sql ,String deleteSql, String combineSql, 
													  int queryKillTime, Adapter adapter, Adapter transactionalAdapterForQT) throws Exception {
		RunImpl rImpl = new RunImpl(tableId, sql, deleteSql, combineSql, adapter, transactionalAdapterForQT, false);
		Object booleanResult = executeQueryWithThreadKillOpt(rImpl, false, queryKillTime);
		return booleanResult == null ? false : (Boolean)booleanResult;
	}

	private static Object executeQueryWithThreadKillOpt(RunImpl rImpl, boolean isResultSetMetaDataQuery, int queryKillTime) throws Exception {
		long id = addRunImplObj(rImpl);
		Object resultObject = null;
		try {
			synchronized (rImpl){
				Thread t = new Thread(rImpl);
				t.start();
				// Waits up to queryKillTime minutes, for example 5 gives 300000 ms; the wait can
				// also end early on a notify, so the state is checked afterwards rather than
				// assumed.
				rImpl.wait(queryKillTime * 60 * 1000); //converting into milliseconds
			}
			// State 0 means the worker has not reported a result, so its backend session is killed
			// before QueryKilledException is raised.
			if(0==rImpl.state){
				KillSession(rImpl.connectionId, ChangeDataController.colDBServerIpCred.ipAddr);
				throw new QueryKilledException("Materialization Query Killed ( Timed Out : " + queryKillTime + ")", "Killed Query is " + getMaskedSQLForLogging(rImpl.sql) );
			}
			if (2 == rImpl.state) {
				// Rethrows the worker's failure with its own type; a Throwable that is neither
				// Exception nor Error is wrapped.
				if (rImpl.thrownEx instanceof Exception) {
					throw (Exception) (rImpl.thrownEx);
				} else if (rImpl.thrownEx instanceof Error) {
					throw (Error) (rImpl.thrownEx);
				} else {
					throw new RuntimeException(rImpl.thrownEx);
				}
			}
			if(isResultSetMetaDataQuery) {
				resultObject = rImpl.metaDataResult;
			}else {
				resultObject = false;
			}

		} finally {
			// Removed in finally so a timed out or failed query does not stay registered.
			runImplMap.remove(id);
		}
		return resultObject;
	}

	public static void cleanAllRunImplObj(){
		Iterator<Long> itr = runImplMap.keySet().iterator();
		while(itr.hasNext()){
			RunImpl runImpl = runImplMap.get(itr.next());
			if(runImpl!=null)
			{
				synchronized (runImpl){
					// Wakes every waiting executor at once; each one then sees whatever state its
					// worker has reached, and a worker still at 0 gets its session killed.
					runImpl.notifyAll();
				}
			}
		}
	}
	
}
