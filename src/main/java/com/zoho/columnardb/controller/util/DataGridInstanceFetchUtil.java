/*
 * Reads the grid role from a System property on every call. For the other grid, it queries that
 * grid's admin DB for its read-only status.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether this controller serves the main, read-write data grid or the read-only DR grid
 * (setting coldb.datagrid.readonly, false by default).
 */
public class DataGridInstanceFetchUtil {

    private static final Logger LOGGER = Logger.getLogger(DataGridInstanceFetchUtil.class.getName());

    public static boolean isReadOnlyDataGrid() {
        // Only a value equal to true, in any letter case, makes the grid read-only; any other text
        // counts as read-write.
        return Boolean.parseBoolean(System.getProperty("coldb.datagrid.readonly", "false"));
    }

    public static boolean isReadWriteDataGrid() {
        return !isReadOnlyDataGrid();
    }

    /**
     * Whether the other grid's admin DB is the writable master of its cluster; the one caller, a DR
     * controller's start, asks with grid "OtherGrid".
     */
    public static boolean isRWMasterCluster(String grid) throws Exception {
        DBServerIpCred adminCred = RowStoreUtil.getOtherGridAdminUserCredentials();
        Object readOnly = SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetReadOnlyStatus", true), new RptSlaveAdapter(adminCred));
        // Only a non-null value that trims to 0 counts as master; null, 1 or any other text
        // returns false.
        boolean isMaster = readOnly != null && "0".equals(readOnly.toString().trim());
        // The grid argument only labels this log line.
        LOGGER.log(Level.INFO, "{0} admin DB {1} read_only = {2}", new Object[]{grid, adminCred.ipAddr, readOnly});
        return isMaster;
    }
}
