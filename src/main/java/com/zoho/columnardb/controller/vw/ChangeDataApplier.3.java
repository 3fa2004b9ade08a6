package com.zoho.columnardb.controller.vw;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
	
	/**
	 * Runs one query-table load on its own thread. The state field goes from 0 (not finished) to 1
	 * (success) or 2 (failure, with the cause in thrownEx), and the monitor is notified either
	 * way.
	 */
	private static class RunImpl implements Runnable {

		private volatile int state = 0;
		private Throwable thrownEx = null;
		private long tableId;
		private String sql;
		private String deleteSql;
		private String combineSql;
		private Adapter adapter;
		private Adapter transAdapter;
		/**
		 * This is volatile and public because it is set before the load starts, so another thread
		 * can read the session id while the load is still running.
		 */
		public volatile String connectionId = null;
		private boolean isResultSetMetaDataQuery = false;
		private ResultSetMetaData metaDataResult = null;
		
		RunImpl(long tableId, String sql, String deleteSql, String combineSql, Adapter adapter, Adapter transAdapter, boolean isResultSetMetaDataQuery) {
			this.tableId = tableId;
			this.sql = sql;
			this.deleteSql = deleteSql;
			this.combineSql = combineSql;
			this.adapter = adapter;
			this.transAdapter = transAdapter;
			this.isResultSetMetaDataQuery = isResultSetMetaDataQuery;
		}
		
		@Override
		public void run() {
			try {
				String connectionIdQuery = "select dbmsinfo('ima_session')";
				// On Postgres the session id is read through transAdapter; other engines read it
				// through adapter.
				if(ChangeDataController.isPostgresEngine) {
					connectionIdQuery = "select pg_backend_pid()";
					connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, transAdapter).toString();
				}
				else {
					connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
				}
				if(isResultSetMetaDataQuery) {
					metaDataResult = (ResultSetMetaData) SQLQueryAPI.executeQuery(sql, new MetaDataResultSetHandler(), null, adapter);
				}
				else {
					if(ChangeDataController.isNewQueryTableMode) {
	            		if(ChangeDataController.isVectorwiseEngine) {
	            			if(!deleteSql.isEmpty()) {
	            				if(ChangeDataController.isInsertIntoSelectModeForVW) {
	            					loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);
	            				}
	    	            		else {
	    	            			loadQueryTableDataUsingCombine(tableId, deleteSql, sql, combineSql, adapter, transAdapter, this);                			
	    	            		}
	            			}
	            			else {
	            				createQueryTableAndLoadData(String.valueOf(tableId), sql, null, adapter, this);
	            			}
	            		}
	            		else {
	            			loadQueryTableDataUsingInsertIntoSelect(deleteSql, sql, transAdapter, this);
	            		}
					}
					else {
						SQLQueryAPI.executeUpdate(sql, adapter);
					}
                    LOGGER.log(Level.INFO, "loading data into query table is finished for {0} ", tableId);
				}
				// This is reached only after every step has finished. Because Throwable is caught
				// below, errors also end in state 2 rather than leaving state at 0.
				state = 1;
			} catch (final Throwable exp) {
				thrownEx = exp;
				state = 2;
			}
			finally {
				// The notify is in finally so a waiting thread is woken on failure as well as on
				// success.
				synchronized (this) {
					notify();
				}
			}
		}
	}
	
	public static String getConnectionId(Adapter adapter) throws Exception {
		String connectionIdQuery = "select dbmsinfo('ima_session')";
		if(ChangeDataController.isPostgresEngine) {
			connectionIdQuery = "select pg_backend_pid()";
		}
		return SQLQueryAPI.getFirstValue(connectionIdQuery, adapter).toString();
	}
	
	public static void createTable(String tableId, String createSQL, Adapter adapter) throws Exception {
		createQueryTableAndLoadData(tableId, createSQL, null, adapter, null);
	}
	
	/**
	 * When deleteSQL is non-empty, it runs before the create statement and outside any
	 * transaction. A null or empty value skips it. With a null impl, no session id is recorded.
	 */
	public static void createQueryTableAndLoadData(String tableId, String createSQL, String deleteSQL, Adapter adapter, RunImpl impl) throws Exception {
		if(impl != null) {
			impl.connectionId = getConnectionId(adapter);
		}
		if(deleteSQL != null && !deleteSQL.isEmpty()) {
			SQLQueryAPI.executeUpdate(deleteSQL, adapter);
		}
    	try {
			SQLQueryAPI.executeUpdate(createSQL, adapter);			
		}
    	catch(ZDBSQLException e) {
    		createOrDropX100AndCreateTable(tableId, createSQL, adapter, e);
		}
	}
	
	public static void createOrDropX100AndCreateTable(String tableId, String createSQL, Adapter adapter, Exception e) throws Exception {
		/* When creation fails with SQLState 42000 because the X100 table already exists while the
		*  table itself does not exist, the stale X100 table is deleted and the creation is retried.
		*  Any other failure is rethrown.*/
		LOGGER.log(Level.INFO, "comes inside drop X100 table method {0}", tableId);
		Throwable throwable =  e.getCause();
		// Only failures whose cause is an SQLException can qualify. Anything else is rethrown
		// unchanged.
		if((throwable == null) || !(throwable instanceof SQLException)) {
			throw e;
		}
		else {
			SQLException sqlEx = (SQLException) throwable;
			String[] tableNamesArr = getX100TableName(tableId, createSQL);
			String tableName = tableNamesArr[0];
			String x100TableName = tableNamesArr[1];
			if((sqlEx.getSQLState() == null) || (sqlEx.getMessage() == null)) {
				throw e;
			}
			else {
				boolean isTableExists = SyncUtil.isTableExists(tableName);
				LOGGER.log(Level.INFO, "X100 Table to deleted for SQL State {0} :: {1} :: {2}", new Object[] {sqlEx.getSQLState(), sqlEx.getMessage(), isTableExists});
				if((sqlEx.getSQLState().equals("42000")) && (sqlEx.getMessage().startsWith("Table")) && (sqlEx.getMessage().endsWith("already exists.")) && !isTableExists) {
					ScriptUtil.executeX100TableDeleteCommandTask(tableId,  x100TableName);
					LOGGER.log(Level.INFO, "X100 Table deleted successfully for {0} ", new Object[] {tableName});
					// The retry is attempted once and is not wrapped, so a second failure
					// propagates to the caller.
					SQLQueryAPI.executeUpdate(createSQL, adapter);
					return;
				}
				else {
					throw e;
				}
			}
		}
	}

	/**
	 * Returns {tableName, quoted X100 name}. The suffix checks go longest first: "_temp_insert"
	 * before "_temp" and "_insert", and "_delete_alone" before "_delete". Each shorter suffix is
	 * contained in the longer one, so reordering them would pick the wrong table. For tableId
	 * "12345" and SQL containing "12345_temp_insert", the result is {"T_12345_temp_insert",
	 * "'_sasSt_5F12345_temp_insert'"}.
	 */
	private static String[] getX100TableName(String tableId, String createSQL) {
		String tableName = "T_" + tableId;
		Pattern pattern = Pattern.compile("^\\d{2}.*$");
		Matcher matcher = pattern.matcher(tableId.trim());
		String extraChar = "5F";
		// The "5F" prefix is added only when the trimmed id starts with at least two digits. For
		// "7" the name is "'_sasSt_7'".
		if(!matcher.matches()) {
			extraChar = "";
		}
		String x100TableName = "'_sasSt_" + extraChar + tableId + "'";
		if(createSQL.contains(tableId+"_temp_insert")) {
			tableName = "T_" + tableId + "_temp_insert";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_temp_insert'";
		}
		else if(createSQL.contains(tableId+"_temp")) {
			tableName = "T_" + tableId + "_temp";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_temp'";
		}
		else if(createSQL.contains(tableId+"_insert")) {
			tableName = "T_" + tableId + "_insert";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_insert'";
		}
		else if(createSQL.contains(tableId+"_delete_alone")) {
			tableName = "T_" + tableId + "_delete_alone";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_delete_alone'";
		}
		else if(createSQL.contains(tableId+"_delete")) {
			tableName = "T_" + tableId + "_delete";
			x100TableName = "'_sasSt_" + extraChar + tableId + "_delete'";
		}
		return new String[] {tableName, x100TableName};
	}

	/**
	 * Does nothing at all, including the delete, unless combining is enabled and combineSql is
	 * non-empty.
	 */
	public static void mergeQueryTableWithTempTable(String combineSql, String deleteSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		if(ChangeDataController.isQTVWCombineWithinInterval && combineSql != null && !combineSql.isEmpty()) {
			ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                @Override
                public Object execute(Object callBackData)throws Exception {
                	if(impl != null) {
            			impl.connectionId = getConnectionId(transColDBAdapter);
            		}
                	LOGGER.log(Level.INFO, "query table combineQuery : {0}", combineSql);
                	SQLQueryAPI.executeUpdate(combineSql, transColDBAdapter);
                	return null;
                }
				
			}, null);
			// The delete runs on the non-transactional adapter only after the combine transaction
			// has returned.
			SQLQueryAPI.executeUpdate(deleteSql, colDBAdapter);
		}
	}
	
	/**
	 * deleteSql is executed twice here: once before the create, and again after the merge when the
	 * merge is enabled.
	 */
	public static void loadQueryTableDataUsingCombine(long tableId, String deleteSql, String createSql, String combineSql, Adapter colDBAdapter, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		createQueryTableAndLoadData(String.valueOf(tableId), createSql, deleteSql, colDBAdapter, impl);
		mergeQueryTableWithTempTable(combineSql, deleteSql, colDBAdapter, transColDBAdapter, impl);
	}
	
	/**
	 * The delete and insert share one transaction. deleteSql must not be null; an empty string
	 * skips the delete.
	 */
	public static void loadQueryTableDataUsingInsertIntoSelect(String deleteSql, String insertSql, Adapter transColDBAdapter, RunImpl impl) throws Exception {
		ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            @Override
            public Object execute(Object callBackData)throws Exception {
            	if(impl != null) {
        			impl.connectionId = getConnectionId(transColDBAdapter);
        		}
            	if(!deleteSql.isEmpty()) {
            		SQLQueryAPI.executeUpdate(deleteSql, transColDBAdapter);
            	}
            	SQLQueryAPI.executeUpdate(insertSql, transColDBAdapter);
            	LOGGER.log(Level.INFO, "loading data into query table is finished");
            	return null;
            }
			
		}, null);
	}

    /**
     * The result array has the layout {converted SQL text, converted statement, original parsed
     * statement}. handleCaseDataTypeMismatchForPostgres reads those indexes.
     */
    public static class ConvertingQuery implements Runnable{
	    //0 not started, 1 converted successfully, 2 - exception thrown
		int state = 0;
		Exception thrownEx = null;
		private String queryStringToConvert;
		boolean  removeOrderByAndLimitClauses;
		String covertedSQLString;
		Object[] convSQSArr;
		int dialectToConvert;
		/**
		 * The default comes from a system property. Requesting removal of ORDER BY and LIMIT
		 * overrides it with 3.
		 */
		int option = Integer.parseInt(System.getProperty("coldb.swis.remove.clause.orderandlimit", "0"));
		public ConvertingQuery(String sqlQry, boolean removeOrderByAndLimitClauses, int dialectToConvert) {
			queryStringToConvert = sqlQry;
			this.removeOrderByAndLimitClauses = removeOrderByAndLimitClauses;
			this.dialectToConvert = dialectToConvert;
			if(removeOrderByAndLimitClauses) {
				option = 3;
			}
		}

		public void setState(int st) {
			this.state = st;
		}

		public int getState() {
			return state;
		}

		public void run() {
    		SwisSQLAPI zSQLAPI = new SwisSQLAPI();
    		SelectQueryStatement convSQS;
    		zSQLAPI.setSQLString(queryStringToConvert);
		    zSQLAPI.setCanUseUDFFunctionsForNumeric(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.numeric","true")));
		    zSQLAPI.setCanUseUDFFunctionsForText(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.text","true")));
		    zSQLAPI.setCanUseUDFFunctionsForDateTime(Boolean.parseBoolean(System.getProperty("coldb.swis.use.udf.for.datetime","true")));
		    zSQLAPI.setRemovalOptionForOrderAndFetchClauses(option);
		    zSQLAPI.setCanHandleStringLiteralsForDateTime(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.datetime","true")));
		    zSQLAPI.setCanHandleStringLiteralsForNumeric(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.stringliteral.for.numeric","true")));
		    zSQLAPI.setCanHandleNullsInsideINClause(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.nulls.inside.in.clause","true")));
		    zSQLAPI.setCanCastStringLiteralToText(Boolean.parseBoolean(System.getProperty("coldb.swis.cast.stringliteral.to.text","true")));
		    zSQLAPI.setCanUseIfFunctionForCaseWhenExp(Boolean.parseBoolean(System.getProperty("coldb.swis.use.iffunction.for.casewhen","false")));
		    zSQLAPI.setCanHandleHavingWithoutGroupBy(Boolean.parseBoolean(System.getProperty("coldb.swis.handle.having.clause.alaisname","true")));
			try
			{
				SelectQueryStatement sqs = (SelectQueryStatement) zSQLAPI.parse();
				zSQLAPI.updateSwisOptionsToSQS(sqs);
				// Dialect 13 converts to VectorWise. Every other value converts to PostgreSQL.
				if (dialectToConvert == 13)
					convSQS = sqs.toVectorWiseSelect();
				else
					convSQS = sqs.toPostgreSQLSelect();
				
				covertedSQLString =convSQS.toString();
				convSQSArr = new Object[] {covertedSQLString,convSQS,sqs};
				setState(1);
			}
			catch(Exception exp)
			{
				// Only Exceptions are caught. An Error leaves state at 0, though the finally block
				// still notifies.
				if(exp instanceof NullPointerException) {
				    LOGGER.log(Level.SEVERE, "Query Conversion Failure - NullPointerException", exp);
				}
				this.thrownEx = exp;
				state = 2;
			}
			finally{
				synchronized (this) {
					notify();
				}

			}
		}
	}
    
    public static boolean hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
    	boolean hasTypeMismatch = false;
    	try {
            new SwisSQLAPI();
            // LIMIT 0 makes the engine plan the query and report type errors without returning
            // rows. The static flag is cleared in finally, so it reverts even when the query
            // fails.
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
        	String convQueryWithLimitZero = convSqs.toString()+" LIMIT 0"; 
			ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while fetching meta for case when and coalesce queries");
            if(e instanceof ZDBSQLException && e.getCause() != null && e.getCause() instanceof PSQLException) {
            	PSQLException ex = (PSQLException)e.getCause();
            	// A mismatch is recognised only by SQLState 42804 together with the CASE or
            	// COALESCE message text. Any other failure reports no mismatch.
            	if(ex.getSQLState().equals("42804") && ex.getMessage() != null && (ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types")) && ex.getMessage().contains("cannot be matched")) {
            		hasTypeMismatch = true;
            	}
            	log(e.getCause().getMessage());
            }
		}
    	finally {
    		SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
    	}
    	return hasTypeMismatch;
    }
    
    public static Object[] handleCaseDataTypeMismatchForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception {
    	String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	String convQueryUp = convQuery.toUpperCase();
        if(ChangeDataController.isPostgresEngine) {
            try {
                // This is a plain text pre-check on the upper-cased SQL, so column names or
                // literals containing these words also pass it. The metadata probe makes the final
                // decision.
                if(((convQueryUp.contains("CASE") && convQueryUp.contains("WHEN") && convQueryUp.contains("THEN") && convQueryUp.contains("END")) || convQueryUp.contains("COALESCE"))) {
                    SelectQueryStatement convSqs = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[1];
                	SelectQueryStatement convSqsOrg = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[2];
                	boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(convSqs, colStoreAdapter);
                	if(!hasDataTypeMismatchedColumns) {
                		return convQueryAndSelectQueryStatementsArray;
                	}
                	handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)convQueryAndSelectQueryStatementsArray[1],(SelectQueryStatement)convQueryAndSelectQueryStatementsArray[2], colStoreAdapter);
        			// The statement was changed in place, so the SQL text is rendered again
        			// instead of reusing index 0.
        			return new Object[] {convSqs.toString(),convSqs,convSqsOrg};
                }
            }
            catch(StackOverflowError so) {
            	LOGGER.log(Level.SEVERE, "Stack overflow error", so);
            	return convQueryAndSelectQueryStatementsArray;
            }
            catch(Exception e) {
            	LOGGER.log(Level.SEVERE, "Exceptioin while handling case data type mismatch", e);
            	return convQueryAndSelectQueryStatementsArray;
            }
        }
		return convQueryAndSelectQueryStatementsArray;
    }
    
    /**
     * Walks the converted and original trees in parallel. The set operator clause is detached
     * while this block and its FROM clause are handled, the union branch is processed by the
     * recursive call, and both clauses are reattached afterwards.
     */
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Adapter colStoreAdapter) throws Exception {
    if(convSqs == null || convOrgSqs == null) {
        return;
    }
    SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
    SetOperatorClause setOpClauseOrg = convOrgSqs.getSetOperatorClause();
    boolean isSetClauseAvailable = setOpClauseOrg != null;
    convSqs.setSetOperatorClause(null);
    convOrgSqs.setSetOperatorClause(null);
    // The IF-function indexes are added into the set returned for COALESCE, and the combined set
    // is passed on.
    Set<Integer> indexListForTextTypeCasting = convSqs.getCoalesceFunctionIndexList();
    indexListForTextTypeCasting.addAll(convSqs.getIfFunctionListIndexList());
    handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs.getFromClause(), convOrgSqs.getFromClause(), colStoreAdapter);
    handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convOrgSqs, indexListForTextTypeCasting, colStoreAdapter);
    if(isSetClauseAvailable) {
        handleDataTypeMismatchInCaseWhenAndCoalesceExpression(setOpClause.getSelectQueryStatement(), setOpClauseOrg.getSelectQueryStatement(), colStoreAdapter);
    }
    convSqs.setSetOperatorClause(setOpClause);
    convOrgSqs.setSetOperatorClause(setOpClauseOrg);
    }
    
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(FromClause fromClause, FromClause fromClauseOrg, Adapter colStoreAdapter) throws Exception {
    if(fromClause == null || fromClauseOrg == null) {
        return;
    }
    Vector fromItemList = fromClause.getFromItemList();
    Vector fromItemListOrg = fromClauseOrg.getFromItemList();
    if(fromItemList == null || fromItemList.isEmpty()) {
        return;
    }
        // Both lists are assumed to have the same length and order. Index i from the converted
        // list is also used on the original list.
        for(int i=0;i<fromItemList.size();i++) {
            Object elementAt = fromItemList.elementAt(i);
            Object elementAtOrg = fromItemListOrg.elementAt(i);
            if(elementAt instanceof FromTable) {
            FromTable fromTable = (FromTable)elementAt;
                FromTable fromTableOrg = (FromTable)elementAtOrg;
            Object tableName = fromTable.getTableName();
                Object tableNameOrg = fromTableOrg.getTableName();
            // Only FROM items that are subqueries or nested FROM clauses are recursed into. Plain
            // table names are left as they are.
            if(tableName instanceof SelectQueryStatement) {
                handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)tableName, (SelectQueryStatement)tableNameOrg, colStoreAdapter);
            }
            else if(tableName instanceof FromClause) {
                handleDataTypeMismatchInCaseWhenAndCoalesceExpression((FromClause)tableName, (FromClause)tableNameOrg, colStoreAdapter);
            }
            }
        }
    }
 
}
