package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optimizer statistics of columnar-store tables. PostgreSQL (CStore) gathers them with ANALYZE.
 * Vectorwise creates them with the CREATE STATISTICS statement when
 * zdb.columnardb.statistics.statement is set, and otherwise with its optimizedb tool.
 */
public class Statistics {

    private static final Logger LOGGER = Logger.getLogger(Statistics.class.getName());

    /**
     * Returns true once the statistics are generated; a failure throws.
     */
    public static boolean generateStatistics(String tableName, Adapter colStoreAdapter) throws Exception {
        if (!ChangeDataController.isVectorwiseEngine) {
            analyzeCStoreTable(new String[]{tableName}, colStoreAdapter);
        } else if (ChangeDataController.isStatisticByStatement) {
            SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("GenerateStatistics_VW", new Object[][]{{"TABLENAME", tableName}}), colStoreAdapter);
        } else {
            ScriptUtil.executeCommandTask("optimizedb " + ChangeDataController.colDBDatabase + " -r" + tableName);
        }
        LOGGER.log(Level.INFO, "Statistics generated for {0}", tableName);
        return true;
    }

    public static boolean generateStatistics(long tableId, Adapter colStoreAdapter) throws Exception {
        return generateStatistics("T_" + tableId, colStoreAdapter);
    }

    /**
     * Vectorwise only: drops the statistics of table T_&lt;tableId&gt;.
     */
    public static void dropStatistics(long tableId, Adapter colStoreAdapter) throws Exception {
        SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DropStatistics_VW", new Object[][]{{"TABLENAME", "T_" + tableId}}), colStoreAdapter);
    }

    /**
     * PostgreSQL: analyzes the given tables in one statement, e.g. the staging tables before they
     * are applied.
     */
    public static void analyzeCStoreTable(String[] tableNames, Adapter colStoreAdapter) throws Exception {
        SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("AnalyzeTables", new Object[][]{{"TABLENAMES", tableNames}}), colStoreAdapter);
    }
}
