/*
 * A TimerTask whose run method loops forever. When the node is a read-write data grid and the
 * default scheduler is allowed, it hands cluster-wise sync queue jobs to the executor once per
 * second until every queue is empty, then logs the time taken. It sleeps five minutes between
 * rounds. Any exception, including an interruption during a sleep, ends the loop and the task.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.ClusterwiseSyncQueue;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterWiseJobScheduler extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(ClusterWiseJobScheduler.class.getName());

    @Override
    public void run() {
        try {
            while (true) {

                if (DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.isDefaultSchedulerAllowed()) {

                    long startTime = System.currentTimeMillis();
                    ClusterwiseSyncQueue clusterwiseQueue = ClusterwiseSyncQueue.getClusterwiseSyncQueue();

                    // The do-while submits at least once even if every queue is already empty.
                    do {
                        clusterwiseQueue.addJobToExecutor();
                        Thread.sleep(1000L);
                    } while (!clusterwiseQueue.isAllQueueEmpty());

                    long endTime = System.currentTimeMillis();
                    LOGGER.log(Level.INFO, "All jobs in the clusterWiseQueue are processed.\nJobs Include from TableSyncScheduler and QueryTableMaterializer\nTime taken : {0}\n", endTime - startTime);
                }
                Thread.sleep(300000L); // Sleep 5 minutes
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while submitting jobs to cluster wise sync queue", e);
        }
    }

}
