package com.zoho.columnardb.controller.vw;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

  private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

  private ColStoreTransAdapter colStoreTransAdapter;
  private long zuId;
  private long dbId;


  /**
   * Only new query-table mode on Postgres, or PII columns, rewrites viewString as INSERT INTO
   * tableName plus convQuery; otherwise viewString is returned as passed in. The table is created
   * only for DDL or on Vectorwise.
   */
  public StringBuffer createTableIfInsertIntoSelectOperation(String dummyCreateTableString, String tableNameStr, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns,boolean isHandledPGQuery, ArrayList piiColList) throws Exception
  {
    if((ChangeDataController.isNewQueryTableMode && ChangeDataController.isPostgresEngine) || (hasPIIColumns))
    {
      if(isDDL || ChangeDataController.isVectorwiseEngine) {
        dummyCreateTableString = removeLimit(dummyCreateTableString);
        dummyCreateTableString = removeBackTickForCStore(dummyCreateTableString);
        dummyCreateTableString = isHandledPGQuery ? dummyCreateTableString : getConvertedSQLQuery(dummyCreateTableString);
        dummyCreateTableString = removeOrderBy(dummyCreateTableString);
        dummyCreateTableString = dummyCreateTableString.replaceAll("`", "\"");

        // Vectorwise takes FETCH FIRST 1 ROWS ONLY in place of LIMIT 0, so the structure query
        // reads at most one row.
        String limitString = " LIMIT 0";
        if (ChangeDataController.isVectorwiseEngine) {
          limitString = " FETCH FIRST 1 ROWS ONLY";
        }

        long time = System.currentTimeMillis();
        ResultSetMetaData resultSetMetaData = null;

        // The limit is appended after removeLimit and removeOrderBy so that neither of them strips
        // it.
        dummyCreateTableString = dummyCreateTableString + " " + limitString;
        String queryTableCreateString = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableNameStr, dummyCreateTableString, colStoreAdapter, resultSetMetaData, piiColList);
        if(hasPIIColumns){
          // PII tables get the encryption clause appended to the create statement.
          queryTableCreateString = queryTableCreateString + " " + SyncMetaDataCreator.getEncryptionAlgorithmAndPassphrase();
        }
        if(!isDDL) {
          // Drop errors are ignored, e.g. when the table does not exist yet.
          try {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable",new Object [][]{{"TABLENAME", tableNameStr}}), colStoreAdapter);
          } catch (Exception e){}
        }
        SQLQueryAPI.executeUpdate(queryTableCreateString, colStoreAdapter);
        time = System.currentTimeMillis() - time;
        LOGGER.log(Level.INFO, "Query Table : Time taken for creating a query table alone (table creation without data) for query tale {0} is {1}", new Object[]{tableNameStr, time / 1000});
      }
      viewString = new StringBuffer("INSERT INTO " + tableNameStr + " ");
      viewString.append(convQuery);
    }
    log(getMaskedSQLForLogging(viewString.toString()));
    return viewString;
  }

  /**
   * Returns whether the query was killed. Outside new query-table mode there is no delete query
   * and no transaction adapter.
   */
  public boolean handleMaterializationOperation(long tableId, StringBuffer viewString, String convQuery, Adapter colStoreAdapter, boolean isDDL, boolean hasPIIColumns, int queryKillTime) throws Exception
  {
    long startTime = System.currentTimeMillis();
    String deleteQuery = "";
    String combineOpQuery = "";
    boolean killed = false;
    String tableName = "T_" + tableId;
    String tempTableName = "T_" + tableId + "_temp_insert";

    if (ChangeDataController.isNewQueryTableMode) {
      if (ChangeDataController.isPostgresEngine) {
          if(!isDDL) {
            // Non-DDL runs clear the target first by truncating or deleting all rows; DDL runs
            // clear nothing.
            if(ChangeDataController.isTruncateAdd)
            {
              deleteQuery = QueryUtil.getSQLString("TruncateTable",new Object [][]{{"TABLENAME", tableName}});
            }
            else {
              deleteQuery = QueryUtil.getSQLString("DeleteAllRowsFromTable", new Object[][]{{"TABLENAME", tableName}});
            }
          }
          killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, colStoreTransAdapter);
      }
      else {
          if(!isDDL)
          {
            // Insert-into-select mode writes straight into T_<id> after the delete-all combine.
            // Otherwise data goes through T_<id>_temp_insert and is combined later.
            if(ChangeDataController.isInsertIntoSelectModeForVW)
            {
                deleteQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll",new Object [][]{{"TABLENAME", tableName}});
                viewString = new StringBuffer("INSERT INTO T_" + tableId + " ");
                viewString.append(convQuery);
            }
            else {
                deleteQuery = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tempTableName}});
                combineOpQuery = QueryUtil.getSQLString("ZDBQTCombine", new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}});
                if (hasPIIColumns) {
                  // With PII columns the temp table is not dropped beforehand.
                  deleteQuery = "";
                }
            }
          }
          killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, combineOpQuery, queryKillTime, colStoreAdapter, colStoreTransAdapter);
          handleCombineOperation(tableId, tableName, tempTableName, colStoreAdapter, killed, isDDL);
      }
    } else {
      killed = executeForSameThreadKillOpt(tableId, viewString.toString(), deleteQuery, "", queryKillTime, colStoreAdapter, null);
    }

    long endTime = System.currentTimeMillis();
    double durationInSec = (endTime - startTime) / 1000;
    LOGGER.log(Level.INFO, "Query Table : Time taken for materialization of T_{0} is {1} in sec", new Object[]{tableId, durationInSec});
    return killed;
  }

  /**
   * The combine runs only for non-DDL, unkilled runs outside insert-into-select mode and interval
   * combine. The temp table is dropped only after the combine or a fallback completes.
   */
  public void handleCombineOperation(long tableId, String tableName, String tempTableName, Adapter colStoreAdapter, boolean killed, boolean isDDL) throws Exception
  {
    // Do combine
    if(!killed && !isDDL && !ChangeDataController.isInsertIntoSelectModeForVW && !ChangeDataController.isQTVWCombineWithinInterval) {
      // The order of nameArray matters. Index 0 is TABLENAME, which both fallbacks log. The
      // DropTable template in the rename fallback also reads TABLENAME, so that fallback drops the
      // target table, not the temp table.
      Object[][] nameArray = new Object[][]{{"TABLENAME", tableName}, {"TEMPTABLENAME", tempTableName}};
      final String combineQuery = QueryUtil.getSQLString("ZDBQTCombine",nameArray);
      long combineStartTime = System.currentTimeMillis();
      try {
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            LOGGER.log(Level.INFO, "query table combineQuery : {0}", combineQuery);
            SQLQueryAPI.executeUpdate(combineQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } catch (ZDBSQLException e) {
        try {
          // The drop-and-rename fallback runs only if the insert-into-select fallback itself
          // throws ZDBSQLException. Any other failure propagates, and the temp table drop below is
          // then skipped.
          handleCombineFailureAndMergeViaInsertIntoSelect(e, nameArray);
        } catch (ZDBSQLException ex) {
          handleMergeFailureAndRenameTable(ex, nameArray);
        }
      }
      LOGGER.log(Level.INFO, "Time taken for QT combine : {0} sec", ((System.currentTimeMillis() - combineStartTime) / 1000));
      SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropTable",new Object[][]{{"TABLENAME", tempTableName}}), colStoreAdapter);
      LOGGER.log(Level.INFO, "query table combine operation finished for table {0}", tableId);
    }
  }

  public void handleCombineFailureAndMergeViaInsertIntoSelect(ZDBSQLException e, Object[][] nameArray) throws Exception
  {
    Throwable throwable = e.getCause();
    if (throwable != null && throwable instanceof SQLException) {
      SQLException sqlEx = (SQLException) throwable;
      // The fallback is taken only when the cause is a SQLException with state 5000B and a message
      // of the form "Table ... not equal in structure."; every other case rethrows the original
      // exception.
      if (sqlEx.getSQLState() != null && sqlEx.getSQLState().equals("5000B") && sqlEx.getMessage() != null && sqlEx.getMessage().startsWith("Table") && sqlEx.getMessage().endsWith("not equal in structure.")) {
        LOGGER.log(Level.INFO, "handling cast as char to varchar - combine error - not equal structure - insert into  select {0}", nameArray[0][1].toString());
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            String truncateQuery = QueryUtil.getSQLString("ZDBCombineForDeleteAll", nameArray);
            String insertQuery= QueryUtil.getSQLString("ZDBQTInsertIntoSelectFromTempTable", nameArray);

            // The target is emptied first and then refilled from the temp table, with both
            // statements in the same invokeInTransaction call.
            SQLQueryAPI.executeUpdate(truncateQuery, colStoreTransAdapter);
            SQLQueryAPI.executeUpdate(insertQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } else {
        throw e;
      }
    } else {
      throw e;
    }
  }

  public void handleMergeFailureAndRenameTable(ZDBSQLException ex, Object[][] nameArray) throws Exception
  {
    Throwable thr = ex.getCause();
    if (thr != null && thr instanceof SQLException) {
      SQLException sqlExc = (SQLException) thr;
      // && binds tighter than ||. So any SQLSyntaxErrorException qualifies whatever its state, and
      // any other SQLException qualifies only with state 5000A.
      if (thr instanceof SQLSyntaxErrorException || sqlExc.getSQLState() != null && sqlExc.getSQLState().equals("5000A")) {
        LOGGER.log(Level.INFO, " insert into  select - not working - so dropping the existing table & rename the temp table {0}", nameArray[0][1].toString());
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
          @Override
          public Object execute(Object callBackData) throws Exception {
            String dropQuery = QueryUtil.getSQLString("DropTable", nameArray);
            String renameQuery = QueryUtil.getSQLString("RenameTempTableToOrgTable", nameArray);
            SQLQueryAPI.executeUpdate(dropQuery, colStoreTransAdapter);
            SQLQueryAPI.executeUpdate(renameQuery, colStoreTransAdapter);
            return null;
          }
        }, null);
      } else {
        throw ex;
      }
    } else {
      throw ex;
    }
  }

  /**
   * Tables with stats disabled get a regeneration entry instead of immediate statistics. Pending
   * optimize entries are deleted only for regular tables, using the start time.
   */
  public void generateStatistics(long tableId, Adapter colStoreAdapter, boolean isQueryTable) throws Exception
  {
    if (ChangeDataController.isOptimizedbAllowed) {
      if(!hasStatsDisabledForUser(isQueryTable)) {
        long startTime = System.currentTimeMillis();
        boolean isOptimized = Statistics.generateStatistics(tableId, colStoreAdapter);
        long endTime = System.currentTimeMillis();
        double durationInSec = (endTime - startTime) / 1000;
        if(isOptimized && !isQueryTable) {
          String sql = QueryUtil.getSQLString("DeleteFromOptimizeTable",new Object [][]{{"TABLE_ID", tableId},{"CURRENT_TIME",startTime}});
          SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
        }
        LOGGER.log(Level.INFO, "Table T_{0}: optimizer status  :{1}\n Time taken to optimize is {2} in seconds", new Object[]{tableId, isOptimized, durationInSec});
      } else {
        // 10000 passes the positive-count check, so an entry is always queued and the old
        // statistics are dropped first.
        updateStatsMetaTableForRegeneration(tableId, 0, 10000, colStoreAdapter, true, isQueryTable);
      }
    }
  }

  /**
   * Failures are logged, never thrown. Old statistics are dropped only on Vectorwise.
   */
  public void updateStatsMetaTableForRegeneration(long tableId, long previousRowCount, long currentChangesCount, Adapter colStoreAdapter, boolean removeOldStats, boolean isQueryTable)
  {
    try {
      if (ChangeDataController.isVectorwiseEngine && removeOldStats) {
        Statistics.dropStatistics(tableId, colStoreAdapter);
      }
      long startTime = System.currentTimeMillis();
      // making start time 30 minutes later for QueryTable
      if(isQueryTable){
        // This adds 30 × 60 × 1000 = 1,800,000 ms.
        startTime = startTime + (30 * 60 * 1000);
      }

      // adding entry only if there are row changes
      if (currentChangesCount > 0) {
        String sql = QueryUtil.getSQLString("InsertIntoOptimizeTable",new Object [][] {{"ZUID", zuId},{"DBID", dbId},{"TABLEID",tableId},{"CURRENT_TIME",startTime},{"PREVIOUS_COUNT",previousRowCount},{"CURRENT_COUNT",currentChangesCount}});
        SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while clearing stats for table T_" + tableId, e);
    }
  }

  public boolean hasStatsDisabledForUser(boolean isQueryTable)
  {
    boolean option = false;
    if(isQueryTable) {
      // The Postgres token "#CS.*#" matches only when the whole setting equals it, while "#VW.*#"
      // may appear anywhere in the list. Ids match as "#id#", e.g. dbId 42 matches "#7#42#".
      option = ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("*") ||
              (ChangeDataController.isVectorwiseEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#VW.*#")) ||
              (ChangeDataController.isPostgresEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("#CS.*#")) ||
              (ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#" + dbId + "#")) ||
              (ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#" + zuId + "#"));
    }
    else {
      // Regular tables also count as disabled whenever isOptimizedbAllowedOnDDLSync is false.
      option = !ChangeDataController.isOptimizedbAllowedOnDDLSync ||
              ChangeDataController.tableStatsCollectionDisabledUsers.equals("*") ||
              (ChangeDataController.isVectorwiseEngine && ChangeDataController.tableStatsCollectionDisabledUsers.contains("#VW.*#")) ||
              (ChangeDataController.isPostgresEngine && ChangeDataController.tableStatsCollectionDisabledUsers.equals("#CS.*#")) ||
              (ChangeDataController.tableStatsCollectionDisabledUsers.contains("#" + dbId + "#")) ||
              (ChangeDataController.tableStatsCollectionDisabledUsers.contains("#" + zuId + "#"));
    }
    return option;
  }


  /**
   * Quoted literals become 'XXX' first, then "=" with optional spaces and digits becomes "= 000".
   * For example, "a = 5 AND b='x'" becomes "a = 000 AND b='XXX'", and ">= 7" also becomes ">=
   * 000".
   */
  public static String getMaskedSQLForLogging(String query) {
    // Replaces between single quotes
    return query.replaceAll("'[^']*'", "'XXX'").replaceAll("=(\\s+)?[0-9]+", "= 000");
  }


  public static String removeLimit(String qry) {
    String createTableString = qry;
    // Regex mode is the default unless the system property is set to a value other than true. It
    // removes uppercase " LIMIT n" with its surrounding whitespace, so "t LIMIT 10" becomes "t".
    if(Boolean.valueOf(System.getProperty("use.regex.toremove.limit","true"))) {
      return qry.replaceAll("\\s+LIMIT\\s+\\d+\\s*","");
    }
    // The other mode drops everything from the last " limit " (any case), then removes "LIMIT 0"
    // in three casings.
    int indexLen = createTableString.toLowerCase().lastIndexOf(" limit ");
    if(indexLen != -1){
      createTableString = createTableString.substring(0, indexLen);
    }
    createTableString = createTableString.replaceAll("LIMIT 0", "");
    createTableString = createTableString.replaceAll("limit 0", "");
    createTableString = createTableString.replaceAll("Limit 0", "");
    return createTableString;
  }

  public static String removeOrderBy(String query) {
    String createTableString = query;
    String createTableSearchString = query;
    String replaceString = "";
    String searchStringOrderBy = "order by";
    String searchStringNullsFirst = "nulls first";
    String searchStringNullsLast = "nulls last";
    int startIndex = -1;
    int endIndex = -1;
    int lastIndex = -1;
    int firstIndex = createTableString.toLowerCase().indexOf(searchStringOrderBy);
    int lengthNullsFirst = searchStringNullsFirst.length();
    int length = lengthNullsFirst;
    boolean isStringRemoved = false;

    if (ChangeDataController.isOrderByClauseRemovalAllowedInView) { //If flag is enabled, then do the following
      // The loop stops when no "order by" is left, no NULLS FIRST/LAST is left, or the match
      // starts at the first "order by" of the input. This keeps the loop from repeating the same
      // match.
      while (createTableSearchString.toLowerCase().indexOf(searchStringOrderBy) != -1  && (createTableSearchString.toLowerCase().indexOf(searchStringNullsFirst) != -1 ||  createTableSearchString.toLowerCase().indexOf(searchStringNullsLast) != -1) && startIndex != firstIndex) {
        int[] indexArr = getAllIndexes(createTableSearchString);
        startIndex = indexArr[0];
        endIndex = indexArr[1];
        length = indexArr[2];
        if (startIndex != -1 && endIndex != -1) {
          replaceString = createTableSearchString.substring(startIndex, endIndex + length);
          // Only the search copy shrinks on each pass, so the next pass finds another clause.
          // Removals from the result string happen separately.
          createTableSearchString = createTableSearchString.replace(replaceString, "");
          int nullsFirstIndex = replaceString.toLowerCase().indexOf(searchStringNullsFirst);
          int nullsLastIndex = replaceString.toLowerCase().indexOf(searchStringNullsLast);
          // A segment containing SELECT spans into a subquery. It is cut at the SELECT that
          // follows any quoted 'SELECT' NULLS match, then searched again.
          if (replaceString.toUpperCase().indexOf("SELECT") != -1) {
            int lastEndIndex = getEndIndex(replaceString);
            int selectIndex = -1;
            if(lastEndIndex != -1){
              selectIndex = replaceString.toUpperCase().indexOf("SELECT", lastEndIndex);
            }else {
              selectIndex = replaceString.toUpperCase().indexOf("SELECT");
            }
            if(selectIndex != -1){
              replaceString = replaceString.substring(0, selectIndex);
            }
            int[] indexArray = getAllIndexes(replaceString);
            startIndex = indexArray[0];
            endIndex = indexArray[1];
            length = indexArray[2];
            if (startIndex != -1 && endIndex != -1) {
              replaceString = replaceString.substring(startIndex, endIndex + length);
              createTableString = createTableString.replace(replaceString, "");
              isStringRemoved = true;
            }
            continue;
          }
          int commaIndex = replaceString.indexOf(",");
          if (commaIndex != -1) {
            // A segment with a comma is removed only when the comma comes after its NULLS keyword;
            // otherwise it is kept.
            if ((nullsFirstIndex != -1 && commaIndex > nullsFirstIndex) || (nullsLastIndex != -1 && commaIndex > nullsLastIndex)) {
              createTableString = createTableString.replace(replaceString, "");
              isStringRemoved = true;
            }
            continue;
          }
          createTableString = createTableString.replace(replaceString, "");
          isStringRemoved = true;
        } else if (startIndex == -1) {
          break;
        } else {
          // A start was found with no end, so the search text is cut before that start and later
          // passes look earlier.
          createTableSearchString = createTableSearchString.substring(0, startIndex);
        }
      }
      // Cleanup runs only after a removal. It strips trailing ",   '" fragments, a dangling ORDER
      // BY and a final comma.
      if (isStringRemoved) {
        createTableString = createTableString.trim();
        while (createTableString.endsWith(",   '")) {
          lastIndex = createTableString.lastIndexOf(",   '");
          createTableString = substring(lastIndex, createTableString).trim();
        }
        if (createTableString.toUpperCase().indexOf("ORDER BY") != -1) {
          int lastIndexQuoteText = getEndIndexQuoteText(createTableString);
          String[] patternArr = new String[]{"ORDER BY\\s*'$", "ORDER BY\\s*$", "ORDER BY '.+'$"};
          for(String patternString : patternArr){
            lastIndex = endsWithPattern(createTableString,patternString);
            // A dangling ORDER BY is cut only when it starts after the end of the last quoted-text
            // match.
            if (lastIndex > 0 && lastIndex > lastIndexQuoteText) {
              createTableString = substring(lastIndex,createTableString).trim();
            }
          }
        }
        if (createTableString.endsWith(",")) {
          lastIndex = createTableString.lastIndexOf(",");
          createTableString = substring(lastIndex, createTableString);
        }
      }
    }
    return createTableString;
  }

  /**
   * An index of -1 leaves the string unchanged.
   */
  public static String substring(int endIndex, String queryString) {
    if (endIndex != -1) {
      queryString = queryString.substring(0, endIndex);
    }
    return queryString;
  }

  /**
   * Matches against the uppercased input and returns the start of the first match, or -1.
   */
  public static int endsWithPattern(String inputString, String patternString) {
    int startIndex = -1;
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(inputString.toUpperCase());
    if (matcher.find()) {
      startIndex = matcher.start();
    }
    return startIndex;
  }

  /**
   * Returns the end of the last match, or -1.
   */
  public static int getEndIndexQuoteText(String inputString) {
    int endIndex = -1;
    Pattern patternExclude = Pattern.compile("'\\s*.+^'\\s*'");
    Matcher matcherExclude = patternExclude.matcher(inputString.toUpperCase());
    while (((endIndex + 1) < inputString.length()) && matcherExclude.find(endIndex + 1)) {
      endIndex = (matcherExclude.end());
    }
    return endIndex;
  }

  /**
   * Returns the largest end among quoted SELECT ... NULLS FIRST/LAST matches, or -1.
   */
  public static int getEndIndex(String inputString) {
    String[] patternStringArr = new String[]{"'\\s*SELECT\\s*'\\s+[ASCDESC]*\\s+NULLS FIRST", "'\\s*SELECT\\s*'\\s+[ASCDESC]*\\s+NULLS LAST"};
    int lastEndIndex = -1;
    for(String patternString : patternStringArr){
      Pattern pattern = Pattern.compile(patternString);
      Matcher matcher = pattern.matcher(inputString.toUpperCase());
      while (matcher.find()) {
        if (lastEndIndex < matcher.end()) {
          lastEndIndex = matcher.end();
        }
      }
    }
    return lastEndIndex;
  }

}
