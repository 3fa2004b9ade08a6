/*
 * Runs forever on its timer thread, generating table statistics in one of two modes. In data-cache
 * mode it drains a concurrent set of table names that other code adds to and removes from through
 * the static methods, optionally combining each table first on the Vectorwise engine. Otherwise it
 * asks the column store which tables are due for optimization, skips tables that no longer exist
 * or whose lock is unavailable, and deletes each table's pending entry once optimizeTable reports
 * success. A pass sleeps 30 s in cache mode and 60 s in the other mode when it completes normally.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableStatsGenerationScheduler extends TimerTask
{
	private static final Logger LOGGER = Logger.getLogger(TableStatsGenerationScheduler.class.getName());
	
	/**
	 * Backed by a ConcurrentHashMap, so other threads can add or remove names while the scheduler
	 * thread reads it.
	 */
	private static Set<String> optimizeCacheTablesList =  Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

	@Override
	public void run() 
	{
		LOGGER.log(Level.INFO, "Scheduler Optimization Allowed : {0}",ChangeDataController.isOptimizedbAllowed);
		// Each loop re-reads the engine flag and does one pass of the chosen mode; no branch
		// leaves the loop.
		while(true)
		{
			if(ChangeDataController.isDataCacheEngine)
			{
				doCombineAndOptimizeCacheTables();
			}
			else
			{
				optimizeTables();
			}
		}
	}
	public static void addToCacheTableStatsGenerationList(String tableName)
	{
		// Tables are queued only when coldb.cache.table.stats.enable is true (default false);
		// adding a name already queued has no effect.
		if(Boolean.valueOf(System.getProperty("coldb.cache.table.stats.enable", "false")))
		{
			optimizeCacheTablesList.add(tableName);
		}
	}
	public static void removeCacheTableFromStatsGenerationList(String tableName)
	{
		optimizeCacheTablesList.remove(tableName);
	}
	public void doCombineAndOptimizeCacheTables()
	{
		try
		{
			LogClientThreadLocal.setRequestID("STATS_CACHE_" + ChangeDataController.instanceID);
			LogClientThreadLocal.setUserInfo("1",-1l);
			if(!optimizeCacheTablesList.isEmpty())
			{
				// Works on a copy so names added by other threads during this pass do not disturb
				// the iteration.
				Set<String> tablesList = new HashSet<String>();
				tablesList.addAll(optimizeCacheTablesList);
				for(String  tableName : tablesList)
				{
					doCombineTableIfVectorEngine(tableName);
					optimizeTable(tableName);
					// A name is removed only after its combine and optimize calls return. An
					// exception leaves it and the remaining names in the set for the next pass,
					// and skips this pass's sleep.
					optimizeCacheTablesList.remove(tableName);
				}
				tablesList.clear();
			}
			Thread.sleep(30000l);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in Scheduler while optimizing cache table ", e);
		}
	}
		
	public void optimizeTables()
	{
		if(ChangeDataController.isOptimizedbAllowed)
		{
			try
			{
				String sql;
				List<Object[]> toOptimizeTablesList = null;
				Long currentTime = System.currentTimeMillis();
				// Rows due for optimization are selected using the pass start time and the
				// configured threshold factor. Each row carries ZUID, DB id and table id in that
				// order.
				sql = QueryUtil.getSQLString("GetOptimizeTableList", new Object[][] { 
				{  "CURRENT_TIME" ,currentTime,  }
				,
				{  "FACTOR" ,ChangeDataController.optimizedbThresholdFactor ,  }  });
				toOptimizeTablesList = SQLQueryAPI.getAsListOfArray(sql, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));

				if(toOptimizeTablesList != null && !toOptimizeTablesList.isEmpty())
				{
					for(Object[] toOptimizeTablesArray : toOptimizeTablesList)
					{
						long toOptimizeZUID = Long.parseLong(toOptimizeTablesArray[0].toString());
						long toOptimizeDBID = Long.parseLong(toOptimizeTablesArray[1].toString());
						// Called outside the per-table try, so a stop flag aborts the whole pass
						// to the outer catch and skips the 60 s sleep.
						SyncUtil.throwExceptionIfSchedulerStopped(true, "Table Stats Generation Interrupted While Optimizing the tables Due to Scheduler Stopped by Flag");
						long toOptimizeTableId = Long.parseLong(toOptimizeTablesArray[2].toString());
						LogClientThreadLocal.setRequestID("STATS_" + toOptimizeDBID);
						LogClientThreadLocal.setUserInfo("1",toOptimizeZUID);
						try
						{
							String tableName = "T_" + toOptimizeTableId;
							List<Long> tableList = new ArrayList<Long>();
							tableList.add(toOptimizeTableId);
							if(SyncUtil.isTableExists(tableName) && TableLock.isTableLockAvailable(toOptimizeDBID,tableList))
							{
								boolean isOptimized = optimizeTable(tableName);
								if(isOptimized)
								{
									// Uses the same currentTime captured at the start of the pass,
									// and the entry is deleted only when statistics generation
									// returned true.
									sql = QueryUtil.getSQLString("DeleteFromOptimizeTable", new Object[][] { 
									{  "TABLE_ID" ,toOptimizeTableId,  }
									,
									{  "CURRENT_TIME" ,currentTime,  }  });
									SQLQueryAPI.executeUpdate(sql, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
								}
							}
							else
							{
								LOGGER.log(Level.INFO, "Table {0} has been deleted / saved as view or the table is in sync so it will be run later", tableName);
							}
							Thread.sleep(50l);
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE, "Exception in Scheduler while Optimizing table T_" + toOptimizeTableId, e);
						}
					}
				}
				Thread.sleep(60000l);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception in Scheduler while optimizing the tables", e);
			}
		}
	}
	public boolean optimizeTable(String tableName) throws Exception 
	{
		LOGGER.log(Level.INFO, "Stats Generation Scheduler : optimizing table {0}",tableName);
		long startTime = System.currentTimeMillis();
		// Returns whatever Statistics.generateStatistics reports; exceptions from it propagate to
		// the caller.
		boolean isOptimized = Statistics.generateStatistics(tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		long endTime = System.currentTimeMillis();
		// 2500 ms logs as 2.5 seconds.
		double durationInSec = (endTime - startTime)/1000.0;
		LOGGER.log(Level.INFO, "Stats Generation Scheduler : Optimizing table {0} status : {1} ; Time Taken to optimize {2} is {3} seconds",new Object[] {tableName,isOptimized,tableName,durationInSec});
		return isOptimized;
	}
	private void doCombineTableIfVectorEngine(String tableName) throws Exception
	{
		// Combining happens only on the Vectorwise engine with coldb.cache.table.combine.enable
		// set to true (default false); otherwise this method does nothing.
		if(ChangeDataController.isVectorwiseEngine && Boolean.valueOf(System.getProperty("coldb.cache.table.combine.enable", "false")))
		{
			long millis = System.currentTimeMillis();
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("ZDBCombineForTableAlone", new Object[][] { {  "TABLENAME" ,tableName ,  }  }), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));	
			millis = System.currentTimeMillis() - millis;
			LOGGER.log(Level.INFO, "Time Taken to Combine Table {0} is {1}  ",new Object[] {tableName,millis});
		}
	}
}
