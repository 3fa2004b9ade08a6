package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * to get queries for exist sync of tables without a sync flag
 */
public class SyncWithoutFlag extends SyncFlagType 
{
    private static final Logger LOGGER = Logger.getLogger(SyncWithoutFlag.class.getName());

    /**
     * creates a sync type with the sync flag disabled
     */
    public SyncWithoutFlag()
    {
        // Passing false disables the sync flag for this type.
        super(false);
    }

    /**
     * Not required
     */
    @Override
    public void updateCDCTable(int colSyncFlagBitPosition, String tableName, String syncStartTime, ReUseRptSlaveAdapter adap) throws Exception
    {
        // Only logs: without a flag no rows are marked, so there is no CDC update.
        log("No records to update for cdc table since Sync flag is disabled for this table "+ tableName);
    }

    /**
     * Not required
     */
    @Override
    public void markRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception
    {
        log("No records to mark for exist sync since Sync flag is disabled for this table "+ tableName);
    }

    /**
     * Not required
     */
    @Override
    public void deleteCDCRowsForExistSync(ReUseRptSlaveAdapter adap) throws Exception
    {
        log("No records to delete fro exist sync since sync flag is disabled for this table "+ tableName);
    }

    /**
     * select rows from dml_cdc table to delete those for exists sync for this table
     */
    @Override
    public String getDeleteRowsIdQueryString() throws Exception
    {
        log("select row_id from dml_cdc table to delete those for exist sync for this table "+ tableName);

        return QueryUtil.getSQLString("GetDeletedRowsIdForSyncWithoutSyncFlag",valuesArr);
    }

    /**
     * select rows from original table to insert into table_insert for exists sync for this table
     */
    @Override
    public String getRowsToInsertQueryString() throws Exception
    {
        log("select rows to insert into table _insert table for exist sync for this table "+ tableName);

        return QueryUtil.getSQLString("GetModifiedRowsForSyncWithoutSyncFlag",valuesArr);
    }

    /**
     * select _ZDBID of modified rows to insert for exists sync for this table
     */
    @Override
    public String getInsertRowsIdQueryString() throws Exception
    {
        log("select _ZDBID to insert into table for exist sync for this table "+ tableName);

        return QueryUtil.getSQLString("GetModifiedRowsIdForSyncWithoutSyncFlag",valuesArr);
    }

    /**
     * Not required
     */
    @Override
    public String getResetOldMarkedRowsQueryString() throws Exception
    {
        log("no records to reset since no rows are marked for exist sync since Sync flag is disabled for this table "+ tableName);

        // Returns an empty string rather than null, since no rows were ever marked to reset.
        return "";
    }

    /**
     * select rows from original table to insert as a full content of a table in _temp table
     */
    @Override
    public String getRowsToTempTableQueryString() throws Exception
    {
        log("select rows to insert into table _temp table for exist sync for this table "+ tableName);

        // The full-content temp table uses the new-sync-model query, unlike
        // getRowsToInsertQueryString.
        return QueryUtil.getSQLString("GetModifiedRowsForNewSyncModelWithoutSyncFlag", valuesArr);
    }

    private static void log(Object msg)
    {
        LOGGER.log(Level.INFO, msg.toString());
    }    
}
