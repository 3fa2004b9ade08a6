/*
 * Decides and waits for the fallback answer of a materialized query-table request.
 * needToFallBackRequestNow checks lock flags the caller computed and updates duplicates.
 * acquireSyncLockForFallBack blocks the request thread on the request object's monitor. It reads
 * SyncQueue.queueSet to see whether the sync is pending and TableLock.dependingTablesSyncLockMap
 * to see whether its tables were released.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.lock.table.TableLock;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Materialized query-table requests that may fall back (response 15) instead of waiting for the
 * whole materialization: they are answered once the base tables are synced, or at once when the
 * sync cannot start now. The sync itself goes on either way.
 */
public class FallbackControllerLock {

    private static final Logger LOGGER = Logger.getLogger(FallbackControllerLock.class.getName());

    /**
     * True when the request cannot start at once because its tables or its cluster are taken. Its
     * duplicates are then answered 15 too. Busy core threads alone do not count, since the query
     * table pool takes such a request.
     */
    public static boolean needToFallBackRequestNow(SyncDBObject syncDBObject, boolean isTableLockAvailable, boolean isClusterIpLockAvailable, boolean isLessThanCoreThreadsRunning) {
        // A free table lock with a taken cluster lock gives true; both free gives false whatever
        // the core thread count.
        boolean needToFallBack = !isTableLockAvailable || !isClusterIpLockAvailable;
        log("fallback check for request " + syncDBObject.requestIDVal + " table lock available " + isTableLockAvailable + " cluster lock available " + isClusterIpLockAvailable
                + " core thread available " + isLessThanCoreThreadsRunning + " so fallback now " + needToFallBack);
        if (needToFallBack) {
            AlreadyInQueue.updateAlreadyInQueueFallbackStatus(syncDBObject);
        }
        return needToFallBack;
    }

    /**
     * Waits at most timeoutSec seconds. It ends when the sync is done (its response stays), or,
     * answering 15, as soon as the sync lock of the request's tables is released, that is when a
     * materializing sync holding them has finished its base tables. On timeout the response is left
     * as it is. The release is polled every second; the end of the sync wakes the wait at once.
     */
    public static void acquireSyncLockForFallBack(SyncDBObject syncDBObject, int timeoutSec, boolean isTableLockAvailable) throws Exception {
        // 1000L makes the product long, so a large timeoutSec cannot overflow int; 30 seconds puts
        // the end 30000 ms ahead.
        long endTime = System.currentTimeMillis() + timeoutSec * 1000L;
        log("waiting for sync lock release of request " + syncDBObject.requestIDVal + " table lock available " + isTableLockAvailable + " time out " + timeoutSec);
        // Leaving the queue set ends the loop and the method without touching the response.
        while (SyncQueue.queueSet.contains(syncDBObject)) {
            // Checked before the timeout, so a release seen on the last pass still yields 15.
            if (isSyncLockRemoved(syncDBObject)) {
                syncDBObject.setResponse(SyncConstants.MATERIALIZE_VIEW_FALLBACK);
                AlreadyInQueue.updateAlreadyInQueueFallbackStatus(syncDBObject);
                log("sync lock released so sending fallback response for request " + syncDBObject.requestIDVal);
                return;
            }
            long remainingTime = endTime - System.currentTimeMillis();
            // A timeoutSec of 0 or less returns here after a single lock check, without waiting.
            if (remainingTime <= 0) {
                log("sync lock not released within time out for request " + syncDBObject.requestIDVal);
                return;
            }
            synchronized (syncDBObject) {
                // wait needs the object's monitor and frees it while sleeping. With 2500 ms left
                // it sleeps at most 1000, and the loop rechecks after any wakeup, spurious or not.
                syncDBObject.wait(Math.min(remainingTime, 1000L));
            }
        }
    }

    private static boolean isSyncLockRemoved(SyncDBObject syncDBObject) {
        DependingTablesSyncLock dependingTablesSyncLock = TableLock.dependingTablesSyncLockMap.get(syncDBObject.dbId);
        // No lock entry for the database counts as not released, so the wait goes on.
        if (dependingTablesSyncLock == null) {
            return false;
        }
        // Held while checking, so the check does not interleave with other code synchronized on
        // the same lock object.
        synchronized (dependingTablesSyncLock) {
            return dependingTablesSyncLock.isSyncLockRemoved(syncDBObject.getDependingTablesList(true), 2);
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
