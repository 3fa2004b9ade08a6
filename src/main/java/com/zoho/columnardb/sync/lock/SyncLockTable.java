/*
 * Brackets a sync with SyncLock rows in the admin DB. insertIntoSyncLockTable adds one row per
 * locked base table in a single transaction before the sync marks CDC rows. One of the
 * removeFromSyncLockTable overloads deletes them afterwards, always by this node's id and the same
 * table list. The table-sync overload passes the request's fields to the six-argument one. The
 * four-argument overload runs at the end of a sync and deletes only rows that were inserted and
 * not yet removed, so with the right flags each row set is deleted once.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SyncLock rows of the admin DB: one row per base table, tagged with this node, held while a
 * sync marks and applies that table's CDC rows with this controller's sync flag bits. Unlike the
 * in-memory locks they hold across a sync queue cleanup; a node's rows left by a stop are removed
 * at its next start (DeleteSyncLock). A sync without the flag marks nothing, so it takes no row.
 */
public class SyncLockTable {

    private static final Logger LOGGER = Logger.getLogger(SyncLockTable.class.getName());

    /**
     * Inserts one row per table of the request's TableEntry list, all in one transaction. Returns
     * true when the sync may go on: the rows are in, or none is needed (no flag, or no table);
     * ChangeDataController.isSyncLocksAcquired retries until true. When another sync holds one of the
     * tables, nothing is inserted and the insert's exception, whose message holds "insert into
     * SyncLock values", is thrown.
     */
    public static boolean insertIntoSyncLockTable(SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
        // false selects the locked base tables; the deletes later read the same list, so the rows
        // removed match the rows inserted.
        List<Long> tableIds = syncDBObject.getDependingTablesList(false);
        // A sync without the flag, or with no tables, returns true without touching the admin DB,
        // so the caller's retry loop ends at once.
        if (!isSyncWithFlag || tableIds == null || tableIds.isEmpty()) {
            log("sync lock rows are not needed for dbId " + syncDBObject.dbId);
            return true;
        }
        // One timestamp for all rows of this request, taken before the transaction starts.
        long lockedTime = System.currentTimeMillis();
        // EXISTING_OR_CREATE_TXN joins a transaction already open on this thread or starts one;
        // the inserts below run through this adapter.
        RowStoreTransAdapter adminTransAdapter = new RowStoreTransAdapter(ChangeDataController.adminCredential, TransactionOption.EXISTING_OR_CREATE_TXN);
        RowStoreTransHandler.INST.invokeInTransaction(new Task() {
            @Override
            public Object execute(Object callBackData) throws Exception {
                for (Long tableId : tableIds) {
                    // Each row carries this node's id and instance id; deletes match on NODEID, so
                    // they only ever remove this node's rows.
                    String insertQuery = QueryUtil.getSQLString("InsertIntoSyncLock", new Object[][] {{"DBID", syncDBObject.dbId}, {"TABLEID", tableId}, {"NODEID", ChangeDataController.nodeID}, {"INSTANCEID", ChangeDataController.instanceID}, {"LOCKED_TIME", lockedTime}});
                    SQLQueryAPI.executeUpdate(insertQuery, adminTransAdapter);
                }
                return null;
            }
        }, null);
        log("sync lock rows inserted for dbId " + syncDBObject.dbId + " for tables " + tableIds);
        return true;
    }

    /**
     * Table sync, once its base tables are synced: removes the rows of a request that took them,
     * and for a materializing request marks its tables as released so that waiting fallback
     * requests can be answered. Returns whether rows were removed.
     */
    public static boolean removeFromSyncLockTable(SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
        return removeFromSyncLockTable(syncDBObject.dbId, syncDBObject.getDependingTablesList(false), syncDBObject.getDependingTablesList(true), syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded, isSyncWithFlag);
    }

    /**
     * DB sync, once its base tables are synced. tableEntryList holds the locked base tables and
     * mapEntryList every table and query table of the DB. Returns whether rows were removed.
     */
    public static boolean removeFromSyncLockTable(long dbId, List<Long> tableEntryList, List<Long> mapEntryList, boolean isMaterialize, boolean isSyncLockTaken, boolean isSyncWithFlag) throws Exception {
        boolean isRemoved = false;
        // Rows exist only when this sync has the flag and took the lock; in any other case nothing
        // is deleted and false is returned.
        if (isSyncWithFlag && isSyncLockTaken) {
            deleteSyncLockRows(dbId, tableEntryList);
            isRemoved = true;
        }
        // Independent of the flag: a materializing request marks every table of mapEntryList as
        // released, whether or not it took rows.
        if (isMaterialize) {
            TableLock.updateSyncLockRemovedFlag(dbId, mapEntryList);
        }
        return isRemoved;
    }

    /**
     * End of a sync: removes the rows only if this sync inserted them and has not removed them
     * yet.
     */
    public static void removeFromSyncLockTable(boolean isSyncLock, boolean isSyncLockRemoved, SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
        // Example: a sync that took rows and removed them during table sync passes
        // isSyncLockRemoved true and skips this; one that failed before that point deletes them
        // here.
        if (isSyncWithFlag && isSyncLock && !isSyncLockRemoved) {
            deleteSyncLockRows(syncDBObject.dbId, syncDBObject.getDependingTablesList(false));
        }
    }

    private static void deleteSyncLockRows(long dbId, List<Long> tableIds) throws Exception {
        // With no tables there are no rows, so no delete is built with an empty id list.
        if (tableIds == null || tableIds.isEmpty()) {
            return;
        }
        // Matches on node id and the table id array only; dbId is used just for the log line.
        String deleteQuery = QueryUtil.getSQLString("DeleteFromSyncLock", new Object[][] {{"NODEID", ChangeDataController.nodeID}, {"TABLEIDS", tableIds.toArray()}});
        // The delete runs through a new RptSlaveAdapter, not inside the transaction adapter used
        // for the inserts.
        int deletedCount = SQLQueryAPI.executeUpdate(deleteQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
        log("sync lock rows removed for dbId " + dbId + " : " + deletedCount);
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
