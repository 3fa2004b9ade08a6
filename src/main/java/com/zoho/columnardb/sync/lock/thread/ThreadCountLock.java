/*
 * Keeps two static counters behind the class monitor. threadCount holds the jobs counted against
 * the core threads, and additionalCoreThreadCount the threads this class added to SyncQueue's
 * default pool. updateThreadCount, cleanupThreadCount and resetThreadCount move the first.
 * changeCoreThreadCount moves the second together with the pool's core and maximum sizes. Every
 * successful add must be paired with one remove, which addCoreThreadWhileWaitingForLock does in a
 * finally block. The core count that updateThreadCount compares against rises with each added
 * thread, so a waiting job makes room for one more counted job.
 */
package com.zoho.columnardb.sync.lock.thread;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the sync jobs that take a thread of SyncQueue's default pool against its core threads
 * (SyncConfigurationUtil.maximumCoreThreadsAllowed plus the threads added below). A job that waits
 * for a lock, or materializes query tables, adds a core thread for that time so that it does not
 * keep others from running; the pool never grows beyond
 * max(coldb.default.max.worker.thread.count, maximumCoreThreadsAllowed) threads.
 */
public class ThreadCountLock {

    private static final Logger LOGGER = Logger.getLogger(ThreadCountLock.class.getName());

    /**
     * Both decrements check for a positive value first, so the count never goes below zero.
     */
    private static int threadCount = 0;

    /**
     * Threads added here and not yet removed; the configured core threads are never counted in it.
     */
    private static int additionalCoreThreadCount = 0;

    /**
     * "ADD" counts a new job, "SUB" takes one back (it moved to the query table pool). Returns
     * whether the count is within the core threads, that is whether an added job finds a free
     * core thread.
     */
    public static synchronized boolean updateThreadCount(String operation) {
        // Any operation other than "ADD" or "SUB" changes nothing and only reports the current
        // state.
        if ("ADD".equals(operation)) {
            threadCount++;
        } else if ("SUB".equals(operation) && threadCount > 0) {
            threadCount--;
        }
        // Example: with 4 configured core threads and one added for a waiting job, the fifth ADD
        // gives 5 <= 5, true, and the sixth gives false.
        int coreThreadCount = getCoreThreadCount();
        log("thread count after " + operation + " is " + threadCount + " of " + coreThreadCount + " core threads");
        return threadCount <= coreThreadCount;
    }

    /**
     * A job leaving the queue; jobs that never counted pass false.
     */
    public static synchronized void cleanupThreadCount(boolean allowToUpdateThreadCount) {
        if (allowToUpdateThreadCount && threadCount > 0) {
            threadCount--;
        }
    }

    /**
     * Called when the queue is empty, so no job is counted any more.
     */
    public static synchronized void resetThreadCount() {
        threadCount = 0;
    }

    /**
     * Waits on the lock object of lockType ("ClusterLock" or "TableLock"), whose monitor the caller
     * holds, until it is notified. While it waits, a job that counts a thread adds one core thread
     * to the pool, and takes it away again once woken.
     */
    public static void addCoreThreadWhileWaitingForLock(ClusterIpNotifyObject clusterIpNotifyObject, DependingTablesSyncLock dependingTablesSyncLock, String lockType, boolean allowToUpdateThreadCount, Long requestTime) throws Exception {
        // Any lockType other than "ClusterLock" selects dependingTablesSyncLock.
        Object lockObject = "ClusterLock".equals(lockType) ? clusterIpNotifyObject : dependingTablesSyncLock;
        // Short-circuit: a job that is not counted never calls changeCoreThreadCount, so it never
        // adds a thread.
        boolean isCoreThreadAdded = allowToUpdateThreadCount && changeCoreThreadCount(1);
        try {
            log("request " + requestTime + " waiting for " + lockType + (isCoreThreadAdded ? " with one core thread added" : ""));
            // Releases the caller's monitor while waiting and takes it back on waking. It returns
            // on any wakeup, so whether the lock is free is for the caller to check.
            lockObject.wait();
        } finally {
            // Runs even when wait throws InterruptedException, so an added thread is always taken
            // away again.
            if (isCoreThreadAdded) {
                changeCoreThreadCount(-1);
            }
        }
    }

    /**
     * Returns true only when a thread was added, so the caller knows to take it away.
     */
    public static boolean increaseMaximumAllowedCoreThreadCount() {
        return changeCoreThreadCount(1);
    }

    /**
     * Does nothing when no thread was added here, so it cannot go below the configured core
     * threads.
     */
    public static void decreaseMaximumAllowedCoreThreadCount() {
        changeCoreThreadCount(-1);
    }

    private static int getCoreThreadCount() {
        return SyncConfigurationUtil.maximumCoreThreadsAllowed + additionalCoreThreadCount;
    }

    /**
     * Grows (maximum first) or shrinks (core first) the default pool by one thread. Growing stops at
     * the pool limit and shrinking at the threads added here; the result says whether the pool
     * changed.
     */
    private static synchronized boolean changeCoreThreadCount(int change) {
        ThreadPoolExecutor threadPoolEx = SyncQueue.getQueue().getThreadPoolExecutor();
        // The new size comes from the pool's current core size plus change, not from the
        // configured count plus additionalCoreThreadCount.
        int poolSize = threadPoolEx.getCorePoolSize() + change;
        if (change > 0) {
            // Example: with a default maximum of 6 and 4 configured core threads, the limit is 6;
            // at core size 6 an add gives 7 > 6 and is refused.
            if (poolSize > Math.max(ChangeDataController.defaultMaxSyncWorkerThreadCount, SyncConfigurationUtil.maximumCoreThreadsAllowed)) {
                log("core threads not added as the pool has reached its limit of " + threadPoolEx.getCorePoolSize());
                return false;
            }
            // The order keeps core from ever rising above maximum in between, a state that
            // ThreadPoolExecutor's setters refuse.
            SyncQueue.getQueue().setMaximumPoolSize(poolSize);
            SyncQueue.getQueue().setCorePoolSize(poolSize);
        } else {
            // Only threads added here may be taken away, so the pool never shrinks below its
            // configured core size through this method.
            if (additionalCoreThreadCount <= 0) {
                return false;
            }
            SyncQueue.getQueue().setCorePoolSize(poolSize);
            SyncQueue.getQueue().setMaximumPoolSize(poolSize);
        }
        // Reached only after the pool size changed, so the counter always matches the threads
        // actually added.
        additionalCoreThreadCount += change;
        return true;
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
