/*
 * Hands batches from a producer thread to one lazily started loader thread through a bounded
 * ArrayBlockingQueue, and the loader passes each batch to the subclass's consume. The two threads
 * share the queue and exInLoad, which lets a loader failure stop the producer. RowStoreFetcher
 * calls addNewProduce for each batch, addLastProduce for the last one, then finished.
 */
package com.zoho.columnardb.controller.vw.load;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ParallelConsumer {

    private final BlockingQueue outQueue;
    /**
     * Matched by identity, so no real batch can be taken for it.
     */
    private final Object finishedFlag = new Object();
    private final int queueSize;
    private final int queueWaitTime;
    private Thread loaderThread;
    /**
     * Written by the loader thread on failure; the producer checks it before and during offering
     * and rethrows it.
     */
    volatile Throwable exInLoad;

    private long putWaitedTime = 0;
    private long takeWaitedTime = 0;

    protected int readBatchCount = 0;
    protected int writeBatchCount = 0;

    private String name;
    private static final Logger LOGGER = Logger.getLogger(ParallelConsumer.class.getName());

    public ParallelConsumer(String nameArg) {
        name = nameArg;
        // Both settings fall back to 2 when the property is missing or unparsable; queueWaitTime
        // is counted in minutes.
        queueSize = Integer.getInteger("zdb.columnardb.loader.queue.size", 2);
        queueWaitTime = Integer.getInteger("zdb.columnardb.loader.queue.wait.time", 2);
        outQueue = new ArrayBlockingQueue(queueSize);
    }

    public void addNewProduce(Object data) throws Exception {
        initLoaderThread();
        log("Read : " + readBatchCount);
        long curTime = System.currentTimeMillis();
        boolean insertedIntoQueue = false;
        int secondsElapsedForOffer = 0;
        // Offers in 5-second slices so a loader failure ends the wait early; the default of 2
        // allows 24 tries, about 120 seconds.
        while (!insertedIntoQueue && secondsElapsedForOffer < queueWaitTime * 60 && exInLoad == null) {
            insertedIntoQueue = outQueue.offer(data, 5, TimeUnit.SECONDS);
            secondsElapsedForOffer += 5;
        }
        // A loader that is still blocked is interrupted, and the loader's own error is reported in
        // preference to the timeout message.
        if (!insertedIntoQueue) {
            if (loaderThread.isAlive()) {
                try {
                    loaderThread.interrupt();
                } catch (Exception ex) {
                    log(ex);
                }
            }
            if (exInLoad != null) {
                throw new RuntimeException(exInLoad);
            } else {
                throw new RuntimeException("The offer timed out for readBatchCount " + readBatchCount);
            }
        }
        readBatchCount++;
        putWaitedTime += (System.currentTimeMillis() - curTime);
    }

    public void addLastProduce(Object data) throws Exception {
        // With nothing queued yet, the only batch is consumed on the caller's thread, no loader
        // thread starts, and finished queues nothing.
        if (readBatchCount == 0) {
            _consume(data);
            dataFinished();
        } else {
            addNewProduce(data);
        }
    }

    public abstract void consume(Object data) throws Exception;

    public abstract void dataFinished() throws Exception;

    public abstract String getThreadId();

    public abstract void exec(String cmd, boolean ignoreException) throws Exception;

    private void initLoaderThread() throws Exception {
        if (exInLoad != null) {
            throw new RuntimeException(exInLoad);
        }
        if (loaderThread == null) {
            loaderThread = new Thread(new Runnable() {
                public void run() {
                    consumeDataFromQueue();
                }
            });
            loaderThread.start();
        }
    }

    private void consumeDataFromQueue() {
    	log("Request ID on " + name + " Thread is " + getThreadId() + " --- Current time is " + System.currentTimeMillis());
        while(true){
            Object newOutData = null;
            try {
                newOutData = poll();
                if (newOutData != finishedFlag) {
                    _consume(newOutData);
                }
                else {
                    // The second marker is taken only after dataFinished returns, which is what
                    // lets finished return only once dataFinished has completed.
                    dataFinished();
                    // To clear the item in queue.
                    poll();
                    break;
                }
            }
            catch (Throwable ex) {
                // The error is recorded before rethrowing so the producer thread sees it.
                exInLoad = ex;
                log("Exception on Request ID on " + name + " Thread is " + getThreadId() + " --- Current time is " + System.currentTimeMillis());
                throw new RuntimeException(ex);
            }
        }
    }

    private Object poll() throws Exception {
        long curTime = System.currentTimeMillis();
        // Null means nothing arrived within queueWaitTime minutes.
        Object newOutData = outQueue.poll(queueWaitTime, TimeUnit.MINUTES);
        if (newOutData == null) {
            throw new RuntimeException("The Poll timed out");
        }
        takeWaitedTime += (System.currentTimeMillis() - curTime);
        return newOutData;
    }

    private void _consume(Object data) throws Exception {
        // Counted before consume runs, so the first batch sees 1.
        writeBatchCount++;
        consume(data);
    }

    public void finished() throws Exception {
        if (readBatchCount > 0) {
            // queueSize + 2 markers exceed the queue's capacity by two, so the last offer succeeds
            // only after the loader has taken every queued batch and two markers. The markers also
            // raise readBatchCount.
            for (int i = 0; i < queueSize + 2; i++) {
                addNewProduce(finishedFlag);
            }
        }
        log("Batch Count " + readBatchCount + " queue size " + queueSize);
        log("Put Waited Time: " + putWaitedTime + " . Take Waited Time: " + takeWaitedTime);
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on ParallelConsumer", e);
    }

}
