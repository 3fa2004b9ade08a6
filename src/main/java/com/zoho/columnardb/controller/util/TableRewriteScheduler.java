/*
 * Periodically rewrites (or, on the Postgres engine, vacuums) the column-store tables of each
 * customer database hosted on this node, along with two metadata tables. run first clears stale
 * rewrite-status entries and rewrites the metadata tables. It then builds a database-to-table map
 * from the admin store and walks each customer's databases. A table is rewritten only when it has
 * a recorded DDL time and both that time and its last rewrite are older than the configured number
 * of days. After each rewrite, doTableRewrite records the time through updateRewriteTableMeta, and
 * the next run reads that time back for the age check.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableRewriteScheduler extends TimerTask
{
	private static final Logger LOGGER = Logger.getLogger(TableRewriteScheduler.class.getName());

	@Override
	public void run()
	{
		LOGGER.log(Level.INFO, "Table Rewrite / Vacuum Operation Started");
		if(isTableRewritePropEnabled())
		{
			RptSlaveAdapter colStoreAdapter = null;
			RptSlaveAdapter colDBAdminAdapter = null;
			// The window comes from the property coldb.table.rewrite.day and defaults to 2 days,
			// which is 2*24*60*60*1000 = 172,800,000 ms; the long cast keeps the product in long
			// arithmetic.
			int daysToRewrite = Integer.parseInt(System.getProperty("coldb.table.rewrite.day", "2"));
			long timeToRewriteTable = (long) daysToRewrite * 24l * 60l * 60l * 1000l;
			try
			{
				// Both steps catch and log their own exceptions, so a failure here never stops the
				// per-customer loop.
				deleteRemovedTablesEntries();
				rewriteMetaTables();
				String customerInfoQuery = QueryUtil.getSQLString("ZDBGetAllCustomerZUIDWithoutFlags", new Object[][] { {  "NODEID" ,ChangeDataController.nodeID ,  }  });
				colStoreAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
				colDBAdminAdapter = new RptSlaveAdapter(ChangeDataController.adminCredential);
				// Built once per run from the admin store; customer databases absent from this map
				// are skipped entirely.
				HashMap<Long,Set<Long>> dbVsTableMap = getDBVsTableMap(colDBAdminAdapter);
				List<Object[]> customerInfoList = SQLQueryAPI.getAsListOfArray(customerInfoQuery, colDBAdminAdapter);
				if(customerInfoList != null && !customerInfoList.isEmpty())
				{
					for(Object[] customerInfo : customerInfoList)
					{						
						Long customerZUID = Long.parseLong(customerInfo[0].toString());
						Long customerZSOID = Long.parseLong(customerInfo[1].toString());						
						// Each customer's DB ids and DDL times come from that customer's own
						// credentials, while rewrite times come from the shared column store.
						DBServerIpCred customerDBCred = RowStoreUtil.getUserCredentials(customerZSOID);
						
						HashMap<Long,Long> tableVsDDLModTimeMap = new HashMap<Long, Long>();
						HashMap<Long,Long> tableVsRewriteTimeMap = new HashMap<Long, Long>();

						Object[][] zuidArr = {{ "ZUID" ,customerZUID}}; 
						String customerDBInfoQuery = QueryUtil.getSQLString("GetAllDBID",zuidArr);
						String tableDDLModTimeQuery = QueryUtil.getSQLString("GetAllTableDDLModTime",zuidArr);
						String tableRewriteTimeQuery = QueryUtil.getSQLString("GetAllTableRewriteTime",zuidArr);		
						
						List customerDBList = SQLQueryAPI.getAsList(customerDBInfoQuery,1 ,new RptSlaveAdapter(customerDBCred));
						SQLQueryAPI.getAsHashmap(tableDDLModTimeQuery, tableVsDDLModTimeMap, 1, 2, false, new RptSlaveAdapter(customerDBCred));
						SQLQueryAPI.getAsHashmap(tableRewriteTimeQuery, tableVsRewriteTimeMap, 1, 2, false, colStoreAdapter);
						
						if(customerDBList != null && !customerDBList.isEmpty() && dbVsTableMap != null && !dbVsTableMap.isEmpty())
						{
							for(Object customerDB : customerDBList)
							{
								Long dbId = Long.parseLong(customerDB.toString());
								if(dbVsTableMap.containsKey(dbId))
								{
									LogClientThreadLocal.setRequestID("REWRITE_"+dbId);
									LogClientThreadLocal.setUserInfo("1",customerZUID);

									LOGGER.log(Level.INFO, "DB Level Table Rewrite Operation Started :: {0}",dbId);

									Set<Long> tableSet = dbVsTableMap.get(dbId);	
									if(tableSet != null && !tableSet.isEmpty() )
									{
										for(Long tableId : tableSet)
										{
											String tableName = "T_" + tableId.toString();
											// A table missing from a map gets time 0, so its age
											// equals the current epoch millis and passes the age
											// test. Being missing from the DDL map still blocks
											// the rewrite through the containsKey check below.
											long tableDDLModTime = tableVsDDLModTimeMap.containsKey(tableId) ? tableVsDDLModTimeMap.get(tableId) : 0l;
											long tableRewriteTime = tableVsRewriteTimeMap.containsKey(tableId) ? tableVsRewriteTimeMap.get(tableId) : 0l;
											long ddlDiffInTime = System.currentTimeMillis() - tableDDLModTime;
											long rewriteDiffInTime = System.currentTimeMillis() - tableRewriteTime;
											// Example with a 2-day window: DDL changed 3 days ago
											// and last rewritten 1 day ago gives false; a table
											// never rewritten but changed 3 days ago gives true.
											boolean canRewriteTableNow = tableVsDDLModTimeMap.containsKey(tableId) && ddlDiffInTime >= timeToRewriteTable && rewriteDiffInTime >= timeToRewriteTable;
											List<Long> tableList = new ArrayList<Long>();
											tableList.add(tableId);
											// The property is read again for every table, so
											// turning coldb.tables.rewrite off mid-run stops the
											// remaining tables from being rewritten.
											if(isTableRewritePropEnabled() && canRewriteTableNow)
											{
												// Tables that no longer exist or whose lock is
												// unavailable are only logged and skipped; they are
												// picked up on a later run.
												if(SyncUtil.isTableExists(tableName) && TableLock.isTableLockAvailable(dbId,tableList))
												{
													 LOGGER.log(Level.INFO, "Table {0} ddl / rewrite time  :: ({1} || {2}) :: status :: {3}", new Object[] {tableName,new Date(tableDDLModTime).toString(), new Date(tableRewriteTime).toString(), canRewriteTableNow});
													 try 
													 {
														// The plain adapter path is used for the Postgres
														// engine or when
														// coldb.table.rewrite.transaction.disabled is true;
														// otherwise the work is wrapped in a new
														// column-store transaction.
														if(ChangeDataController.isPostgresEngine || Boolean.valueOf(System.getProperty("coldb.table.rewrite.transaction.disabled", "false"))) 
														{
															doTableRewrite(customerZUID,dbId,tableId,tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
														}
														else 
														{
															doTableRewriteInTransaction(customerZUID,dbId,tableId,tableName);
														}
														// The 100 ms pause between successive table rewrites
														// happens only after a rewrite that did not throw.
														Thread.sleep(100l);
													 } 
													 catch (Exception e) 
													 {
														 LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
													 }
												}
												else
												{                                                                                                                
													LOGGER.log(Level.INFO, "Table {0} has been deleted / saved as view or the table is in sync so it will be run later", tableName);
												}
											}												
										}
									}
								}
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE, "Exception Occurred in Table Rewrite/Vacuum Operation :: ", e);
			}
		}
		LOGGER.log(Level.INFO, "Table Rewrite / Vacuum Operation Ended");
	}

	/**
	 * Runs doTableRewrite inside a new transaction from ColStoreTransHandler, handing it a
	 * ColStoreTransAdapter with EXISTING_OR_CREATE_TXN so the rewrite and the metadata update both
	 * go through that adapter.
	 */
	public void  doTableRewriteInTransaction(long customerZUID,long dbId,long tableId,String tableName)throws Exception 
	{
		ColStoreTransHandler.INST.invokeInNewTransaction( new Task() 
		{
			@Override
			public Object execute(Object callBackData) throws Exception 
			{
				 doTableRewrite(customerZUID,dbId,tableId,tableName, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));	
				return null;	
			}	
		},null);
	}
	/**
	 * Executes the engine-specific rewrite or vacuum statement first, then records ZUID, DBID,
	 * TABLEID and the completion time. The metadata row is written only if the statement did not
	 * throw.
	 */
	public void doTableRewrite(long customerZUID,long dbId,long tableId,String tableName,Adapter adapter) throws Exception
	{
		 long startTime = System.currentTimeMillis();
		 SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), adapter);
		 Object data[][] = {{"ZUID",customerZUID},
				 {"DBID",dbId},
				 {"TABLEID",tableId},
				 {"TIME",System.currentTimeMillis()}};
		 updateRewriteTableMeta(adapter, data);
		 long endTime = System.currentTimeMillis();
		 LOGGER.log(Level.INFO, "Table {0} has been rewritten in millis {1}", new Object[]{tableName, endTime-startTime});
	}
	/**
	 * On the Vectorwise engine an insert is tried and, if it throws, an update with the same data
	 * follows. On other engines only the pgsql insert runs, and its failure is ignored.
	 */
	public void updateRewriteTableMeta(Adapter adapter,Object data[][])
	{
		if(ChangeDataController.isVectorwiseEngine)
		{
			// a failed insert means the row already exists, so update it instead
			boolean isAlreadyInserted = updateMetaQuery("InsertIntoRewriteTable_VW",data, adapter);
			if (isAlreadyInserted)
			{
				updateMetaQuery("UpdateRewriteTable_VW",data, adapter);
			}
		}
		else
		{
			updateMetaQuery("InsertIntoRewriteTable_pgsql",data, adapter);
		}
	}
	
	/**
	 * Swallows any exception from building or executing the named query and reports it as true. It
	 * returns false when the statement ran without throwing.
	 */
	public boolean updateMetaQuery(String queryName,Object data[][], Adapter adapter)
	{
		 boolean exceptionThrown = false;
		 try 
		 {
			 SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, data), adapter);
		 } 
		 catch (Exception e) 
		 {
			exceptionThrown = true;
		 }
		 return exceptionThrown;
	}
	
	public boolean isTableRewritePropEnabled()
	{
		// Defaults to enabled when the property is unset; any value other than a case-insensitive
		// "true" disables rewriting.
		return Boolean.parseBoolean(System.getProperty("coldb.tables.rewrite", "true"));
	}
	
	/**
	 * Groups rows of (db id, table id) from GetAllSyncedTables for this instance into a set per
	 * database. Rows (5,10), (5,11), (6,10) give {5:{10,11}, 6:{10}}, and a repeated pair
	 * collapses in the set. An empty or null result yields an empty map.
	 */
	public HashMap<Long,Set<Long>> getDBVsTableMap(Adapter adapter) throws Exception
	{
		String tableListQuery = QueryUtil.getSQLString("GetAllSyncedTables", new Object[][] { {  "INSTANCEID" ,ChangeDataController.instanceID ,  }  });
		HashMap<Long,Set<Long>> dbVsTableMap = new HashMap<Long,Set<Long>>();
		List<Object[]> dbVsTableList = SQLQueryAPI.getAsListOfArray(tableListQuery, adapter);
		if(dbVsTableList != null && !dbVsTableList.isEmpty())
		{
			for(Object[] tableInfo : dbVsTableList)
			{
				Long dbId = Long.parseLong(tableInfo[0].toString());
				Long tableId = Long.parseLong(tableInfo[1].toString());
				Set<Long> tableSet;
				if(dbVsTableMap.containsKey(dbId))
				{
					tableSet = dbVsTableMap.get(dbId);
				}
				else
				{
					tableSet = new HashSet<Long>();
				}
				tableSet.add(tableId);
				dbVsTableMap.put(dbId,tableSet);
			}
		}
		return dbVsTableMap;
	}
	
	/**
	 * Chooses GetTableVacuumQuery when the Postgres engine flag is set, otherwise
	 * GetTableRewriteQuery, and substitutes the given name as TABLE_NAME.
	 */
	public static String getTableRewriteQuery(String tableName) throws Exception
	{
		String queryName = "GetTableRewriteQuery";
		if(ChangeDataController.isPostgresEngine)
		{
			queryName = "GetTableVacuumQuery";
		}
		return QueryUtil.getSQLString(queryName, new Object[][] { {  "TABLE_NAME" ,tableName ,  }  });
	}
	
	/**
	 * Rewrites the fixed metadata tables with the same engine and transaction choice as customer
	 * tables. One try surrounds the loop, so a failure on the first table skips the second.
	 */
	public static void rewriteMetaTables()
	{
		String[] table_names_arr = {"CustomerColTableRewriteStatus","OptimizeTableInfo"};
		try
		{
			for (String tableName : table_names_arr)
			{
				long startTime = System.currentTimeMillis();
				if(ChangeDataController.isPostgresEngine || Boolean.valueOf(System.getProperty("coldb.table.rewrite.transaction.disabled", "false"))) 
				{
					SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				} 
				else 
				{
					ColStoreTransHandler.INST.invokeInNewTransaction(new Task() 
					{
						@Override
						public Object execute(Object callBackData) throws Exception 
						{
							SQLQueryAPI.executeUpdate(getTableRewriteQuery(tableName), new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));	
							return null;	
						}	
					},null);
				}	
				long endTime = System.currentTimeMillis();
				LOGGER.log(Level.INFO, "Table {0} has been rewritten in millis {1}", new Object[]{tableName, endTime-startTime});
			}
		}
		catch (Exception e) 
		{	
			LOGGER.log(Level.SEVERE, "Exception while rewriting meta tables", e);
		}
	}

	/**
	 * Picks the pgsql variant of the delete when the Postgres engine flag is set. Errors are
	 * logged, so run continues with the rewrites.
	 */
	public void deleteRemovedTablesEntries()
	{
		try
		{
			String queryName = "DeleteTableRewriteOlderEntries";
			if(ChangeDataController.isPostgresEngine)
			{
				queryName = "DeleteTableRewriteOlderEntries_pgsql";
			}
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName), new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception while deleting entries which are older than 30 days", e);
		}
	}

}
