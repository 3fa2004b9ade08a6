package com.zoho.columnardb.admin;

/**
 * Holds the audit row (ColDBSyncLog) of the sync request the current thread works on. The servlet
 * sets it for the request thread and SyncDBObject again for the worker thread; ColDBSyncLog.logData
 * clears it once the row is written.
 */
public class LogColDBSyncThreadLocal {

    private static final ThreadLocal<ColDBSyncLog> COLDB_SYNC_LOG = new ThreadLocal<ColDBSyncLog>();

    public static void setColDBSyncLogObj(ColDBSyncLog colDBSyncLog) {
        COLDB_SYNC_LOG.set(colDBSyncLog);
    }

    public static ColDBSyncLog getColDBSyncLogObj() {
        return COLDB_SYNC_LOG.get();
    }

    public static void clear() {
        COLDB_SYNC_LOG.remove();
    }
}
