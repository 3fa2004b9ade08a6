/*
 * Strategy base for reading changed CDC rows. getSyncFlagType picks the subclass from one flag.
 * setAllFields then loads the current table's values into valuesArr, and the subclass methods
 * build or run their statements from that array. Each new table needs a new setAllFields call,
 * which replaces the whole array.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.sql.Timestamp;

/**
 * How an exist sync reads the changed rows of a table's CDC table: with this controller's bit pair
 * in SYNC_FLAG (SyncWithFlag) or by modification time alone (SyncWithoutFlag). One instance serves
 * one applier, and setAllFields sets the table before each table's exist sync.
 */
public abstract class SyncFlagType
{
    /**
     * Fixed at construction; SyncWithFlag passes true.
     */
    private final boolean isSyncWithFlag;

    /**
     * Kept apart from valuesArr for the subclass log messages.
     */
    protected String tableName;

    /**
     * Template parameters of the current table, filled by setAllFields.
     */
    protected Object[][] valuesArr;

    protected SyncFlagType(boolean isSyncWithFlag)
    {
        this.isSyncWithFlag = isSyncWithFlag;
    }

    /**
     * A new object on every call, since it holds the current table's fields.
     */
    public static SyncFlagType getSyncFlagType(long zuId, long dbId, boolean isSyncWithFlagEnabled)
    {
        if (isSyncWithFlagEnabled)
        {
            return new SyncWithFlag();
        }
        return new SyncWithoutFlag();
    }

    public boolean isSyncWithFlag()
    {
        return isSyncWithFlag;
    }

    /**
     * controllerBit is 4^(position-1), bitOprWhere the mask of both bits of this controller,
     * controllerBitReset every other bit of the 30, and controllerBitSet the new flag (1 or 2) in
     * this controller's pair. The two times are quoted by the templates.
     */
    public void setAllFields(String tableName, int controllerBit, int controllerBitSet, int controllerBitReset, int bitOprWhere, int lastSyncFlag, Timestamp lastSyncTime, Timestamp lastSyncMinusTransTime)
    {
        this.tableName = tableName;
        // Example for pair position 2: controllerBit 4, bitOprWhere 12, controllerBitReset
        // 1073741823 − 12 = 1073741811, and controllerBitSet 4 for flag 1 or 8 for flag 2.
        this.valuesArr = new Object[][] {
                {"TABLENAME", tableName},
                {"CONTROLLER_BIT", controllerBit},
                {"CONTROLLER_BIT_SET", controllerBitSet},
                {"CONTROLLER_BIT_RESET", controllerBitReset},
                {"BIT_OPR_WHERE", bitOprWhere},
                {"LAST_SYNC_FLAG", lastSyncFlag},
                {"LAST_SYNC_TIME", lastSyncTime},
                {"LAST_SYNC_MINUS_TRANS_TIME", lastSyncMinusTransTime}};
    }

    /**
     * Called after a full load that started at syncStartTime (epoch milliseconds as text).
     */
    public abstract void updateCDCTable(int colSyncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter adap) throws Exception;

    /**
     * Both this and the query-string getters read valuesArr and tableName, so setAllFields must
     * have run for the current table; updateCDCTable does not need it.
     */
    public abstract void markRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception;

    public abstract void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception;

    public abstract String getDeleteRowsIdQueryString() throws Exception;

    public abstract String getRowsToInsertQueryString() throws Exception;

    public abstract String getInsertRowsIdQueryString() throws Exception;

    /**
     * An empty string means there is nothing to reset.
     */
    public abstract String getResetOldMarkedRowsQueryString() throws Exception;

    public abstract String getRowsToTempTableQueryString() throws Exception;
}
