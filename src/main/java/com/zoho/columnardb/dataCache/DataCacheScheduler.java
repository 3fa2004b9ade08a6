/*
 * A timer task that runs either the data-cache creation cycle or the deletion cycle, chosen by the
 * type given at construction. Creation reads every creation queue key and starts a configured
 * number of DataCacheCreationTask threads per key. It then sleeps for the same
 * dcCreationRestartTime window the workers use as their own limit, and logs which threads are
 * still alive without stopping or joining them. Deletion feeds batches of deletion jobs into a
 * fixed thread pool with a small bounded queue until no more jobs come back.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataCacheScheduler extends TimerTask {
	
	public static final int TYPE_CREATE = 0;
	public static final int TYPE_DELETE = 1;
	/**
	 * The constructor reads TYPES[type], so only 0 and 1 are accepted, and any type other than
	 * TYPE_CREATE runs deletion.
	 */
	public static final String[] TYPES = new String[] {"DC_CREATION","DC_DELETION" };

	private static final Logger LOGGER = Logger.getLogger(DataCacheScheduler.class.getName());
	int type;
	
	/**
	 * Reused across timer runs and cleared at the start of each one, so only the current cycle's
	 * threads are checked.
	 */
	List<Thread> taskList = new ArrayList<Thread>();
	public DataCacheScheduler (int type) {
		this.type = type;
		LOGGER.log(Level.INFO, "DataCacheScheduler ADDED for type {0}", new Object[] {TYPES[type]});
	}
	
	@Override
	public void run() {
		try {
			taskList.clear();
			process();
		} 
		catch(Throwable t) {
			LOGGER.log(Level.SEVERE, "Exception in DC Cache creation schedule ", t);
		}
	}

	private void process() {
		if(type == TYPE_CREATE) {
			processDCCreationJobs();
		}
		else {
			processDCDeletionJobs();
		}
	}
	
	void addThreads() {
		Set<String> keys = RedisQueryAPI.getDCCreationQueueKeys();
		LOGGER.log(Level.INFO, "DC createion queue Keys size : {0} and all keys : {1} ", new Object[] {keys.size(),keys.toString()});
		for(String key : keys) {
			// Keys have the form "dbType::id". For "1::abc" the type is 1, and the threads are
			// named from DBTYPES[1], ": abc" and " Thread ID - 0" upward.
			String[] keyParts = key.split("::");
			int dbType = Integer.parseInt(keyParts[0]);
			String id = keyParts[1];
			int threadCount = getThreadCountByDBType(dbType);
			// Each worker asks for at most two jobs per queue call.
			int jobCount = 2;
			for(int i=0; i < threadCount; i++) {
				String threadName = DataCacheController.DBTYPES[dbType].concat(" : ").concat(id).concat(" Thread ID - "+i);
				Thread task = new Thread(new DataCacheCreationTask(key, jobCount, i), threadName);
				taskList.add(task);
			}
			LOGGER.log(Level.INFO, "For key : {0}. {1} Threads  Each performing {2} in a stretch.", new Object[] {key, threadCount, jobCount});
		}
	}
	private void startThreads() {
		for(Thread thread : taskList) {
			thread.start();
			LOGGER.log(Level.INFO, "Started {0}", thread.getName());
		}
	}
	private void waitForThreads() {
		LOGGER.log(Level.INFO, "Initiated all and going for sleep");
		try {
			// Sleeping for the workers' own time limit means they should have exited by the time
			// statuses are printed. Any survivors are only reported.
			Thread.sleep(ChangeDataController.dcCreationRestartTime*60*1000L);
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in main thread ", e);
		}
		LOGGER.log(Level.INFO, "Sleep over going to check worker thread's status");
	}
	
	private void printThreadsStatus() {
		for(Thread thread : taskList) {
			boolean isAlive = thread.isAlive();
			if(isAlive) {
				LOGGER.log(Level.SEVERE, "Alert - Thread {0} is still alive. But task exceeds it's time", thread.getName());
			}
			else {
				LOGGER.log(Level.INFO, "Thread {0} completed", thread.getName());
			}
		}
	}
	private void processDCCreationJobs() {
		try {
			LOGGER.log(Level.INFO, "Data Cache creation schedule started");
			addThreads();
			startThreads();
			waitForThreads();
			printThreadsStatus();
			LOGGER.log(Level.INFO, "Data Cache creation schedule completed");
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Data Cache creation schedule starting threads exception : ", e);
		}
	}
	
	private void processDCDeletionJobs() {
		ThreadPoolExecutor executor = null; 
		int queueSize = 5;
		int threadCount = ChangeDataController.dcDeleteThreadCount;		
		// With the queue full and every thread busy, the executor would reject a submit. The loop
		// below therefore waits in 50 ms steps until a slot frees, logging only the first wait for
		// each job.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(queueSize);
		executor = new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.SECONDS, queue);
		Set<String> jobs = RedisQueryAPI.getDCDeletionJobsToPrcoess(threadCount);
		do {
			for(String job : jobs) {
				DataCacheDeletionTask task = new DataCacheDeletionTask(job);
				boolean checkStatus = true;
				while(executor.getQueue().size() >= queueSize) {
					try {
						Thread.sleep(50);
						if(checkStatus) {
							LOGGER.log(Level.INFO, "{0} Queue is full so waiting for Job {1}", new Object[] {TYPES[type], job});
							checkStatus = false;
						}
					} 
					catch (InterruptedException e) {
						LOGGER.log(Level.SEVERE, "Exception ", e);
					}
				}
				executor.submit(task);
				LOGGER.log(Level.INFO, "Job submitted for {0}", job);
			}
			// Fetches batches of up to threadCount jobs and stops once none are returned.
			jobs.clear();
			jobs = RedisQueryAPI.getDCDeletionJobsToPrcoess(threadCount);
		} while(jobs != null && jobs.size() > 0);
		// Lets already submitted deletions finish without waiting for them, so run can return
		// while they are still in progress.
		executor.shutdown();
	}
	
	private int getThreadCountByDBType(int dbType) {
		// The setting is a comma list indexed by DB type; with "2,4,1,1", type 1 gets 4 threads
		// per key.
		String[] threadCounts = ChangeDataController.dcCreateThreadCountByDBType.split(",");
		return Integer.parseInt(threadCounts[dbType]);
	}
}
