/*
 * Generates and runs the DDL that mirrors a row-store table into a column store for change data
 * capture, and builds the same kind of column list for temporary and cache tables. The row-store
 * table is read with a one-row query, and the JDBC metadata of each column goes through
 * handleDataTypes, which maps it to a column-store type for the engine in use (Vectorwise or
 * Postgres with cstore). getDBInfo supplies the engine-specific keywords around each statement.
 * Before sync tables are built, the row store gets its CDC table and insert, update and delete
 * triggers, and a tracking row is written through the admin adapter. Per-table text sizes are read
 * from the static map that constructMap loads, and engine and encryption choices come from static
 * flags on ChangeDataController.
 */
package com.zoho.columnardb.controller.vw;

import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.exception.UnsupportedCDCCreationExceptionInDR;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncMetaDataCreator {

    private static final Logger LOGGER = Logger.getLogger(SyncMetaDataCreator.class.getName());

    /**
     * Returns three DDL fragments: index 0 goes between "create" and "Table", index 1 is appended
     * after the closing parenthesis, and index 2 is the primary key clause for the temp table's
     * __ROWID. Other engines get {"", min/max option, " PRIMARY KEY "}. Postgres gets {" foreign
     * ", cstore server clause, ""}, so there is no primary key on foreign tables.
     */
    public static String[] getDBInfo() {

        String[] arr = {"", getMinMaxIndexOption(), " PRIMARY KEY "};
        if (ChangeDataController.isPostgresEngine) {
            String dbengine = ChangeDataController.isCstoreTableCompressionNeeded ? " SERVER cstore_server OPTIONS(compression 'pglz') " : " SERVER cstore_server ";
            arr = new String[]{" foreign ", dbengine, ""};
        }
        return arr;
    }

    /**
     * Maps table id to the text column size loaded by constructMap. It stays null until
     * constructMap first runs, and until then every lookup falls back to TEXTCOLUMNDEFAULTSIZE.
     */
    private static HashMap<Long, Integer> tableTextColSizeMap = null;
    /**
     * Default varchar width for text columns, and also the threshold above which VARCHAR columns
     * are widened to text or clamped in handleDataTypes.
     */
    public static final int TEXTCOLUMNDEFAULTSIZE = 5000;

    public static int getTextColumnDataSize(long tableId) {

        if (tableTextColSizeMap != null && tableTextColSizeMap.containsKey(tableId)) {

            return tableTextColSizeMap.get(tableId);
        }
        return TEXTCOLUMNDEFAULTSIZE;
    }

    /**
     * Replaces the map with a new empty one and fills it from the admin connection. Each row must
     * hold a Long table id and an Integer size, or the casts throw. If the query returns null, the
     * map stays empty.
     */
    public static synchronized void constructMap() throws Exception {

        tableTextColSizeMap = new HashMap<>();
        String sql = QueryUtil.getSQLString("GetColTableTextColSize");
        List<Object[]> textColDetail = SQLQueryAPI.getAsListOfArray(sql, new RptSlaveAdapter(ChangeDataController.adminCredential));
        if (textColDetail != null) {
            for (int i = 0; i < textColDetail.size(); i++) {
                Object[] temp = textColDetail.get(i);
                Long tableId = (Long) temp[0];
                Integer colSize = (Integer) temp[1];
                tableTextColSizeMap.put(tableId, colSize);
            }
        }

    }

    /**
     * cdcDetails[0] is a Boolean telling whether CDC objects should be built at all, and
     * cdcDetails[1] is a Long modification time. The read-only check comes after the early return,
     * so a DR controller only throws when there is actual CDC work to do.
     */
    public static void dropAndCreateTriggersInRowStoreDB(String tableName, Adapter rowStoreUserAdapter, long tableId, Adapter adminAdapter, Object[] cdcDetails, String indexQuery) throws Exception {

        if (!(boolean) cdcDetails[0]) {
            log("Cdc Table is not created : ");
            return;
        }
        if (DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
            throw new UnsupportedCDCCreationExceptionInDR("CDC creation is not allowed in Read Only Grid Controller (DR)", "Write Operations are not allowed in Read Only Controller");
        }
        long latestCDCModTime = (long) cdcDetails[1];

        // When the system property is "true", every trigger and CDC query is given a root DEFINER
        // clause through the DEFINER placeholder.
        boolean isTriggerWithRootUserDefiner = Boolean.parseBoolean(System.getProperty("coldb.trigger.definer.root", "false"));
        String definerText = "";
        if (isTriggerWithRootUserDefiner) {
            definerText = " DEFINER='root'@'%' ";
        }
        Object[][] data = new String[][]{{"TABLENAME", tableName}, {"DEFINER", definerText}};
        // The names come in drop/create pairs: the CDC table, then the insert, update and delete
        // triggers. Each drop runs before its create so the create does not hit an existing
        // object.
        String[] qnames = new String[]{"ZDBDropCDCTable", "ZDBCreateCDCTable",
            "ZDBDropTriggerAftIns", "ZDBTriggerAftIns",
            "ZDBDropTriggerAftUpdate", "ZDBTriggerAftUpdate",
            "ZDBDropTriggerAftDelete", "ZDBTriggerAftDelete"};

        // A modification time of -1 only drops and recreates the CDC table (the first two
        // queries). No triggers, index or tracking row are written in that case.
        if (latestCDCModTime == -1) {

            log("cyclic case handling (CDC_Creation)");

            String sqlQueryString = QueryUtil.getSQLString(qnames[0], data, true);
            SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);

            sqlQueryString = QueryUtil.getSQLString(qnames[1], data, true);
            SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);

        } else {

            for (String qname : qnames) {

                log("Executing " + qname);

                String sqlQueryString = QueryUtil.getSQLString(qname, data, true);
                SQLQueryAPI.executeUpdate(sqlQueryString, rowStoreUserAdapter);
            }

            log("Cdc Table is created : ");
            // The optional index is built only after the CDC table has been recreated, because it
            // targets that table.
            if (indexQuery != null && !indexQuery.isEmpty()) {
                SQLQueryAPI.executeUpdate(indexQuery, rowStoreUserAdapter);
                log("index created on cdc table :: " + indexQuery);
            }

            // Records the table id and the latest CDC modification time through the admin adapter,
            // and only in the full-recreate branch.
            String cdcInsertStr = QueryUtil.getSQLString("InsertIntoCDCTracking", new Object[][]{{"TABLEID", tableId}, {"MODTIME", latestCDCModTime}}, true);
            SQLQueryAPI.executeUpdate(cdcInsertStr, adminAdapter);
        }
    }

    /**
     * Appends one column definition to commTableStr, followed by a separator from tabCreateUtil,
     * and adds the column name to colNames. It returns that same set. colSize is the display size
     * plus extraVarColSize, and precision is capped at 38 for DECIMAL. Types not listed here
     * throw, which stops the whole CREATE statement.
     */
    private static HashSet handleDataTypes(int colPos, int colCount, ResultSetMetaData resultMeta, StringBuilder commTableStr, int textColumnSize, HashSet colNames, int extraVarColSize, ArrayList piiColList) throws Exception {

        int dataType = resultMeta.getColumnType(colPos);
        String colName = resultMeta.getColumnName(colPos);
        colNames.add(colName);
        // PII lookup compares against the upper-cased column name, so the list is expected to hold
        // upper-case names.
        boolean isPiiCol = piiColList != null && piiColList.contains(colName.toUpperCase());
        int colSize = resultMeta.getColumnDisplaySize(colPos) + extraVarColSize;
        int precision = resultMeta.getPrecision(colPos);
        int scale = resultMeta.getScale(colPos);
        precision = precision > 38 ? 38 : precision;

        switch (dataType) {
            // Text types . . . 
            case Types.LONGNVARCHAR: // -16
            case Types.LONGVARCHAR: // -1
            case Types.OTHER: // 1111
                if (ChangeDataController.isVectorwiseEngine) {
                    commTableStr.append(colName + " varchar(" + textColumnSize + ")");
                } else {
                    commTableStr.append(colName + " text");
                }
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.NCHAR: // -15
            case Types.CHAR: // 1
                commTableStr.append(colName + " char(" + colSize + ")");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.NVARCHAR: // -9
            case Types.VARCHAR: // 12
                // Example: a display size of 6000 with no extra size becomes "text" on Postgres.
                // On other engines it is clamped to the table's text size, for example
                // varchar(5000 ). Sizes of 5000 or less are kept as they are.
                if (ChangeDataController.isPostgresEngine && colSize > TEXTCOLUMNDEFAULTSIZE) {
                    commTableStr.append(colName + " text ");
                } else {
                    if (colSize > TEXTCOLUMNDEFAULTSIZE) {
                        colSize = textColumnSize;
                    }
                    commTableStr.append(colName + " varchar(" + colSize + " )");
                }
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            // INT type. . . 
            case Types.BIT: // -7
            case Types.TINYINT: // -6
                // BIT maps to BOOLEAN on a Postgres engine with a Postgres build. On Vectorwise it
                // is TINYINT, or BOOLEAN on a Postgres build. Any other engine gets SMALLINT for
                // both BIT and TINYINT.
                if (dataType == Types.BIT && ChangeDataController.isPostgresEngine && ChangeDataController.isPostgresBuild) {
                    commTableStr.append(colName + " BOOLEAN");
                } else {
                    if (ChangeDataController.isVectorwiseEngine) {
                        String dataTypeStr = " TINYINT";
                        if (ChangeDataController.isPostgresBuild) {
                            dataTypeStr = " BOOLEAN";
                        }
                        commTableStr.append(colName + dataTypeStr);
                    } else {
                        commTableStr.append(colName + " SMALLINT");
                    }
                }

                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.BIGINT: // -5
                commTableStr.append(colName + " bigint");
                // Only __ZDBID on Vectorwise gets a primary key here. Callers building temp,
                // insert or cache tables strip "PRIMARY KEY" from the generated text afterwards.
                if (colName.equalsIgnoreCase("__ZDBID") && ChangeDataController.isVectorwiseEngine) {
                    commTableStr.append(" PRIMARY KEY");
                }
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.NUMERIC: // 2
                if (ChangeDataController.isVectorwiseEngine) {
                    commTableStr.append(colName + " FLOAT8 ");
                } else {
                    commTableStr.append(colName + " NUMERIC ");
                }
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.DECIMAL: // 3
                commTableStr.append(colName + " DECIMAL(" + precision + "," + scale + ")");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;
            case Types.INTEGER: // 4
                commTableStr.append(colName + " int");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.SMALLINT: // 5
                commTableStr.append(colName + " SMALLINT");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.REAL:  // 7
            case Types.DOUBLE: // 8
                commTableStr.append(colName + " FLOAT8");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.TIMESTAMP_WITH_TIMEZONE: // 2014
                commTableStr.append(colName + " TIMESTAMP WITH TIME ZONE");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;

            case Types.TIME: // 92
            // Time values are stored as varchar of their display width rather than as a time type.
            case Types.TIME_WITH_TIMEZONE: // 2013
                commTableStr.append(colName + " varchar(" + colSize + ")");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;
            case Types.DATE: //91
            case Types.TIMESTAMP: //93
                commTableStr.append(colName + " TIMESTAMP");
                tabCreateUtil(commTableStr, colCount, colPos, isPiiCol);
                break;
            default:
                log("Data Type not handled:" + dataType);
                throw new Exception("This data Type is not handled in VW" + dataType);
        }
        return colNames;
    }

    /**
     * After the type, the encryption keyword is added for PII columns, then " )" after the last
     * column (curCol equals colCount) or " , " otherwise. Column positions are 1-based, so callers
     * loop from 1 to colCount.
     */
    private static void tabCreateUtil(StringBuilder commTableStr, int colCount, int curCol, boolean isPiiCol) {

        if (isPiiCol) {
            commTableStr.append(getColumnEncryptMode());
        }

        if (curCol == colCount) {
            commTableStr.append(" )");
        } else {
            commTableStr.append(" , ");
        }
    }

    /**
     * Returns the per-column encryption keyword only when Vectorwise and encryption at rest are
     * both enabled.
     */
    public static String getColumnEncryptMode() {
        String columnEncrypt = "";
        if (ChangeDataController.isVectorwiseEngine && ChangeDataController.encryptionAtRestEnabled) {
            columnEncrypt = " ENCRYPT NOSALT ";
        }
        return columnEncrypt;
    }

    public static String getPassphrase() {

        return "REPLACE_WITH_PASSPHRASE";

    }

    /**
     * Returns the table-level encryption clause under the same two conditions as
     * getColumnEncryptMode. The sync table appends it only when the table has PII columns.
     */
    public static String getEncryptionAlgorithmAndPassphrase() {
        String encryptionAlgAndPassphrase = "";
        if (ChangeDataController.isVectorwiseEngine && ChangeDataController.encryptionAtRestEnabled) {
            encryptionAlgAndPassphrase = " WITH ENCRYPTION=AES128, PASSPHRASE='" + getPassphrase() + "'";
        }
        return encryptionAlgAndPassphrase;
    }

    /**
     * Returns null when encryption at rest is off, so callers must treat null as "no PII columns".
     * Otherwise it returns the first column of the PiiColList query for the table.
     */
    public static ArrayList getPIIColumnList(long tableId, Adapter adapter) throws Exception {

        if (ChangeDataController.encryptionAtRestEnabled) {
            String sql = QueryUtil.getSQLString("PiiColList", new Object[][]{{"TABLEID", tableId}});
            return SQLQueryAPI.getAsList(sql, 1, adapter);
        }

        return null;
    }

    /**
     * Drops all seven sync-related tables for the name, which covers more names than the create
     * method builds. On Postgres the foreign-table drop query is used.
     */
    public static void clearVWTables(String tableName, Adapter colStoreAdapter) throws Exception {
        String queryName = ChangeDataController.isPostgresEngine ? "DropForeignTable" : "DropTable";
        String[] tableNamesArray = {tableName, tableName + "_insert", tableName + "_delete", tableName + "_delete_alone",
            tableName + "_temp", tableName + "_temp_insert", tableName + "_insert_delete"};

        for (String TableName : tableNamesArray) {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", TableName}}), colStoreAdapter);
        }

    }

    /**
     * Triggers are always rebuilt. The column-store tables are rebuilt only when isTruncateAdded
     * is false.
     */
    public static void createTriggersAndSyncStagingTables(String tableName, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, long tableId, Adapter adminAdapter, Object[] cdcDetails, int extraVarcharSize, boolean isTruncateAdded, String indexQuery, boolean isANSICheck) throws Exception {

        dropAndCreateTriggersInRowStoreDB(tableName, rowStoreUserAdapter, tableId, adminAdapter, cdcDetails, indexQuery);

        if (!isTruncateAdded) {

            dropAndCreateSyncTableAndStagingTablesInColStoreDB(tableName, rowStoreUserAdapter, colStoreAdapter, tableId, adminAdapter, cdcDetails, extraVarcharSize, isANSICheck);

        }

    }

    /**
     * Drops the existing column-store tables, then reads the row-store metadata through a "limit
     * 1" query. One shared column list is built and reused, with small changes, for the main,
     * _temp and _insert tables. The _delete and _delete_alone tables hold only __ZDBID.
     */
    private static void dropAndCreateSyncTableAndStagingTablesInColStoreDB(String tableName, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, long tableId, Adapter adminAdapter, Object[] cdcDetails, int extraVarcharSize, boolean isANSICheck) throws Exception {

        clearVWTables(tableName, colStoreAdapter);
        HashSet<String> colNames = new HashSet<>();
        ResultSetMetaData resultMeta = null;
        int colCount = 0;
        String dummyQuery = "select * from " + tableName + " limit 1";
        resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(dummyQuery, new MetaDataResultSetHandler(), null, rowStoreUserAdapter);
        ArrayList piiColList = getPIIColumnList(tableId, rowStoreUserAdapter);
        boolean hasPIIColumns = piiColList != null && piiColList.size() > 0;
        colCount = resultMeta.getColumnCount();

        String[] dbInfoArray = getDBInfo();
        String foreign = dbInfoArray[0];
        String dbengine = dbInfoArray[1];
        String primaryKey = dbInfoArray[2];

        StringBuilder createTableStr = new StringBuilder("create " + foreign + "Table " + tableName + " (");
        // The temp table starts with a __ROWID key column using the engine's primary key clause.
        // This clause is added before the shared column list, so the later "PRIMARY KEY" removal
        // on that list does not affect it.
        StringBuilder tempTableStr = new StringBuilder("create " + foreign + "Table " + tableName + "_temp ( __ROWID BIGINT NOT NULL " + primaryKey + ", ");
        StringBuilder insTableStr = new StringBuilder("create " + foreign + "Table " + tableName + "_insert (");
        StringBuilder commTableStr = new StringBuilder();

        StringBuilder delTableStr = new StringBuilder("create " + foreign + "Table " + tableName + "_delete (__ZDBID BIGINT NOT NULL)" + dbengine);
        StringBuilder delTableAloneStr = new StringBuilder("create " + foreign + "Table " + tableName + "_delete_alone (__ZDBID BIGINT NOT NULL)" + dbengine);

        int textColumnSize = getTextColumnDataSize(tableId);

        for (int i = 1; i <= colCount; i++) {
            handleDataTypes(i, colCount, resultMeta, commTableStr, textColumnSize, colNames, extraVarcharSize, piiColList);
        }
        log(commTableStr);
        String commTableString = commTableStr.toString();

        // The main table takes the column list with its encryption markers and any __ZDBID primary
        // key. The copies built below for the staging tables have both removed.
        createTableStr.append(commTableString);

        commTableString = commTableString.replaceAll(getColumnEncryptMode(), "");
        tempTableStr.append(commTableString.replaceAll("PRIMARY KEY", ""));
        insTableStr.append(commTableString);

        // Partitioning and the encryption clause are added only to the main table, after the
        // closing parenthesis and before the engine suffix.
        setPartitioningInfo(createTableStr, tableName, colNames);

        if (hasPIIColumns) {
            createTableStr.append(getEncryptionAlgorithmAndPassphrase());
        }
        createTableStr.append(dbengine);

        tempTableStr.append(dbengine);
        insTableStr.append(dbengine);

        // On Vectorwise each table is created through ChangeDataApplier keyed by the table id.
        // Other engines run the DDL directly. With isANSICheck, only the main table is created.
        if (ChangeDataController.isVectorwiseEngine) {
            ChangeDataApplier.createTable(String.valueOf(tableId), createTableStr.toString(), colStoreAdapter);
            if (!isANSICheck) {
                ChangeDataApplier.createTable(String.valueOf(tableId), tempTableStr.toString(), colStoreAdapter);
                ChangeDataApplier.createTable(String.valueOf(tableId), insTableStr.toString(), colStoreAdapter);
                ChangeDataApplier.createTable(String.valueOf(tableId), delTableStr.toString(), colStoreAdapter);
                ChangeDataApplier.createTable(String.valueOf(tableId), delTableAloneStr.toString(), colStoreAdapter);
            }
        } else {
            SQLQueryAPI.executeUpdate(createTableStr.toString(), colStoreAdapter);
            if (!isANSICheck) {
                SQLQueryAPI.executeUpdate(tempTableStr.toString(), colStoreAdapter);
                SQLQueryAPI.executeUpdate(insTableStr.toString(), colStoreAdapter);
                SQLQueryAPI.executeUpdate(delTableStr.toString(), colStoreAdapter);
                SQLQueryAPI.executeUpdate(delTableAloneStr.toString(), colStoreAdapter);
            }
        }
        log("All four table created [" + tableName + "," + tableName + "_temp," + tableName + "_insert," + tableName + "_delete," + tableName + "_delete_alone]");

    }

    public static void setPartitioningInfo(StringBuilder createTableStr, String tableName, HashSet<String> colNames) {
        // Partitioning applies only on Vectorwise, for tables with a partition configuration on any node (-1) or this node
        if (ChangeDataController.isVectorwiseEngine && SyncConfigurationUtil.partitioningTableNodeIdMap.containsKey(tableName) && SyncConfigurationUtil.partitioningTableConfigurationMap.containsKey(tableName) && ((SyncConfigurationUtil.partitioningTableNodeIdMap.get(tableName).longValue() == -1) || SyncConfigurationUtil.partitioningTableNodeIdMap.get(tableName).longValue() == ChangeDataController.nodeID)) {
            // Every configured partition column must appear among the table's columns, compared
            // case-sensitively. If any is missing, no partition clause is added. Example:
            // configuration "a,b" with columns {a,b,c} appends " with PARTITION = (HASH on a,b N
            // partitions) ".
            String[] cols = SyncConfigurationUtil.partitioningTableConfigurationMap.get(tableName).split(",");
            Set<String> colSet = new HashSet<>(Arrays.asList(cols));
            boolean isPartition = true;
            for (String s : colSet) {
                if (!colNames.contains(s)) {
                    isPartition = false;
                    break;
                }
            }
            if (isPartition) {
                // The partition count comes from the zdb.partition.number system property.
                // Long.parseLong throws if the property is absent or not numeric.
                long noOfPartitions = Long.parseLong(System.getProperty("zdb.partition.number"));
                createTableStr.append(" with PARTITION = (HASH on " + SyncConfigurationUtil.partitioningTableConfigurationMap.get(tableName) + " " + noOfPartitions + " partitions) ");
            }
        }
    }

    /**
     * Convenience overload with no PII column list, so no column gets the encryption keyword.
     */
    public static String createColStoreDBSyncTempTable(String tableName, String queryString, Adapter colStoreAdapter, ResultSetMetaData resultMeta) throws Exception {

        return createColStoreDBSyncTempTable(tableName, queryString, colStoreAdapter, resultMeta, null);
    }

    /**
     * Builds and returns the CREATE text without running it. If no metadata is passed in, it is
     * taken from a statement prepared on the column-store connection, and that statement is closed
     * in finally.
     */
    public static String createColStoreDBSyncTempTable(String tableName, String queryString, Adapter colStoreAdapter, ResultSetMetaData resultMeta, ArrayList piiColList) throws Exception {

        int colCount = 0;
        HashSet<String> colNames = new HashSet<>();
        PreparedStatement ps = null;
        String createTableString = null;

        try {
            if (resultMeta == null) {
                ps = colStoreAdapter.getConnection().prepareStatement(queryString);
                resultMeta = ps.getMetaData();
            }
            colCount = resultMeta.getColumnCount();
            String[] dbInfoArray = getDBInfo();
            String foreign = dbInfoArray[0];
            String dbengine = dbInfoArray[1];

            String column = "";
            // Derives the numeric table id from the name. Example: "T_123_TEMP_INSERT" becomes
            // "123_TEMP_INSERT", then "123". "T_123_TEMP" becomes "123" and also gets a leading
            // __ROWID column. If what remains is not numeric, Long.parseLong throws.
            String tableId = tableName.toUpperCase().replaceAll("T_", "");
            if (tableName.toUpperCase().contains("_TEMP_INSERT")) {
                tableId = tableId.toUpperCase().replaceAll("_TEMP_INSERT", "");
            } else if (tableName.toUpperCase().contains("_TEMP")) {
                tableId = tableId.toUpperCase().replaceAll("_TEMP", "");
                column = "__ROWID BIGINT NOT NULL,";
            }
            int textColumnSize = getTextColumnDataSize(Long.parseLong(tableId));
            StringBuilder commTableStr = new StringBuilder();
            StringBuilder createTableStr = new StringBuilder("create " + foreign + "Table " + tableName + " (" + column);

            for (int i = 1; i <= colCount; i++) {
                handleDataTypes(i, colCount, resultMeta, commTableStr, textColumnSize, colNames, 0, piiColList);
            }

            createTableStr.append(commTableStr);

            createTableStr.append(dbengine);
            // Every "PRIMARY KEY" in the generated text is removed, so these temporary tables
            // carry no key.
            createTableString = createTableStr.toString().replaceAll("PRIMARY KEY", "");
            log(createTableString);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return createTableString;
    }

    /**
     * Builds cache-table DDL from a query's metadata. The metadata comes from a prepared
     * statement, or from running the query when preparing is not allowed. The default text size is
     * used and there are no PII columns, and any primary key text is removed as for temp tables.
     */
    public static String getColStoreCacheCreateTableStr(String tableName, String queryString, Adapter dataAdapter, boolean isPrepareStmtAllowed) throws Exception {
        long millis = System.currentTimeMillis();
        ResultSetMetaData resultMeta = null;
        int colCount = 0;
        HashSet<String> colNames = new HashSet<>();
        PreparedStatement ps = null;
        String createTableString = null;
        try {
            if (isPrepareStmtAllowed) {
                ps = dataAdapter.getConnection().prepareStatement(queryString);
                resultMeta = ps.getMetaData();
            } else {
                resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(queryString, new MetaDataResultSetHandler(), null, dataAdapter);
            }
            colCount = resultMeta.getColumnCount();
            String[] dbInfoArray = getDBInfo();
            String foreign = dbInfoArray[0];
            String dbengine = dbInfoArray[1];

            String column = "";
            StringBuilder commTableStr = new StringBuilder();
            StringBuilder createTableStr = new StringBuilder("create " + foreign + "Table " + tableName + " (" + column);

            for (int i = 1; i <= colCount; i++) {
                handleDataTypes(i, colCount, resultMeta, commTableStr, TEXTCOLUMNDEFAULTSIZE, colNames, 0, null);
            }

            createTableStr.append(commTableStr);

            createTableStr.append(dbengine);
            createTableString = createTableStr.toString().replaceAll("PRIMARY KEY", "");
            millis = System.currentTimeMillis() - millis;
            LOGGER.log(Level.INFO, "getColStoreCacheTable :: {0} :: Time Taken is {1}", new Object[]{createTableString, millis});
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return createTableString;
    }

    /**
     * Runs cache-table DDL on a new column-store adapter. On Vectorwise the creation key is the
     * lower-cased name with every "t_" removed.
     */
    public static void createColStoreCacheTable(String tableName, String createTableString) throws Exception {
        long millis = System.currentTimeMillis();
        Adapter colStoreAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
        if (ChangeDataController.isVectorwiseEngine) {
            ChangeDataApplier.createTable(tableName.toLowerCase().replaceAll("t_", ""), createTableString, colStoreAdapter);
        } else {
            SQLQueryAPI.executeUpdate(createTableString, colStoreAdapter);
        }
        millis = System.currentTimeMillis() - millis;
        LOGGER.log(Level.INFO, "createColStoreCacheTable query :: {0} :: Time Taken is {1}", new Object[]{createTableString, millis});
    }

    /**
     * On Vectorwise, cache engines skip the min/max index unless the cache property is set to
     * false. Other Vectorwise tables skip it only when the table property is true. Non-Vectorwise
     * engines never get the option.
     */
    private static String getMinMaxIndexOption() {

        String minMaxOption = " WITH NOMINMAX ";

        if (ChangeDataController.isVectorwiseEngine) {
            if (ChangeDataController.isDataCacheEngine) {
                if (Boolean.valueOf(System.getProperty("coldb.create.cachetable.minmax.index.disable", "true"))) {
                    return minMaxOption;
                }
            } else if (Boolean.valueOf(System.getProperty("coldb.create.table.minmax.index.disable", "false"))) {
                return minMaxOption;
            }
        }

        return "";
    }

    /**
     * Joins the result column names with commas and trims the trailing comma. A query returning
     * zero columns makes substring throw.
     */
    public static String getColumnNames(String query, Adapter colStoreAdapter) throws Exception {
        ResultSetMetaData resultMeta = null;
        int colCount = 0;
        resultMeta = (ResultSetMetaData) SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
        colCount = resultMeta.getColumnCount();
        String columnNames = "";
        for (int i = 1; i <= colCount; i++) {
            columnNames += resultMeta.getColumnName(i) + ",";
        }
        columnNames = columnNames.substring(0, columnNames.length() - 1);
        return columnNames;
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
