/*
 * Runs and renders the flag-based statements. markRowsForExistSync and updateCDCTable execute
 * updates on the given adapter and log the row counts. The getters only fill named SQL templates
 * from QueryUtil with valuesArr and return the text for the caller to run. A round calls
 * setAllFields first, then markRowsForExistSync, then the read getters, and the reset query once
 * applied.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exist sync with a sync flag. Every controller owns two bits of SYNC_FLAG in the CDC rows, and
 * the triggers zero the whole column whenever a row changes. This controller's pair reads:
 * 0 changed and not yet taken, 1 or 2 taken by the sync round with that flag, 3 synced.
 * <ul>
 * <li>A round with new flag N first marks every 0 row with N, then reads the rows marked N. Rows
 * still marked N by an earlier round that failed are read again with them.</li>
 * <li>Once the round is applied, the rows of the previous round (the last flag) become 3, so the
 * next round, which reuses that flag, does not read them again.</li>
 * <li>After a full load the rows changed up to its start are marked 1, the flag a new sync
 * records.</li>
 * </ul>
 */
public class SyncWithFlag extends SyncFlagType
{
    private static final Logger LOGGER = Logger.getLogger(SyncWithFlag.class.getName());

    /**
     * creates a sync type with the sync flag enabled
     */
    public SyncWithFlag()
    {
        super(true);
    }

    /**
     * marks the rows loaded by a new sync with flag 1 in this controller's pair
     */
    @Override
    public void updateCDCTable(int colSyncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter adap) throws Exception
    {
        // The same arithmetic as ChangeDataApplier.syncExisting, with the flag a new sync records.
        int controllerBit = (int) Math.pow(4.0, colSyncFlagBitPosition - 1);
        // 1073741823 is 2^30 − 1, all 30 flag bits; for position 3, controllerBit is 16, the pair
        // mask 48 and controllerBitReset 1073741775. Positions 1 to 15 keep the pair inside those
        // 30 bits and the arithmetic inside int.
        int controllerBitReset = 1073741823 - (controllerBit * 3);
        // Flag 1 is one times controllerBit in this controller's pair.
        int controllerBitSet = controllerBit;
        // syncStartTime must be epoch milliseconds in decimal; other text throws
        // NumberFormatException before any update runs.
        Timestamp syncStartTimestamp = new Timestamp(Long.parseLong(syncStartTime));

        // The template receives its own four parameters rather than valuesArr, so no setAllFields
        // call is needed first.
        String updateQueryStr = QueryUtil.getSQLString("UpdateCDCTableForSyncWithSyncFlag", new Object[][] {{"TABLENAME", tableName}, {"CONTROLLER_BIT_RESET", controllerBitReset}, {"CONTROLLER_BIT_SET", controllerBitSet}, {"SYNC_START_TIME", syncStartTimestamp}});
        int updatedCount = SQLQueryAPI.executeUpdate(updateQueryStr, adap);
        log("cdc rows marked as synced after new sync for table " + tableName + " : " + updatedCount);
    }

    /**
     * marks the changed rows of the table with this round's flag
     */
    @Override
    public void markRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception
    {
        // Runs on the caller's adapter; the count is only logged, so zero marked rows is not an
        // error here.
        int markedCount = SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("MarkRowsForSyncWithSyncFlag", valuesArr), adap);
        log("cdc rows marked for exist sync for table " + tableName + " : " + markedCount);
    }

    /**
     * Not required: the CDC rows are shared by every controller of the row store, so they are
     * only trimmed by the CDC cleanup once the oldest instance has synced them.
     */
    @Override
    public void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception
    {
        log("No records to delete for exist sync since cdc rows are shared with other controllers for this table " + tableName);
    }

    /**
     * select row_id of the rows marked with this round's flag
     */
    @Override
    public String getDeleteRowsIdQueryString() throws Exception
    {
        return QueryUtil.getSQLString("GetDeletedRowsIdForSyncWithSyncFlag", valuesArr);
    }

    /**
     * select rows from original table marked with this round's flag to insert into _insert table
     */
    @Override
    public String getRowsToInsertQueryString() throws Exception
    {
        return QueryUtil.getSQLString("GetModifiedRowsForSyncWithSyncFlag", valuesArr);
    }

    /**
     * select _ZDBID of the rows marked with this round's flag that still exist
     */
    @Override
    public String getInsertRowsIdQueryString() throws Exception
    {
        return QueryUtil.getSQLString("GetModifiedRowsIdForSyncWithSyncFlag", valuesArr);
    }

    /**
     * sets the rows of the previous round to synced (3)
     */
    @Override
    public String getResetOldMarkedRowsQueryString() throws Exception
    {
        return QueryUtil.getSQLString("ResetOldMarkedRowsForSyncWithSyncFlag", valuesArr);
    }

    /**
     * select the marked rows with the original table's columns (null for deleted rows) for the _temp table
     */
    @Override
    public String getRowsToTempTableQueryString() throws Exception
    {
        return QueryUtil.getSQLString("GetModifiedRowsForNewSyncModelWithSyncFlag", valuesArr);
    }

    private static void log(Object msg)
    {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
