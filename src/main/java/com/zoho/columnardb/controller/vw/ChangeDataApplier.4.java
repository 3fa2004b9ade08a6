package com.zoho.columnardb.controller.vw;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler{
    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

    /**
     * Rewrites, in place, each select item of convSqs at the given positions whose CASE, COALESCE,
     * GREATEST or LEAST branches PostgreSQL cannot reconcile. Positions index both statements'
     * select lists, so the two lists must line up. Does nothing when the set is empty or either
     * statement is null.
     */
    public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Set<Integer> caseWhenAndCoalesceList, Adapter colStoreAdapter) throws Exception{
        if(!caseWhenAndCoalesceList.isEmpty() && convSqs != null && convOrgSqs != null) {
            for(Integer position : caseWhenAndCoalesceList) {
                SelectColumn selColumn = null;
                try {
                    selColumn = (SelectColumn) convSqs.getSelectStatement().getSelectItemList().get(position);
                    FromClause fromClause = convSqs.getFromClause();
                    String selColumnStr = selColumn.toString();
                    if(selColumnStr.endsWith(",")) {
                        selColumnStr = selColumnStr.substring(0, selColumnStr.length()-1);
                    }
                    // LIMIT 0 makes PostgreSQL type-check this single column against the same FROM
                    // clause without returning rows. A type conflict surfaces as an exception.
                    String query = "SELECT " + selColumnStr + " "+ fromClause.toString() + " LIMIT 0";
                    ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(query,new MetaDataResultSetHandler(),null, colStoreAdapter);
                }catch(Exception e) {
                    if((e instanceof ZDBSQLException) && (selColumn != null) && ((e.getCause() != null) && (e.getCause() instanceof PSQLException))) {
                        PSQLException ex = (PSQLException) e.getCause();
                        // Only SQLSTATE 42804 (datatype mismatch) with one of these messages is
                        // repaired. Any other failure is rethrown.
                        if(ex.getSQLState().equals("42804") && ex.getMessage() != null && ((ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types") || ex.getMessage().contains("ERROR: GREATEST types") || ex.getMessage().contains("ERROR: LEAST types")) && ex.getMessage().contains("cannot be matched"))) {
                            SelectColumn selColumnOrg = (SelectColumn) convOrgSqs.getSelectStatement().getSelectItemList().get(position);
                            new SwisSQLAPI();
                            try {
                                // Regenerates the column from the original statement with
                                // cast-all-to-text on, so every branch is emitted as text. The
                                // finally block turns the flag off again so later conversions of
                                // convSqs are unaffected.
                                convSqs.setCanCastAllToTextColumns(true);
                                convSqs.setCurrentIndexPosition(-1);
                                SelectColumn newSC = (SelectColumn)  selColumnOrg.toPostgreSQLSelect(convSqs, convOrgSqs);
                                // Only the expression is swapped, so the item keeps its place in
                                // the select list.
                                selColumn.setColumnExpression(newSC.getColumnExpression());
                            } finally {
                                convSqs.setCanCastAllToTextColumns(false);
                                convSqs.setCurrentIndexPosition(-1);
                            }
                            // Skips the rethrow; the next position is checked.
                            continue;
                        }else {
                            log(e.getCause().getMessage());
                        }
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Element 0 is the converted query; element 1 is its statement and may be null. The query is
     * returned unchanged unless the engine is PostgreSQL, the text contains UNION, INTERSECT or
     * EXISTS, and the probe reports a UNION type mismatch. Any exception or StackOverflowError is
     * logged and the unmodified query is returned.
     */
    public static String handleUnionQueriesForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception{
        String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
        if(ChangeDataController.isPostgresEngine) {
            try {
                if((convQuery.contains("UNION") || convQuery.contains("INTERSECT") || convQuery.contains("EXISTS")) && convQueryAndSelectQueryStatementsArray[1] != null) {
                    SelectQueryStatement convSqs = (SelectQueryStatement) convQueryAndSelectQueryStatementsArray[1];
                    boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInSetQueries(convSqs, colStoreAdapter);
                    if(hasDataTypeMismatchedColumns) {
                        Map<Integer, List<Integer>> resultSetMetaMap = new HashMap<Integer, List<Integer>>();
                        Set<Integer> castToTextColumns = new HashSet<Integer>();
                        // Top-level set branches share one map and set pair. Subqueries in FROM
                        // and WHERE each start with fresh state because their columns are
                        // unrelated.
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, new HashSet<Integer>());
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getFromClause(), colStoreAdapter);
                        updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getWhereExpression(), colStoreAdapter);
                        convQuery = convSqs.toString();
                    }
                }
            } catch (StackOverflowError so) {
                LOGGER.log(Level.SEVERE, "StackOverflow Error while handling union queries for postgres so returning the unmodified converted query", so);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while handling union queries for postgres so returning the unmodified converted query", e);
            }
        }
        return convQuery;
    }

    /**
     * Returns true only when the LIMIT 0 probe fails with 42804 and the "UNION types ... cannot be
     * matched" message. A successful probe or any other failure returns false.
     */
    public static boolean hasDataTypeMismatchColumnInSetQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
        boolean hasTypeMismatch = false;
        try {
            new SwisSQLAPI();
            // Turned on only while the probe text is built; the finally block turns it off even if
            // the probe throws.
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
            String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
            ResultSetMetaData data = (ResultSetMetaData) SQLQueryAPI.executeQuery(convQueryWithLimitZero,new MetaDataResultSetHandler(),null, colStoreAdapter);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching meta for union queries");
            if((e instanceof ZDBSQLException) && (e.getCause() != null) && (e.getCause() instanceof PSQLException)) {
                PSQLException ex = (PSQLException) e.getCause();
                if(ex.getSQLState().equals("42804") && ex.getMessage() != null && ex.getMessage().contains("ERROR: UNION types") && ex.getMessage().contains("cannot be matched")) {
                    hasTypeMismatch = true;
                }
                log(e.getCause().getMessage());
            }
        } finally {
            SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
        }
        return hasTypeMismatch;
    }

    /**
     * Walks the chain of set-operator branches, sharing the map and sets across them. Each branch
     * is probed alone with its set clause, LIMIT and FETCH detached. The recursion to the next
     * branch runs before this branch rewrites its select items. By the time any branch rewrites,
     * every branch has been probed, so all branches apply the same cast decisions.
     */
    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception{
        if(convSqs != null) {
            SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
            boolean isSetClauseAvailable = setOpClause != null;
            if(isSetClauseAvailable || convSqs.isSetOperatorSelectQueryStatement()) {
                LimitClause limitClause = convSqs.getLimitClause();
                FetchClause fetchClause = convSqs.getFetchClause();
                // Detached so the probe text covers this branch only; the original clauses are put
                // back below.
                convSqs.setSetOperatorClause(null);
                convSqs.setLimitClause(null);
                convSqs.setFetchClause(null);
                checkAndUpdateColumnDataTypesForPGUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
                if(isSetClauseAvailable) {
                    updateColumnIndexesForDataTypeMismatchInUnionQueries(setOpClause.getSelectQueryStatement(), colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
                }
                convSqs.setSetOperatorClause(setOpClause);
                convSqs.setLimitClause(limitClause);
                convSqs.setFetchClause(fetchClause);
                convSqs.addAllIndexPositionsForStringLiterals(castToTextColumns);
                convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns();
                // NULL-cast pass, on unless the system property is set to false. Columns already
                // cast to text are skipped. Each index is added, replaced and removed again so
                // that one replace call rewrites only that column.
                if(Boolean.valueOf(System.getProperty("cast.null.select.to.actual.datatype.enable", "true"))) {
                    if(!castForNULLColumns.isEmpty()) {
                        for (Integer index : castForNULLColumns) {
                            if(!castToTextColumns.contains(index)) {
                                convSqs.addIndexPostionForNULLString(index);
                                // The type comes from the first known group recorded for the
                                // column. If no branch had a known type, the lookup is null and
                                // TEXT is used.
                                convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(getDataTypeForNULLColumns(resultSetMetaMap.get(index)));
                                convSqs.removeIndexPositionForNULLString(index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a PostgreSQL cast type from a type group. INTEGER appears only in the numeric group,
     * TIMESTAMP only in the date group and TIME only in the time group. So a DECIMAL group gives
     * NUMERIC and a DATE group gives TIMESTAMP. Null, empty, character or boolean groups give
     * TEXT.
     */
    public static String getDataTypeForNULLColumns(List<Integer> resultSetDataTypes) {
        if(resultSetDataTypes != null && !resultSetDataTypes.isEmpty()) {
            if(resultSetDataTypes.contains(Types.INTEGER)) {
                return "NUMERIC";
            } else if(resultSetDataTypes.contains(Types.TIMESTAMP)) {
                return "TIMESTAMP";
            } else if(resultSetDataTypes.contains(Types.TIME)) {
                return "TIME";
            }
        }
        return "TEXT";
    }

    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(FromClause fromClause, Adapter colStoreAdapter) throws Exception{
        if(fromClause != null) {
            Vector fromItemList = fromClause.getFromItemList();
            if(fromItemList != null && !fromItemList.isEmpty()) {
                for(int i = 0 ; i < fromItemList.size() ; i++) {
                    Object elementAt = fromItemList.elementAt(i);
                    if(elementAt instanceof FromTable) {
                        FromTable fromTable = (FromTable) elementAt;
                        Object tableName = fromTable.getTableName();
                        if(tableName instanceof SelectQueryStatement) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)tableName, colStoreAdapter, new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
                        } else if(tableName instanceof FromClause) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((FromClause)tableName, colStoreAdapter);
                        }
                    }
                }
            }
        }
    }

    public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(WhereExpression whereExpression, Adapter colStoreAdapter) throws Exception{
        if(whereExpression != null) {
            Vector whereItemList = whereExpression.getWhereItems();
            if(whereItemList != null && !whereItemList.isEmpty()) {
                for (int i = 0; i < whereItemList.size(); i++) {
                    Object elementAt = whereItemList.elementAt(i);
                    if (elementAt instanceof WhereItem) {
                        WhereItem whereItem = (WhereItem) elementAt;
                        Object rightWhereSubQuery = whereItem.getRightWhereSubQuery();
                        if (rightWhereSubQuery != null && (rightWhereSubQuery instanceof SelectQueryStatement)) {
                            updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement) rightWhereSubQuery, colStoreAdapter, new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
                        }
                    } else if (elementAt instanceof WhereExpression) {
                        updateColumnIndexesForDataTypeMismatchInUnionQueries((WhereExpression)elementAt, colStoreAdapter);
                    }
                }
            }
        }
    }

    // JDBC types treated as compatible with the given type across the branches of a set query
    public static List<Integer> getDataTypeGroupsForUnionQuery(int dataType) {
        // Every non-empty group includes NULL and OTHER, so a NULL or untyped column in a later
        // branch never forces text. Unlisted types return an empty list, which the caller treats
        // as a NULL-cast column.
        List<Integer> dataTypesGroups = new ArrayList<Integer>();
        switch(dataType) {
            case Types.LONGNVARCHAR :
            case Types.NCHAR :
            case Types.LONGVARCHAR :
            case Types.CHAR :
            case Types.VARCHAR :
                dataTypesGroups.add(Types.CHAR);
                dataTypesGroups.add(Types.VARCHAR);
                dataTypesGroups.add(Types.LONGVARCHAR);
                dataTypesGroups.add(Types.LONGNVARCHAR);
                dataTypesGroups.add(Types.NCHAR);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.BIT :
            case Types.TINYINT :
            case Types.BOOLEAN :
                dataTypesGroups.add(Types.BIT);
                dataTypesGroups.add(Types.TINYINT);
                dataTypesGroups.add(Types.BOOLEAN);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.BIGINT :
            case Types.NUMERIC :
            case Types.DECIMAL :
            case Types.INTEGER :
            case Types.SMALLINT :
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
                dataTypesGroups.add(Types.INTEGER);
                dataTypesGroups.add(Types.FLOAT);
                dataTypesGroups.add(Types.DOUBLE);
                dataTypesGroups.add(Types.DECIMAL);
                dataTypesGroups.add(Types.NUMERIC);
                dataTypesGroups.add(Types.SMALLINT);
                dataTypesGroups.add(Types.BIGINT);
                dataTypesGroups.add(Types.REAL);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.DATE :
            case Types.TIMESTAMP :
            case Types.TIMESTAMP_WITH_TIMEZONE :
                dataTypesGroups.add(Types.DATE);
                dataTypesGroups.add(Types.TIMESTAMP);
                dataTypesGroups.add(Types.TIMESTAMP_WITH_TIMEZONE);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            case Types.TIME :
            case Types.TIME_WITH_TIMEZONE :
                dataTypesGroups.add(Types.TIME);
                dataTypesGroups.add(Types.TIME_WITH_TIMEZONE);
                dataTypesGroups.add(Types.NULL);
                dataTypesGroups.add(Types.OTHER);
                break;
            default:
                break;
        }
        return dataTypesGroups;
    }

    /**
     * Probes one set-query branch with LIMIT 0 and merges its column types by 0-based index (JDBC
     * column i is index i-1). The first branch with a known type group fixes that column's group.
     * A later branch whose type is outside the group puts the column in castToTextColumns.
     * Example: branch 1 column 2 is NULL, so index 1 goes to castForNULLColumns with no group.
     * Branch 2 gives INTEGER, so index 1 gets the numeric group. Branch 3 gives VARCHAR, which is
     * outside that group, so index 1 moves to castToTextColumns.
     */
    public static void checkAndUpdateColumnDataTypesForPGUnionQueries(SelectQueryStatement sqs, Adapter colStoreAdapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
        String query = sqs.toString() + " LIMIT 0";
        ResultSetMetaData resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
        int colCount = resultMeta.getColumnCount();
        int index = 0;
        for(int i = 1; i <= colCount; i++) {
            index = i - 1;
            int dataType = resultMeta.getColumnType(i);
            if(!castToTextColumns.contains(index)) {
                if (resultSetMetaMap.containsKey(index)) {
                    List<Integer> dataTypeGroups = resultSetMetaMap.get(index);
                    if (!dataTypeGroups.contains(dataType)) {
                        castToTextColumns.add(index);
                        // A column forced to text no longer needs a NULL cast; text covers both.
                        castForNULLColumns.remove(index);
                    }
                } else {
                    List<Integer> dataTypeGroups = getDataTypeGroupsForUnionQuery(dataType);
                    if(!dataTypeGroups.isEmpty()) {
                        resultSetMetaMap.put(index, dataTypeGroups);
                    } else {
                        castForNULLColumns.add(index);
                    }
                }
            }
        }
    }

    /**
     * In new query table mode this drops nothing unless it is a DDL call. Each step has its own
     * try so one failure does not stop the next. A failed view drop is ignored and the table drop
     * still runs.
     */
    public static void dropQueryTableView(long tableId, Adapter colStoreAdapter, boolean isDDL) {
        if (!ChangeDataController.isNewQueryTableMode || isDDL) {
            String tableName = "T_" + tableId;
            String query = "";
            try {
                query = QueryUtil.getSQLString("DropView", new Object[][]{
                    {"TABLENAME", tableName}
                });
                SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            } catch (Exception e) {}
            try {
                String queryName = "DropTable";
                if (ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) {
                    // In new mode on PostgreSQL the table is dropped as a foreign table.
                    queryName = "DropForeignTable";
                }
                query = QueryUtil.getSQLString(queryName, new Object[][]{
                    {"TABLENAME", tableName}
                });
                SQLQueryAPI.executeUpdate(query, colStoreAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (ChangeDataController.isVectorwiseEngine) {
                    Statistics.dropStatistics(tableId, colStoreAdapter);
                }
            } catch (Exception e) {}
        }
    }

    public static String removeBackTickForCStore(String createTableString) {
        if(ChangeDataController.isBackTickRemoveAllowedForCStore && ChangeDataController.isPostgresEngine) {
            createTableString = createTableString.replaceAll("`", "");
        }
        return createTableString;
    }


    public boolean creatViewAsTable(boolean isDDL,boolean isLimitClauseQueryTable,long tableId,int queryKillTime,Set<Long> dependentList,Adapter rowStoreUserAdapter,Adapter colStoreAdapter) throws Exception {
        boolean isOptimized = false;
        boolean removeOrderByAndLimitClause = false;
        dropQueryTableView(tableId, colStoreAdapter, isDDL);
        String foreign = "";
        String dbengine = "";
        if(ChangeDataController.isPostgresEngine && ChangeDataController.isQueryTableWithForeignWrapper) {
            foreign = " foreign ";
            dbengine = ChangeDataController.isCstoreTableCompressionNeeded ? " SERVER cstore_server OPTIONS(compression 'pglz')" : " SERVER cstore_server ";
        }
        StringBuffer viewString = new StringBuffer("CREATE " + foreign + "Table T_");
        LOGGER.log(Level.INFO, "Create Table Materializing for {0}", tableId);
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        String dummyCreateTableString = createTableString;
        ArrayList piiColList = SyncMetaDataCreator.getPIIColumnList(tableId, rowStoreUserAdapter);
        boolean hasPIIColumns = piiColList != null && piiColList.size() > 0;
        // ORDER BY and LIMIT are kept only for a limit-clause query table. In new mode they are
        // removed anyway for Vectorwise insert-into-select or when PII columns exist.
        if (!isLimitClauseQueryTable || (ChangeDataController.isNewQueryTableMode && (ChangeDataController.isInsertIntoSelectModeForVW || hasPIIColumns))) {
            removeOrderByAndLimitClause = true;
        }
        String tableNameStr = "T_" + tableId;
        createTableString = removeBackTickForCStore(createTableString);
        createTableString = getConvertedQuery(createTableString, removeOrderByAndLimitClause, colStoreAdapter);
        dummyCreateTableString = createTableString;
        boolean isHandledPGQuery = ChangeDataController.isPostgresEngine;

        // Backtick quoting becomes double quotes for the CREATE statement. dummyCreateTableString
        // keeps the backticks for the insert-into-select path.
        String convQuery = createTableString.replaceAll("`", "\"");

        viewString.append(tableId);
        // For example, table 42 in new mode without DDL becomes T_42_temp_insert. tableNameStr
        // follows this name only on Vectorwise.
        if (ChangeDataController.isNewQueryTableMode && !isDDL) {
            viewString.append("_temp_insert");
            if (ChangeDataController.isVectorwiseEngine) {
                tableNameStr += "_temp_insert";
            }
        }
        viewString.append(" AS ");
        viewString.append(convQuery);
        viewString.append(dbengine);
        
        viewString = createTableIfInsertIntoSelectOperation(dummyCreateTableString, tableNameStr, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, isHandledPGQuery, piiColList);
        
        boolean killed = handleMaterializationOperation(tableId, viewString, convQuery, colStoreAdapter, isDDL, hasPIIColumns, queryKillTime);
        // Statistics are generated only when materialization was not killed; the killed flag is
        // returned.
        if(!killed) {
        	generateStatistics(tableId, colStoreAdapter,true);
        }

        return killed;
    }
    
}
