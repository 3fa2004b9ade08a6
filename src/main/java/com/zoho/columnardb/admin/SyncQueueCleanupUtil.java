package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.DBSyncInterruptedException;

/**
 * Stops running syncs at their next check point while the sync queue is being cleaned up
 * (ChangeDataController.toBeCleanupSyncQueue).
 */
public class SyncQueueCleanupUtil {

    public static void throwErrorifSyncQueueCleanupInProgress() throws DBSyncInterruptedException {
        if (ChangeDataController.toBeCleanupSyncQueue) {
            throw new DBSyncInterruptedException("DB SYNC Interrupted Exception", "Sync queue cleanup is in progress");
        }
    }
}
